/*
 * Carrier codes, network type and channel id sent as the first field of LoginRequest. mnc uses tag
 * 0 and mcc tag 1, and both ints are always written. A code that DAUManager could not parse
 * therefore goes out as 0.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class NetworkInfo  extends TarsStruct {
    public int mnc;
    public int mcc;
    public String networkType;
    public String channelId;
    public NetworkInfo() {
        this.mnc = 0;
        this.mcc = 0;
        this.networkType = "";
        this.channelId = "";
    }

    @Override
    public void readFrom(TarsInputStream tarsInputStream) {
        this.mnc = tarsInputStream.read(this.mnc, 0, false);
        this.mcc = tarsInputStream.read(this.mcc, 1, false);
        this.networkType = tarsInputStream.readString(2, false);
        this.channelId = tarsInputStream.readString(3, false);
    }

    @Override
    public void writeTo(TarsOutputStream tarsOutputStream) {
        tarsOutputStream.write(this.mnc, 0);
        tarsOutputStream.write(this.mcc, 1);
        // Null strings are skipped; the constructor's "" values are written.
        if (this.networkType != null) {
            tarsOutputStream.write(this.networkType, 2);
        }
        if (this.channelId != null) {
            tarsOutputStream.write(this.channelId, 3);
        }
    }
}
