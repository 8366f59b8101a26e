/*
 * Tars request body for the config call: three optional strings at tags 0 to 2, of which
 * ConfigManager fills only configVersion.
 */
package com.teltatra.basic.config;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class ConfigRequest extends TarsStruct implements Cloneable {
    public String tag0Value = "";
    public String tag1Value = "";
    public String configVersion = "";

    @Override
    public void readFrom(TarsInputStream is) {
        // Each tag is read as optional, so a missing tag yields whatever readString returns for
        // absent data rather than failing.
        this.tag0Value = is.readString(0, false);
        this.tag1Value = is.readString(1, false);
        this.configVersion = is.readString(2, false);
    }

    @Override
    public void writeTo(TarsOutputStream os) {
        // A null field is left out of the stream entirely instead of being written as an empty
        // string.
        if (this.tag0Value != null) {
            os.write(this.tag0Value, 0);
        }
        if (this.tag1Value != null) {
            os.write(this.tag1Value, 1);
        }
        if (this.configVersion != null) {
            os.write(this.configVersion, 2);
        }
    }
}
