/*
 * Supplies the headers and context data sent with requests, and the server environment.
 * getBaseHeaders is final, while getCommonHeaders, getContextData and getEnvironment can be
 * overridden. The base headers carry the GUID as a hex value marked for encryption, the Google ad
 * id marked for encryption and the QUA string. The gray marker header is added only when
 * getEnvironment returns TUP_ENVIRONMENT_GRAY, which the default implementation never does.
 */
package com.teltatra.tup;

import com.teltatra.basicinfo.google.GooglePlayInfoManager;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.basicinfo.qua.QUAInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class TUPConfig {
    /**
     * 正式环境
     */
    public static final int TUP_ENVIRONMENT_FORMAL = 0;
    /**
     * 灰度环境
     */
    public static final int TUP_ENVIRONMENT_GRAY = 1;
    /**
     * 测试环境
     */
    public static final int TUP_ENVIRONMENT_TEST = 2;

    public final List<TUPHeader> getBaseHeaders() {
        List<TUPHeader> baseHeaders = new ArrayList();
        baseHeaders.add(new TUPHeader("Q-GUID", GuidManager.getInstance().getGuidString(), TUPHeader.VALUE_TYPE_HEX_STRING, true));
        baseHeaders.add(new TUPHeader("Q-GAID", GooglePlayInfoManager.getInstance().getGoogleAdId(), TUPHeader.VALUE_TYPE_NORMAL_STRING, true));
        baseHeaders.add(new TUPHeader("Q-UA2", QUAInfo.getQUA(), TUPHeader.VALUE_TYPE_NORMAL_STRING, false));
        if (getEnvironment() == TUP_ENVIRONMENT_GRAY) {
            baseHeaders.add(new TUPHeader("phx-env", "gray"
                    , TUPHeader.VALUE_TYPE_NORMAL_STRING, false));
        }
        return baseHeaders;
    }

    /**
     * By default there are no extra headers, and the method returns null rather than an empty
     * list.
     */
    public List<TUPHeader> getCommonHeaders() {
        return null;
    }

    /**
     * Carries the GUID and QUA again as name/value pairs; TUPMultiRequest.encode passes this list
     * to its first packet only.
     */
    public List<TUPContextData> getContextData() {
        List<TUPContextData> contextDataList = new ArrayList<>();
        contextDataList.add(new TUPContextData("Q-GUID"
                , GuidManager.getInstance().getGuidString()));
        contextDataList.add(new TUPContextData("Q-UA2"
                , QUAInfo.getQUA()));
        return contextDataList;
    }

    public @TUPEnvironment
    int getEnvironment() {
        return TUP_ENVIRONMENT_FORMAL;
    }

    /**
     * SOURCE retention means the annotation only marks the return of getEnvironment at compile
     * time and is not present at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TUPEnvironment {
    }
}
