/*
 * Settings for the TUP client, assembled through Builder: interceptors, the HTTP client, a policy
 * dispatcher and a TUPConfig. Each Builder setter rejects null with IllegalArgumentException. The
 * constructor copies the interceptors into an unmodifiable list and supplies a default TUPConfig
 * and a PolicyDispatcher when none was set.
 */
package com.teltatra.tup;

import com.teltatra.nile.NileHttpClient;
import com.teltatra.tup.policy.TUPPolicyDispatcher;
import com.teltatra.tup.policy.strategy.PolicyDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TUPClientConfig {
    final List<TUPInterceptor> interceptors;
    final NileHttpClient httpClient;
    TUPPolicyDispatcher policyDispatcher;
    TUPConfig config;

    TUPClientConfig(Builder builder) {

        // Because the list is copied, interceptors added to the same Builder after build() do not
        // reach a config that was already built.
        this.interceptors = Collections.unmodifiableList(new ArrayList(builder.interceptors));
        this.httpClient = builder.httpClient;
        this.config = builder.config;
        this.policyDispatcher = builder.policyDispatcher;
        // Second guard against null entries in addition to the check in addInterceptor; a null
        // makes construction fail with IllegalStateException.
        if (this.interceptors.contains(null)) {
            throw new IllegalStateException("Null interceptors: " + this.interceptors);
        } else {
            if (this.config == null) {
                this.config = new TUPConfig();
            }

            if (this.policyDispatcher == null) {
                this.policyDispatcher = new PolicyDispatcher();
            }

        }
    }

    public static final class Builder {
        final List<TUPInterceptor> interceptors;
        NileHttpClient httpClient;
        TUPPolicyDispatcher policyDispatcher;
        TUPConfig config;

        public Builder() {
            this.interceptors = new ArrayList();
            // The HTTP client starts as the shared NileHttpClient instance, so the constructor
            // needs no fallback for it.
            this.httpClient = NileHttpClient.getInstance();
        }

        /**
         * Interceptors are kept in the order they are added.
         */
        public TUPClientConfig.Builder addInterceptor(TUPInterceptor interceptor) {
            if (interceptor == null) {
                throw new IllegalArgumentException("interceptor == null");
            } else {
                this.interceptors.add(interceptor);
                return this;
            }
        }

        public TUPClientConfig build() {
            return new TUPClientConfig(this);
        }

        public TUPClientConfig.Builder config(TUPConfig config) {
            if (config == null) {
                throw new IllegalArgumentException("config == null");
            } else {
                this.config = config;
                return this;
            }
        }

        public TUPClientConfig.Builder httpClient(NileHttpClient httpClient) {
            if (httpClient == null) {
                throw new IllegalArgumentException("client == null");
            } else {
                this.httpClient = httpClient;
                return this;
            }
        }

        public TUPClientConfig.Builder policyDispatcher(TUPPolicyDispatcher dispatcher) {
            if (dispatcher == null) {
                throw new IllegalArgumentException("policy dispatcher == null");
            } else {
                this.policyDispatcher = dispatcher;
                return this;
            }
        }
    }
}
