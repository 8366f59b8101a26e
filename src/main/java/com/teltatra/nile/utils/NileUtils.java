package com.teltatra.nile.utils;

import com.teltatra.nile.NileRequest;

import okhttp3.Call;
import okhttp3.Request;

public class NileUtils {

    /**
     * @return the NileRequest an OkHttp call was built from, or null
     */
    public static NileRequest getRequest(Call call) {
        return call == null ? null : getRequest(call.request());
    }

    public static NileRequest getRequest(Request request) {
        return request == null ? null : request.tag(NileRequest.class);
    }
}
