/*
 * Delegates type and length to the wrapped body; writeTo pipes that body through a counting sink,
 * so the listener hears after every chunk.
 */
package com.teltatra.nile;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports the bytes written to a NileProgressListener.
 */
public class NileProgressRequestBody extends RequestBody {
    private final RequestBody mBody;
    private final NileProgressListener mListener;

    public NileProgressRequestBody(RequestBody body, NileProgressListener listener) {
        mBody = body;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // If the body's length is unknown (-1), written never equals total and done is never
        // reported.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            // Each writeTo call starts counting from zero, so a body written again reports from
            // the start.
            long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                mListener.onProgress(written, total, written == total);
            }
        });
        mBody.writeTo(counting);
        // Pushes the bytes left in the wrapping buffer through the counter; without it the tail
        // would go uncounted.
        counting.flush();
    }
}
