/*
 * Fixed name/value pair passed to ATUPRequest.encode; TUPConfig.getContextData builds the default
 * list.
 */
package com.teltatra.tup;

public class TUPContextData {

    private final String contextKey;
    private final String contextValue;

    public TUPContextData(String key, String value) {
        this.contextKey = key;
        this.contextValue = value;
    }

    public String name() {
        return this.contextKey;
    }

    public String value() {
        return this.contextValue;
    }
}
