/*
 * Body of the login call: DAUManager.buildLoginReq fills eleven fields, which are written and read
 * under tags 0 to 10. readFrom and writeTo must keep the same tag for each field, for example 6
 * for preBuild in both. NetworkInfo and ValidationInfo are nested as structs at tags 0 and 1.
 */
package com.teltatra.basic.dau;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class LoginRequest  extends TarsStruct {

    /**
     * These static instances serve only as type templates for read and are shared by every
     * LoginRequest.
     */
    static NetworkInfo defaultNetworkInfo ;
    public NetworkInfo networkInfo;
    static ValidationInfo defaultValidation ;
    public ValidationInfo validation;
    static byte[] defaultGuid ;
    public byte[] guid;
    public String systemInfo;
    public String androidId;
    public String callerPosKey;
    public String preBuild;
    public String googleAdId;
    public int loginType;
    public String timeStamp;
    public int googlePlayAvailable;

    static {
        defaultNetworkInfo = new NetworkInfo();
        defaultValidation = new ValidationInfo();
        defaultGuid = new byte[1];
        defaultGuid[0] =0;
    }

    /**
     * Strings start as "" and ints as 0, while the two nested structs and guid start null, so
     * writeTo skips tags 0 to 2 until they are set.
     */
    public LoginRequest() {
        this.networkInfo = null;
        this.validation = null;
        this.guid = null;
        this.systemInfo = "";
        this.androidId = "";
        this.callerPosKey = "";
        this.preBuild = "";
        this.googleAdId = "";
        this.loginType = 0;
        this.timeStamp = "";
        this.googlePlayAvailable = 0;
    }

    @Override
    public void readFrom(TarsInputStream tarsInputStream) {
        // Casts follow the template passed in: tag 0 must decode as NetworkInfo and tag 1 as
        // ValidationInfo.
        this.networkInfo = (NetworkInfo) tarsInputStream.read(defaultNetworkInfo, 0, false);
        this.validation = (ValidationInfo) tarsInputStream.read(defaultValidation, 1, false);
        this.guid = tarsInputStream.read(defaultGuid, 2, false);
        this.systemInfo = tarsInputStream.readString(3, false);
        this.androidId = tarsInputStream.readString(4, false);
        this.callerPosKey = tarsInputStream.readString(5, false);
        this.preBuild = tarsInputStream.readString(6, false);
        this.googleAdId = tarsInputStream.readString(7, false);
        this.loginType = tarsInputStream.read(this.loginType, 8, false);
        this.timeStamp = tarsInputStream.readString(9, false);
        this.googlePlayAvailable = tarsInputStream.read(this.googlePlayAvailable, 10, false);
    }

    @Override
    public void writeTo(TarsOutputStream tarsOutputStream) {
        // Each reference field is written only when non-null, so a null leaves its tag absent
        // instead of failing.
        if (this.networkInfo != null) {
            tarsOutputStream.write(this.networkInfo, 0);
        }
        if (this.validation != null) {
            tarsOutputStream.write(this.validation, 1);
        }
        if (this.guid != null) {
            tarsOutputStream.write(this.guid, 2);
        }
        if (this.systemInfo != null) {
            tarsOutputStream.write(this.systemInfo, 3);
        }
        if (this.androidId != null) {
            tarsOutputStream.write(this.androidId, 4);
        }
        if (this.callerPosKey != null) {
            tarsOutputStream.write(this.callerPosKey, 5);
        }
        if (this.preBuild != null) {
            tarsOutputStream.write(this.preBuild, 6);
        }

        if (this.googleAdId != null) {
            tarsOutputStream.write(this.googleAdId, 7);
        }
        // Primitive fields are always written, 0 included; loginType here and googlePlayAvailable
        // at tag 10.
        tarsOutputStream.write(this.loginType, 8);

        if (this.timeStamp != null) {
            tarsOutputStream.write(this.timeStamp, 9);
        }
        tarsOutputStream.write(this.googlePlayAvailable, 10);
    }
}
