/*
 * Walks an ordered list of interceptors one index at a time: proceed wraps the rest of the list in
 * a new chain starting one step further and passes it to the interceptor at the current index.
 * Because a chain never changes, an interceptor may call proceed on it more than once, and each
 * call runs all later interceptors again.
 */
package com.teltatra.tup.call;

import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPEventListener;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPRequestClient;

import java.io.IOException;
import java.util.List;

public final class RealInterceptorChain implements TUPInterceptor.Chain {
    private final List<TUPInterceptor> interceptors;
    private final RequestBuilder requestBuilder;
    private final int index;
    private final TUPCall call;
    private final TUPEventListener eventListener;
    private final TUPRequestClient client;

    public RealInterceptorChain(
            List<TUPInterceptor> interceptors,
            int index,
            RequestBuilder request,
            TUPRequestClient client,
            TUPCall call,
            TUPEventListener listener) {
        this.interceptors = interceptors;
        this.index = index;
        this.requestBuilder = request;
        this.call = call;
        this.eventListener = listener;
        this.client = client;
    }

    @Override
    public TUPRequestClient client() {
        return client;
    }

    @Override
    public TUPResponse proceed() throws IOException {
        // Calling proceed from the last interceptor lands here, so the final interceptor must
        // answer without proceeding.
        if (index >= interceptors.size()) throw new AssertionError();

        RealInterceptorChain next =
                new RealInterceptorChain(
                        interceptors, index + 1, requestBuilder, client, call, eventListener);
        TUPInterceptor interceptor = interceptors.get(index);
        TUPResponse response = interceptor.intercept(next);

        // A null from any interceptor fails at once, naming that interceptor.
        if (response == null) {
            throw new NullPointerException(
                    "interceptor " + interceptor + " returned null");
        }
        return response;
    }

    @Override
    public RequestBuilder request() {
        return requestBuilder;
    }
}
