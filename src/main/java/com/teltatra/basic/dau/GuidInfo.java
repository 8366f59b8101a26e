/*
 * Holds a GUID and its signature as a Tars struct with tags 0 and 1. DAUManager reads it from a
 * LoginResponse and passes both arrays to GuidManager.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class GuidInfo  extends TarsStruct {

    /**
     * One-byte arrays passed to read, one per field, so the stream knows to return a byte array.
     */
    static byte[] defaultGuid ;
    static byte[] defaultGuidSignature ;
    public byte[] guid;
    public byte[] guidSignature;

    static {
        defaultGuid = new byte[1];
        defaultGuid[0] =0;
        defaultGuidSignature =new byte[1];
        defaultGuidSignature[0]=0;
    }

    public GuidInfo() {
        this.guid = null;
        this.guidSignature = null;
    }

    @Override
    public void readFrom(TarsInputStream tarsInputStream) {
        this.guid = tarsInputStream.read(defaultGuid, 0, false);
        this.guidSignature = tarsInputStream.read(defaultGuidSignature, 1, false);
    }

    @Override
    public void writeTo(TarsOutputStream tarsOutputStream) {
        // Null fields are left out of the output rather than written as empty values.
        if (this.guid != null) {
            tarsOutputStream.write(this.guid, 0);
        }
        if (this.guidSignature != null) {
            tarsOutputStream.write(this.guidSignature, 1);
        }
    }
}
