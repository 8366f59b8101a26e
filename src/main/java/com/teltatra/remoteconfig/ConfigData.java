/*
 * Tars-serializable record holding a name, a value and an extra string. readFrom and writeTo use
 * the same tags, 0 to 2, so a written record reads back into the same fields; null strings are not
 * written.
 */
package com.teltatra.remoteconfig;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class ConfigData extends TarsStruct {
    public String name = "";
    public String value = "";
    public String extra = "";

    @Override
    public void readFrom(TarsInputStream ip)
    {
        name = ip.readString(0, false);
        value = ip.readString(1, false);
        extra = ip.readString(2, false);
    }
    @Override
    public void writeTo(TarsOutputStream ots)
    {
        if (name != null)
            ots.write(name, 0);
        if (value != null)
            ots.write(value, 1);
        if (extra != null)
            ots.write(extra, 2);
    }
}
