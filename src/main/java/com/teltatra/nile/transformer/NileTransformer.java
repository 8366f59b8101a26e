package com.teltatra.nile.transformer;

import com.teltatra.nile.NileResponse;

import java.io.IOException;

/**
 * Turns a successful response into a value for NileHttpClient.request.
 */
public interface NileTransformer<Result> {
    Result transform(NileResponse response) throws IOException;
}
