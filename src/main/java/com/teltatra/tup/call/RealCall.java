/*
 * Runs one request exactly once, either on the calling thread through execute or on a policy's
 * executor through enqueue and the inner AsyncCall. Both paths add the config's base and common
 * headers, then getResponse builds the interceptor chain and turns any thrown failure into an
 * error status on the response. A successful response is handed to the request's transformer, and
 * a null result counts as a decode failure. The event listener hears of start, success or failure,
 * and in a finally block the policy found for the request is told the final status and elapsed
 * time.
 */
package com.teltatra.tup.call;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPConfig;
import com.teltatra.tup.TUPEventListener;
import com.teltatra.tup.TUPHeader;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPRequestClient;
import com.teltatra.tup.TUPStatusCode;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RealCall implements TUPCall {

    /**
     * Guards the one-shot rule: execute and enqueue both check and set it under the call's
     * monitor, so a second start on either path throws IllegalStateException.
     */
    private boolean executed;
    private TUPEventListener eventListener;
    final TUPRequestClient client;
    final RequestBuilder requestBuilder;
    /**
     * cancel delegates to this instance, which getResponse places last in the chain on every run.
     */
    final NetworkInterceptor canceler;
    /**
     * The same instance is handed to the DecodeInterceptor and also placed later in the chain, so
     * both steps share one encrypt stage.
     */
    final EncryptInterceptor encryptInterceptor;

    private RealCall(TUPRequestClient client, RequestBuilder requestBuilder) {
        this.client = client;
        this.requestBuilder = requestBuilder;
        this.canceler = new NetworkInterceptor();
        this.encryptInterceptor = new EncryptInterceptor();
    }

    public static RealCall newCall(@NonNull TUPRequestClient client, RequestBuilder requestBuilder) {
        RealCall call = new RealCall(client, requestBuilder);
        call.eventListener = client.eventListener();
        return call;
    }

    /**
     * Runs the interceptor chain and never throws: any failure is turned into a TUPResponse whose
     * status code is one of the negative codes below and whose error is set.
     */
    TUPResponse getResponse() {
        TUPResponse response;
        long start = SystemClock.elapsedRealtime();
        // A fresh response with status zero; it is returned only when the chain throws, and then
        // its status and error are set below.
        response = new TUPResponse();
        // Snapshots the headers as they stand now, including the config headers added by execute
        // or run, so RequestBuilder.resetForRetry can restore them before another attempt.
        requestBuilder.saveHeaders();
        int err = TUPStatusCode.UNKNOWN_ERROR;
        // Stays null when the chain completes without throwing
        Throwable error = null;
        try {
            // Client interceptors run outermost; RealInterceptorChain calls these by index, so
            // retry wraps decode, gzip, encryption and the network step, and the canceler, being
            // last, must return a response without calling proceed.
            List<TUPInterceptor> interceptors = new ArrayList<>();
            interceptors.addAll(client.interceptors());
            interceptors.add(RetryInterceptor.getInstance());
            interceptors.add(new DecodeInterceptor(encryptInterceptor));
            interceptors.add(GzipInterceptor.getInstance());
            interceptors.add(encryptInterceptor);
            interceptors.add(canceler);
            RealInterceptorChain chain =
                    new RealInterceptorChain(interceptors, 0, requestBuilder, client, this, eventListener);
            response = chain.proceed();
        } catch (TUPException e) {
            error = e;
            err = e.getCode();
        } catch (UnknownHostException e) {
            error = e;
            err = TUPStatusCode.NET_UNKNOWN_HOST_EXCEPTION;
        } catch (ProtocolException e) {
            error = e;
            err = TUPStatusCode.NET_PROTOCOL_EXCEPTION;
        } catch (ConnectException e) {
            // Reached before the SocketException catch because ConnectException is its subclass: a
            // refused connection maps to NET_CONNECT_EXCEPTION, not NET_SOCKET_EXCEPTION or
            // NET_IO_EXCEPTION.
            error = e;
            err = TUPStatusCode.NET_CONNECT_EXCEPTION;
        } catch (SocketException e) {
            error = e;
            err = TUPStatusCode.NET_SOCKET_EXCEPTION;
        } catch (SocketTimeoutException e) {
            error = e;
            err = TUPStatusCode.NET_SOCKET_TIME_OUT_EXCEPTION;
        } catch (IOException e) {
            error = e;
            err = TUPStatusCode.NET_IO_EXCEPTION;
        } catch (OutOfMemoryError e) {
            // Errors are caught too: an OutOfMemoryError in the chain becomes NET_OOM_EXCEPTION
            // and any other Throwable becomes UNKNOWN_ERROR.
            error = e;
            err = TUPStatusCode.NET_OOM_EXCEPTION;
        } catch (Throwable e) {
            error = e;
            err = TUPStatusCode.UNKNOWN_ERROR;
        }
        // Only a thrown failure changes the response; a chain that returns normally keeps whatever
        // status it set, including non-OK ones.
        if (error != null) {
            response.setStatusCode(err);
            response.setError(error);
        }
        // Elapsed milliseconds, cast to int, are recorded on the request whether or not the chain
        // failed.
        requestBuilder.getRequest()
                .qualityInfo()
                .putInt("request_time", (int) (SystemClock.elapsedRealtime() - start));
        return response;
    }

    @Override
    public void cancel() {
        canceler.cancel();
    }

    @Override
    public void enqueue() {
        // Checking and setting the flag under one lock means two threads racing to start the same
        // call cannot both pass.
        synchronized (this) {
            if (executed) throw new IllegalStateException("Already Executed");
            executed = true;
        }
        eventListener.callStart(this);
        // The policy chosen for the request decides how AsyncCall runs; success or failure is
        // reported later through that policy's delivery.
        client.policyDispatcher().findPolicy(requestBuilder.getRequest()).execute(new AsyncCall());
    }

    @Override
    public Object execute() {

        synchronized (this) {
            if (executed) throw new IllegalStateException("Already Executed");
            executed = true;
        }
        eventListener.callStart(this);
        long start = SystemClock.elapsedRealtime();
        TUPConfig config = client.config();
        // Config headers are added after the builder's defaults and keyed by name, so a config
        // header replaces a default of the same name, and a common header replaces a base one.
        if (config != null) {
            List<TUPHeader> tupHeaders = config.getBaseHeaders();
            if (tupHeaders != null) {
                for (TUPHeader header : tupHeaders) {
                    requestBuilder.addHeader(header);
                }
            }

            tupHeaders = config.getCommonHeaders();
            if (tupHeaders != null) {
                for (TUPHeader header : tupHeaders) {
                    requestBuilder.addHeader(header);
                }
            }
        }
        TUPResponse response;
        int err = TUPStatusCode.UNKNOWN_ERROR;
        try {
            response = getResponse();
            // Taken before decoding, so the finally block reports the transport status even when a
            // result is returned.
            err = response.getStatusCode();
            if (response.isSuccessful()) {
                ATUPRequest request = requestBuilder.getRequest();
                Object obj =
                        request.transformer().transform(request, response.getPackets());
                // A null transform result becomes RSP_DECODE_EXCEPTION and is caught just below,
                // so the listener sees a failure and the policy gets that code.
                if (obj == null) {
                    throw new TUPException(TUPStatusCode.RSP_DECODE_EXCEPTION, "decode failed");
                }
                eventListener.callSucceeded(this);
                // Returning here still runs the finally block, with err holding the response
                // status.
                return obj;
            } else {
                eventListener.callFailed(this, err, response.getError());
            }
            // Every failure path leaves response null, so callers receive null rather than the
            // failed response.
            response = null;
        } catch (TUPException e) {
            err = e.getCode();
            eventListener.callFailed(this, err, e);
            response = null;
        } catch (Throwable e) {
            err = TUPStatusCode.UNKNOWN_ERROR;
            eventListener.callFailed(this, err, e);
            response = null;
        } finally {
            // Runs on every exit and reports the final code and the time measured from just after
            // callStart.
            client.policyDispatcher()
                    .findPolicy(requestBuilder.getRequest())
                    .onRequestFinished(
                            requestBuilder.getRequest(),
                            err,
                            SystemClock.elapsedRealtime() - start);
        }

        return response;
    }

    @Override
    public ATUPRequest request() {
        return requestBuilder.getRequest();
    }

    /**
     * Unit the policy executes for enqueue; it repeats execute's header and decode steps but hands
     * results to the policy's delivery instead of returning them.
     */
    public final class AsyncCall implements PriorityComparable, Runnable {

        AsyncCall() {}

        void deliverFailure(
                final ATUPRequest request,
                final int code,
                final Throwable throwable) {
            // The transformer's onFailure runs before the listener hears callFailed, inside
            // whatever context the policy's delivery uses.
            client.policyDispatcher()
                    .findPolicy(requestBuilder.getRequest())
                    .delivery(
                            new Runnable() {
                                @Override
                                public void run() {
                                    request.transformer()
                                            .onFailure(request, code, throwable);
                                    eventListener.callFailed(RealCall.this, code, throwable);
                                }
                            });
        }

        void deliverSuccess(final ATUPRequest request, final Object result) {
            // Same order as deliverFailure: the transformer receives the result before
            // callSucceeded fires.
            client.policyDispatcher()
                    .findPolicy(requestBuilder.getRequest())
                    .delivery(
                            new Runnable() {
                                @Override
                                public void run() {
                                    request.transformer().onSuccess(request, result);
                                    eventListener.callSucceeded(RealCall.this);
                                }
                            });
        }

        @Override
        public Priority priority() {
            // Priority is read from the policy each time it is asked, not stored.
            return client.policyDispatcher()
                    .findPolicy(requestBuilder.getRequest())
                    .priority();
        }

        @Override
        public void run() {
            long start = SystemClock.elapsedRealtime();
            TUPConfig config = client.config();
            if (config != null) {
                List<TUPHeader> tupHeaders = config.getBaseHeaders();
                if (tupHeaders != null) {
                    for (TUPHeader header : tupHeaders) {
                        requestBuilder.addHeader(header);
                    }
                }

                tupHeaders = config.getCommonHeaders();
                if (tupHeaders != null) {
                    for (TUPHeader header : tupHeaders) {
                        requestBuilder.addHeader(header);
                    }
                }
            }
            int err = TUPStatusCode.UNKNOWN_ERROR;
            try {
                TUPResponse response = getResponse();
                err = response.getStatusCode();
                ATUPRequest request = requestBuilder.getRequest();
                if (response.isSuccessful()) {
                    Object result = request.transformer()
                            .transform(request, response.getPackets());
                    if (result == null) {
                        // As in execute, a null result becomes a decode failure, delivered through
                        // the TUPException catch below.
                        throw new TUPException(TUPStatusCode.RSP_DECODE_EXCEPTION, "decode failed");
                    }
                    deliverSuccess(request, result);
                } else {
                    deliverFailure(request, err, response.getError());
                }
            } catch (TUPException e) {
                err = e.getCode();
                deliverFailure(requestBuilder.getRequest(), err, e);
            } catch (Throwable e) {
                err = TUPStatusCode.UNKNOWN_ERROR;
                deliverFailure(requestBuilder.getRequest(), err, e);
            } finally {
                client.policyDispatcher()
                        .findPolicy(requestBuilder.getRequest())
                        .onRequestFinished(
                                requestBuilder.getRequest(),
                                err,
                                SystemClock.elapsedRealtime() - start);
            }
        }

        @Override
        public int sequence() {
            // Exposes the request id as the sequence value of PriorityComparable.
            return requestBuilder.getRequest().requestId();
        }
    }
}
