/*
 * Describes one Tars call to a named servant function and converts it to a wire packet and back.
 * Callers set the request and response structs, an optional callback and a bound object through
 * chained setters. encode builds a TarsUniPacket from them unless ServerAvailability has blocked
 * the server/function pair. The shared transformer then takes the first response packet, stores it
 * on the request and decodes the response struct by its parameter name. After that, onSuccess or
 * onFailure records the status code and forwards the result to the callback.
 */
package com.teltatra.tup;

import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.call.ResponsePacket;
import com.teltatra.tup.call.ResponseTransformer;
import com.teltatra.tup.server.ServerAvailability;
import com.teltatra.tup.tars.TarsStruct;
import com.teltatra.tup.tars.TarsUniPacket;

import java.util.List;

public final class TUPRequest extends ATUPRequest {

    public static final String DEFAULT_PARAM_REQ = "req";
    public static final String DEFAULT_PARAM_RSP = "rsp";
    public static final String ENCODE_NAME = "UTF-8";

    /**
     * Every TUPRequest shares this transformer, so it keeps no state of its own and reads
     * everything from the request passed in; any other request type yields null or is ignored.
     */
    private static ResponseTransformer responseTransformer = new ResponseTransformer<TarsStruct>() {
        @Override
        public TarsStruct transform(ATUPRequest originReq, List<ResponsePacket> responsePackets) {
            if (!(originReq instanceof TUPRequest)) {
                return null;
            }
            TUPRequest req = (TUPRequest) originReq;

            if (responsePackets == null || responsePackets.size() == 0) {
                return null;
            }
            // Only the first packet is used, which matches getPacketNum returning 1.
            ResponsePacket packet = responsePackets.get(0);
            if (!(packet instanceof TarsUniPacket)) {
                return null;
            }

            TarsUniPacket resp = (TarsUniPacket) packet;
            // The packet is stored before the struct check, so rspPacket() returns it even when no
            // response struct was set.
            req.setResponsePacket(resp);
            if (req.responseStruct == null) {
                if (LogUtils.isLogEnable()) {
                    LogUtils.e(
                            "TUPRequest",
                            "rsp struct is null ==============="
                                    + req.serverName
                                    + "/"
                                    + req.funcName);
                }
                // With no response struct to decode into, an EmptyResponse is returned so that
                // success still carries a non-null result.
                return new EmptyResponse();
            }
            // The response struct's package, captured in rspStruct, is set as the class-name
            // prefix before the parameter named rspName is decoded into responseStruct.
            resp.setProtocolClassNamePrefs(req.responsePackage);
            return resp.getByClass(req.rspName, req.responseStruct);
        }

        @Override
        public void onSuccess(ATUPRequest originReq, TarsStruct result) {
            if (!(originReq instanceof TUPRequest)) {
                return;
            }

            TUPRequest req = (TUPRequest) originReq;
            // The status code is recorded even when no callback is set.
            req.responseCode(TUPStatusCode.OK);
            TUPResponseCallback responseCallback = req.responseCallback;
            if (responseCallback == null) {
                return;
            }

            responseCallback.onResponse(req, result);
        }

        @Override
        public void onFailure(ATUPRequest originReq, int statusCode, Throwable throwable) {
            if (!(originReq instanceof TUPRequest)) {
                return;
            }
            TUPRequest req = (TUPRequest) originReq;
            req.responseCode(statusCode);
            TUPResponseCallback responseCallback = req.responseCallback;
            if (responseCallback == null) {
                return;
            }
            responseCallback.onFailure(req, statusCode, throwable);
        }
    };

    private final String funcName;
    private final String serverName;

    private String reqName;
    private TarsStruct requestStruct;
    /**
     * Stays empty unless reqStruct finds a usable package name; it is passed to the packet as the
     * protocol class-name prefix.
     */
    String requestPackage = "";
    String rspName;
    TarsStruct responseStruct;
    String responsePackage = "";
    Object boundObject = null;
    int requestType;
    TUPResponseCallback responseCallback;

    private TarsUniPacket responsePacket;

    /**
     * The server and function names are also written into the quality info under the keys
     * server_name and func_name.
     */
    public TUPRequest(String server, String func) {
        funcName = func;
        serverName = server;
        qualityInfo().putString("server_name", server);
        qualityInfo().putString("func_name", func);
    }

