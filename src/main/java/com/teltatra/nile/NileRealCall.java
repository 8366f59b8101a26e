/*
 * Adapts an OkHttp Call to the NileCall interface. execute, cancel and the two state queries pass
 * straight through to the wrapped call. enqueue instead submits a task to the caller's
 * ExecutorService; that task runs the call synchronously on a pool thread, reports to a
 * NileCallback, and closes the response afterwards when asked to. ResponseCallback is an OkHttp
 * Callback that forwards to a NileCallback through its two fields.
 */
package com.teltatra.nile;

import com.teltatra.core.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class NileRealCall implements NileCall {

    private final Call mCall;

    public NileRealCall(Call call) {
        mCall = call;
    }

    @Override
    public NileResponse execute() throws IOException {
        return new NileResponse(mCall.execute());
    }

    @Override
    public void enqueue(ExecutorService service, NileCallback callback) {
        // By default the response is closed after onResponse returns.
        enqueue(service, callback, true);
    }

    @Override
    public void enqueue(ExecutorService service, NileCallback callback,
                        boolean closeResponse) {
        // A null executor or callback silently drops the request: nothing runs and no callback
        // fires.
        if (null == service || null == callback) {
            return;
        }
        // deliver runs on the executor's thread, so callbacks arrive there and not on the caller's
        // thread.
        service.execute(() -> deliver(callback, closeResponse));
    }

    private void deliver(NileCallback callback, boolean closeResponse) {
        NileResponse response = null;
        try {
            response = execute();
            if (null != response) {
                // If onResponse throws a non-IOException, it propagates after finally. An
                // IOException from it is only logged: the call itself succeeded.
                callback.onResponse(this, response);
            } else {
                callback.onFailure(this,
                        new IOException("Response is null!"));
            }
        } catch (IOException err) {
            // The error is logged in every case, but onFailure fires only when execute itself
            // failed.
            LogUtils.printStackTrace(err);
            if (null == response) {
                callback.onFailure(this, err);
            }
        } finally {
            // With closeResponse false, the callback owns the response and must close it itself.
            if (closeResponse && null != response) {
                response.close();
            }
        }
    }

    @Override
    public void cancel() {
        mCall.cancel();
    }

    @Override
    public boolean isExecuted() {
        return mCall.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return mCall.isCanceled();
    }

    /**
     * Both fields must be set before OkHttp invokes this callback. Each method only forwards the
     * event, wrapping the raw OkHttp response in a NileResponse.
     */
    static class ResponseCallback implements Callback {
        NileCall nileCall;
        NileCallback userCallback;

        @Override
        public void onFailure(Call call, IOException e) {
            userCallback.onFailure(nileCall, e);
        }

        @Override
        public void onResponse(Call call, Response okResponse)
                throws IOException {
            userCallback.onResponse(nileCall, new NileResponse(okResponse));
        }
    }
}
