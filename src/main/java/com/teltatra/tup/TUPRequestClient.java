/*
 * Turns an ATUPRequest into a call. newCall wraps the request in a RequestBuilder, attaches the
 * TUPServer that the server config chooses for the current environment, and hands both to
 * RealCall. The config, HTTP client, interceptors and policy dispatcher all come from the current
 * client config, so replacing that config changes what later accessors return.
 */
package com.teltatra.tup;

import com.teltatra.nile.NileHttpClient;
import com.teltatra.tup.call.MultiEventListener;
import com.teltatra.tup.call.RealCall;
import com.teltatra.tup.call.RequestBuilder;
import com.teltatra.tup.policy.TUPPolicyDispatcher;

import java.util.List;

public class TUPRequestClient {

    /**
     * Listeners added here are gathered into one MultiEventListener, which eventListener()
     * returns.
     */
    final MultiEventListener eventDispatcher;
    TUPServerConfig serverConfig;
    TUPClientConfig clientConfig;

    TUPRequestClient() {
        eventDispatcher = new MultiEventListener();

        serverConfig = new TUPServerConfig();
        clientConfig = new TUPClientConfig.Builder().build();
    }

    public void addEventListener(TUPEventListener listener) {
        eventDispatcher.addListener(listener);
    }

    public TUPConfig config() {
        return clientConfig.config;
    }

    public TUPEventListener eventListener() {
        return eventDispatcher;
    }

    public NileHttpClient httpClient() {
        return clientConfig.httpClient;
    }

    public List<TUPInterceptor> interceptors() {
        return clientConfig.interceptors;
    }

    public TUPCall newCall(ATUPRequest request) {
        RequestBuilder builder = new RequestBuilder(request);
        // The server is chosen when the call is created, so a later setServerConfig only affects
        // new calls.
        builder.setServer(serverConfig.getServer(config().getEnvironment(), request));
        return RealCall.newCall(this, builder);
    }

    public TUPPolicyDispatcher policyDispatcher() {
        return clientConfig.policyDispatcher;
    }

    public void removeEventListener(TUPEventListener listener) {
        eventDispatcher.removeListener(listener);
    }

    public TUPRSAPublicKey rsaPublicKey() {
        return serverConfig.getRsaPublicKey();
    }

    public void setClientConfig(TUPClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }

    public void setServerConfig(TUPServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
}
