/*
 * Tars-serializable config entry made of a key, an enabled flag and a params string under tags 0
 * to 2. RemoteConfig builds these by parsing stored strings, not by reading streams. The enabled
 * flag is always written, while null strings are skipped.
 */
package com.teltatra.remoteconfig;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class ConfigEntry extends TarsStruct implements Cloneable {

    public String key = "";
    public boolean enabled = true;
    public String params = "";

    @Override
    public void readFrom(TarsInputStream ip)
    {
        key = ip.readString(0, false);
        enabled = ip.read(enabled, 1, false);
        params = ip.readString(2, false);
    }
    @Override
    public void writeTo(TarsOutputStream ots)
    {
        if (key != null)
            ots.write(key, 0);
        ots.write(enabled, 1);
        if (params != null)
            ots.write(params, 2);
    }
}
