/*
 * Receives a request's outcome: either the decoded struct, or a status code and an error.
 */
package com.teltatra.tup;

import com.teltatra.tup.tars.TarsStruct;

public interface TUPResponseCallback {
    void onFailure(TUPRequest req, int statusCode, Throwable throwable);
    void onResponse(TUPRequest req, TarsStruct result);
}
