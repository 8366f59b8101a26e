/*
 * Wraps the GUID validation bytes from GuidManager in a single-field Tars struct at tag 0.
 * LoginRequest carries it at its own tag 1.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class ValidationInfo  extends TarsStruct {

    static byte[] defaultBytes ;
    public byte[] validation;

    static {
        defaultBytes = new byte[1];
        defaultBytes[0] =0;
    }

    public ValidationInfo() {
        this.validation = null;
    }

    @Override
    public void readFrom(TarsInputStream tarsInputStream) {
        this.validation = tarsInputStream.read(defaultBytes, 0, false);
    }

    @Override
    public void writeTo(TarsOutputStream tarsOutputStream) {
        // A null array writes nothing, leaving tag 0 absent.
        if (this.validation != null) {
            tarsOutputStream.write(this.validation, 0);
        }
    }
}
