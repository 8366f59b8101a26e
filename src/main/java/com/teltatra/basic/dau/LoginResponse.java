/*
 * Reply to the login call, holding one optional GuidInfo at tag 0. DAUManager saves the GUID only
 * when guidInfo is non-null.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class LoginResponse  extends TarsStruct {

    static GuidInfo defaultGuidInfo ;
    public GuidInfo guidInfo;

    static {
        // Template only, used so the read at tag 0 decodes a GuidInfo.
        defaultGuidInfo = new GuidInfo();
    }

    public LoginResponse() {
        this.guidInfo = null;
    }

    @Override
    public void readFrom(TarsInputStream tarsInputStream) {
        this.guidInfo = (GuidInfo) tarsInputStream.read(defaultGuidInfo, 0, false);
    }

    @Override
    public void writeTo(TarsOutputStream tarsOutputStream) {
        if (this.guidInfo != null) {
            tarsOutputStream.write(this.guidInfo, 0);
        }
    }
}
