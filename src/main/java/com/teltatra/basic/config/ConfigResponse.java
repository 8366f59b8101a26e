/*
 * Tars response body for the config call: a status code, the new config version, domain
 * configuration JSON and a string map of extras that ConfigManager reads for "dnsConfig". Tags 0
 * to 3 are used symmetrically by readFrom and writeTo.
 */
package com.teltatra.basic.config;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

import java.util.HashMap;
import java.util.Map;

public final class ConfigResponse extends TarsStruct implements Cloneable {
    /**
     * Shared static instance used only as the type sample passed to the reader; it is never filled
     * from a reply.
     */
    static Map<String, String> extrasTemplate = new HashMap<String, String>();

    /**
     * ConfigManager applies a reply only when this is 0.
     */
    public int code = 0;
    public String configVersion = "";
    public String domainConfig = "";
    /**
     * Stays null unless tag 3 is present in the stream, which is why ConfigManager null-checks it
     * before use.
     */
    public Map<String, String> extras = null;

    // Template entry that tells the Tars reader the map's key and value types
    static {
        extrasTemplate.put("", "");
    }

    @Override
    public void readFrom(TarsInputStream is) {
        this.code = is.read(this.code, 0, false);
        this.configVersion = is.readString(1, false);
        this.domainConfig = is.readString(2, false);
        // The unchecked cast relies on the reader building the map with the String-to-String shape
        // given by the template.
        this.extras = (Map<String, String>) is.read(extrasTemplate, 3, false);
    }

    @Override
    public void writeTo(TarsOutputStream os) {
        os.write(this.code, 0);
        if (this.configVersion != null) {
            os.write(this.configVersion, 1);
        }
        if (this.domainConfig != null) {
            os.write(this.domainConfig, 2);
        }
        if (this.extras != null) {
            os.write(this.extras, 3);
        }
    }
}