    TUPRequest setResponsePacket(TarsUniPacket responsePacket) {
        this.responsePacket = responsePacket;
        return this;
    }

    public TUPRequest bindObject(Object obj) {
        boundObject = obj;
        return this;
    }

    public Object bindObject() {
        return boundObject;
    }

    public TUPRequest callback(TUPResponseCallback callback) {
        this.responseCallback = callback;
        return this;
    }

    @Override
    public byte[] encode(List<TUPContextData> contextDatas) {
        // A pair blocked by markUnavailable gets no packet at all, and the caller receives null
        // just as it would for an encode failure.
        if (!ServerAvailability.getInstance().isAvailable(serverName, funcName)) {
            return null;
        }

        byte[] reqData = null;
        // Any exception while building or encoding is logged and swallowed, which leaves reqData
        // null.
        try {
            TarsUniPacket pkg = new TarsUniPacket();
            pkg.setEncodeName(ENCODE_NAME);
            pkg.setProtocolClassNamePrefs(requestPackage);
            pkg.setRequestId(requestId());
            pkg.setFuncName(funcName);
            pkg.setServantName(serverName);
            // The request struct is stored under reqName, which is "req" unless a name was given
            // to reqStruct.
            pkg.put(reqName, requestStruct);
            // Context entries are added in list order; a null list adds none.
            if (contextDatas != null) {
                for (TUPContextData contextData : contextDatas) {
                    pkg.putContextData(contextData.name(), contextData.value());
                }
            }
            reqData = pkg.encode();
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }

        if (reqData == null) {
            if (LogUtils.isLogEnable()) {
                LogUtils.e(
                        "TUPRequest",
                        "request struct is null ===============" + serverName + "/" + funcName);
            }
        }
        return reqData;
    }

    public String funcName() {
        return funcName;
    }

    @Override
    public int getPacketNum() {
        return 1;
    }

    /**
     * Each call returns a fresh UTF-8 packet rather than the packet saved by setResponsePacket,
     * which rspPacket() exposes.
     */
    @Override
    public TarsUniPacket getResponsePacket() {
        // 开辟一个新的响应包
        TarsUniPacket responsePacket = new TarsUniPacket();
        responsePacket.setEncodeName(ENCODE_NAME);
        return responsePacket;
    }

    public TUPRequest policy(Policy policy) {
        // Stored in the inherited priority field.
        this.priority = policy;
        return this;
    }

    public TUPRequest reqStruct(TarsStruct request) {
        return reqStruct(DEFAULT_PARAM_REQ, request);
    }

    public TUPRequest reqStruct(String paramName, TarsStruct request) {
        requestStruct = request;
        reqName = paramName;

        // A null request makes getClass throw; the catch then logs the error and clears
        // requestPackage.
        try {
            String packageName = request.getClass().getPackage().getName();
            // A package name that is empty or equals MTT, TIRI or circle, ignoring case, is not
            // used, and requestPackage keeps its previous value, which is initially empty.
            if (!TextUtils.isEmpty(packageName)
                    && !packageName.equalsIgnoreCase("MTT")
                    && !packageName.equalsIgnoreCase("TIRI")
                    && !packageName.equalsIgnoreCase("circle")) {
                requestPackage = packageName;
            }
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
            requestPackage = "";
        }
        return this;
    }

    public TarsStruct reqStruct() {
        return requestStruct;
    }

    public TarsUniPacket rspPacket() {
        return responsePacket;
    }

    public TUPRequest rspStruct(TarsStruct response) {
        return rspStruct(DEFAULT_PARAM_RSP, response);
    }

    public TUPRequest rspStruct(String paramName, TarsStruct response) {
        responseStruct = response;
        rspName = paramName;
        // Applies the same package filtering as reqStruct, here to responsePackage.
        try {
            String packageName = response.getClass().getPackage().getName();
            if (!TextUtils.isEmpty(packageName)
                    && !packageName.equalsIgnoreCase("MTT")
                    && !packageName.equalsIgnoreCase("TIRI")
                    && !packageName.equalsIgnoreCase("circle")) {
                responsePackage = packageName;
            }
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
            responsePackage = "";
        }
        return this;
    }

    public String serverName() {
        return serverName;
    }

    @Override
    public ResponseTransformer transformer() {
        return responseTransformer;
    }

    public int type() {
        return requestType;
    }

    public TUPRequest type(int type) {
        requestType = type;
        return this;
    }
}
