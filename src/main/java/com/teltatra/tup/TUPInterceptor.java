/*
 * Interceptor hook: an interceptor sees the client and the request builder through Chain and
 * returns a TUPResponse, and proceed yields the response from the rest of the chain.
 */
package com.teltatra.tup;

import com.teltatra.tup.call.RequestBuilder;
import com.teltatra.tup.call.TUPResponse;

import java.io.IOException;

public interface TUPInterceptor {
    TUPResponse intercept(TUPInterceptor.Chain chain) throws IOException;

    interface Chain {
        TUPRequestClient client();

        TUPResponse proceed() throws IOException;

        RequestBuilder request();
    }
}
