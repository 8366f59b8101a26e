/*
 * Performs the HTTP POST for a call. It finds the policy for the request to get the read and
 * connect timeouts and the retry count, and attaches a quality listener and the built headers. It
 * then runs the call synchronously and copies the status, headers and body into a new TUPResponse.
 * A volatile call reference and a canceled flag let cancel, run from another thread, stop a call
 * that is already running or has not started yet.
 */
package com.teltatra.tup.call;

import android.text.TextUtils;

import com.teltatra.nile.NileCall;
import com.teltatra.nile.NileRequest;
import com.teltatra.nile.NileResponse;
import com.teltatra.tup.TUPHeader;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPStatusCode;
import com.teltatra.tup.policy.TUPPolicy;
import com.teltatra.tup.policy.TUPTimeout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NetworkInterceptor implements TUPInterceptor {
  private volatile NileCall call;
  volatile boolean canceled = false;

  public NetworkInterceptor() {
  }

  public void cancel() {
    if (this.call != null) {
      this.call.cancel();
    }

    // The flag is set even when no call exists yet, so a later intercept fails before sending
    // anything.
    this.canceled = true;
  }

  @Override
  public TUPResponse intercept(Chain chain) throws IOException {
    RequestBuilder request = chain.request();
    if (this.canceled) {
      throw new TUPException(TUPStatusCode.CANCELED, "Canceled : " + request.getRequest().requestId());
    } else {
      TUPPolicy policy = chain.client().policyDispatcher().findPolicy(request.getRequest());
      TUPTimeout timeout = policy.getTimeout(request.getRequest());
      NileRequest nileRequest = NileRequest.post(request.getUrl()).body(request.getBody()).withReadTimeout(timeout.readTimeout, TimeUnit.MILLISECONDS).withConnectTimeout(timeout.connectTimeout, TimeUnit.MILLISECONDS).withRetryTimes(policy.getRetryNum()).eventListener(new QualityEventListener(request));
      HashMap<String, TUPHeader> headers = request.getHeaders();
      if (headers != null) {
        Iterator<Map.Entry<String, TUPHeader>> iterator = headers.entrySet().iterator();

        while(iterator.hasNext()) {
          Map.Entry<String, TUPHeader> entry = iterator.next();
          TUPHeader header = entry.getValue();
          if (header != null) {
            // A header that carries an encrypted value sends it in place of the plain value.
            nileRequest.header(header.name(), TextUtils.isEmpty(header.encryptValue()) ? header.value() : header.encryptValue());
          }
        }
      }

      this.call = chain.client().httpClient().newCall(nileRequest);
      // The flag is checked again after the call is created, which covers a cancel that ran
      // between the first check and the assignment, while the call field was still unset.
      if (this.canceled) {
        this.call.cancel();
      }
      TUPResponse response = new TUPResponse();

      NileResponse nileResponse;
      try {
        nileResponse = this.call.execute();
      } catch (Throwable e) {
        // After cancellation, any failure is reported as CANCELED instead of the underlying error.
        if (this.canceled) {
          throw new TUPException(TUPStatusCode.CANCELED, "Canceled : " + request.getRequest().requestId());
        }
        throw e;
      }

      if (this.canceled && nileResponse == null) {
        throw new TUPException(TUPStatusCode.CANCELED, "Canceled : " + request.getRequest().requestId());
      }
      if (nileResponse == null) {
        throw new TUPException(TUPStatusCode.UNKNOWN_ERROR, "http response is null");
      }
      try {
        response.setStatusCode(nileResponse.code());
        response.setHeaders(nileResponse.headers());
        response.setBody(nileResponse.bytes());
      } finally {
        // The response is closed in finally, so it is closed even if reading the body throws.
        nileResponse.close();
      }
      return response;
    }
  }
}
