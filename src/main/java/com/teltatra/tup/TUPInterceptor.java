package com.teltatra.tup;

import com.teltatra.tup.call.RequestBuilder;
import com.teltatra.tup.call.Response2;

import java.io.IOException;

/**
 * Interceptor in a chain. Each one calls proceed() to pass control to the next.
 */
public interface TUPInterceptor {
    Response2 intercept(TUPInterceptor.Chain chain) throws IOException;

    interface Chain {
        TUPRequestClient client();

        Response2 proceed() throws IOException;

        RequestBuilder request();
    }
}
