/*
 * One request header made of a name, a value, a value type (hex or normal string) and a flag
 * saying whether it should be encrypted. The encrypted form is stored separately through
 * setEncryptValue.
 */
package com.teltatra.tup;

public final class TUPHeader {
    public static int VALUE_TYPE_NORMAL_STRING = 0;
    public static int VALUE_TYPE_HEX_STRING = 1;
    private final String headerName;
    private final String headerValue;
    private final int valueKind;
    private final boolean encrypted;
    /**
     * The only mutable field; it stays null until setEncryptValue is called.
     */
    private String encryptedValue;

    public TUPHeader(String name, String value, int valueKind, boolean encrypt) {
        this.headerName = name;
        this.headerValue = value;
        this.valueKind = valueKind;
        this.encrypted = encrypt;
    }

    public boolean encrypt() {
        return encrypted;
    }

    public String encryptValue() {
        return encryptedValue;
    }

    public String name() {
        return headerName;
    }

    public void setEncryptValue(String value) {
        this.encryptedValue = value;
    }

    public String value() {
        return headerValue;
    }

    public int valueType() {
        return valueKind;
    }
}
