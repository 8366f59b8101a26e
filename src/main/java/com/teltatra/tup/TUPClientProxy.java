/*
 * Process-wide entry point that hands requests to one TUPRequestClient. enqueue and newCall run
 * the same checks: a null request returns null, and a TUPMultiRequest with no sub-requests or a
 * missing client is reported as a failure through the request's own transformer, also returning
 * null. Otherwise the client creates the call, and enqueue also starts it. The listener and config
 * methods forward to the client.
 */
package com.teltatra.tup;

import com.teltatra.tup.call.ResponseTransformer;

public class TUPClientProxy {
    private static volatile TUPClientProxy instance = null;
    private TUPRequestClient requestClient;

    private TUPClientProxy() {
        requestClient = new TUPRequestClient();
    }

    public static TUPClientProxy getInstance() {
        // Double-checked singleton. If the client could not be created, the proxy is returned
        // without being stored, so the next call builds a new one.
        if (instance == null) {
            synchronized (TUPClientProxy.class) {
                if (instance == null) {
                    TUPClientProxy proxy = new TUPClientProxy();

                    if (proxy.requestClient == null) {
                        return proxy;
                    }
                    instance = proxy;
                }
            }

        }

        return instance;
    }

    public void addEventListener(TUPEventListener listener) {
        requestClient.addEventListener(listener);
    }

    public TUPCall enqueue(ATUPRequest request) {
        if (request == null) {
            return null;
        } else {
            ResponseTransformer transformer;
            RuntimeException throwable;
            int code;
            // The failure is delivered synchronously, on the caller's thread, with code
            // REQ_POST_NULL, before anything reaches the client.
            if (request instanceof TUPMultiRequest
                    && request.getPacketNum() <= 0) {
                code = TUPStatusCode.REQ_POST_NULL;
                throwable = new RuntimeException("Request packet is null!");
                transformer = request.transformer();
                transformer.onFailure(request, code, throwable);
                return null;
            } else if (requestClient != null) {
                TUPCall call = requestClient.newCall(request);
                call.enqueue();
                return call;
            } else {
                code = TUPStatusCode.TUP_NOT_INIT;
                throwable = new RuntimeException("Tup not init!");
                transformer = request.transformer();
                transformer.onFailure(request, code, throwable);
                return null;
            }
        }
    }

    /**
     * Unlike enqueue, the call is returned without being started, so the caller must enqueue or
     * execute it.
     */
    public TUPCall newCall(ATUPRequest request) {
        if (request == null) {
            return null;
        } else {
            ResponseTransformer transformer;
            RuntimeException throwable;
            int code;
            if (request instanceof TUPMultiRequest
                    && request.getPacketNum() <= 0) {
                code = TUPStatusCode.REQ_POST_NULL;
                throwable = new RuntimeException("Request packet is null!");
                transformer = request.transformer();
                transformer.onFailure(request, code, throwable);
                return null;
            } else if (requestClient != null) {
                return requestClient.newCall(request);
            } else {
                code = TUPStatusCode.TUP_NOT_INIT;
                throwable = new RuntimeException("Tup not init!");
                transformer = request.transformer();
                transformer.onFailure(request, code, throwable);
                return null;
            }
        }
    }

    public void removeEventListener(TUPEventListener listener) {
        requestClient.removeEventListener(listener);
    }

    public void setConfig(TUPClientConfig clientConfig) {
        requestClient.setClientConfig(clientConfig);
    }

    public void setServerConfig(TUPServerConfig config) {
        requestClient.setServerConfig(config);
    }
}
