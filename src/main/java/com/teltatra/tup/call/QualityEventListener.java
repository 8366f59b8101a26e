/*
 * Collects timing and network details for one request into its quality info while the HTTP client
 * reports events. Start events store elapsed-realtime stamps in fields, and the matching end
 * events store the gap in milliseconds. Address, DNS source, sizes, retry count and trace headers
 * are stored as they arrive.
 */
package com.teltatra.tup.call;

import android.os.SystemClock;

import com.teltatra.nile.NileEventListener;
import com.teltatra.nile.NileRequest;
import com.teltatra.nile.dns.NileDnsData;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class QualityEventListener extends NileEventListener {
  /**
   * Each listener serves one request; the network stage builds a new one for every call.
   */
  private RequestBuilder request;
  /**
   * Zero means the matching start event has not fired yet, and the end handlers then skip the
   * timing.
   */
  private long connectStartTime;
  private long sendStartTime;
  private long dnsStartTime;

  public QualityEventListener(RequestBuilder request) {
    this.request = request;
  }

  /**
   * Returns the first value for the key, or null when the map is null or the key's list is missing
   * or empty.
   */
  private String getFirstHeader(String key, Map<String, List<String>> headers) {
    if (headers == null) {
      return null;
    } else {
      List<String> list = headers.get(key);
      if (list != null && list.size() != 0) {
        return list.get(0);
      } else {
        return null;
      }
    }
  }

  @Override
  public void connectEnd(NileRequest nileRequest, InetSocketAddress address, NileDnsData dnsData) {
    super.connectEnd(nileRequest, address, dnsData);
    if (this.connectStartTime != 0L) {
      // Example: a start stamp of 5000 and an end at 5230 store connect_time as 230.
      int connectTime = (int)(SystemClock.elapsedRealtime() - this.connectStartTime);
      this.request.getRequest().qualityInfo().putInt("connect_time", connectTime);
    }

  }

  @Override
  public void connectStart(NileRequest nileRequest, InetSocketAddress address, NileDnsData dnsData) {
    super.connectStart(nileRequest, address, dnsData);
    // Elapsed realtime is monotonic, so changes to the wall clock do not skew these timings.
    this.connectStartTime = SystemClock.elapsedRealtime();
    if (address != null && address.getAddress() != null) {
      String remoteAddr = address.getAddress().getHostAddress();
      this.request.getRequest().qualityInfo().putString("ip", remoteAddr);
    }

    if (dnsData != null) {
      // Records the source of the address and whether the lookup came from cache.
      this.request.getRequest().qualityInfo().putString("dns_type", dnsData.from);
      this.request.getRequest().qualityInfo().putBoolean("is_cached_dns", dnsData.isCached);
    }

  }

  @Override
  public void dnsEnd(NileRequest nileRequest, String host, List<InetAddress> addressList) {
    super.dnsEnd(nileRequest, host, addressList);
    if (this.dnsStartTime != 0L) {
      int dnsTime = (int)(SystemClock.elapsedRealtime() - this.dnsStartTime);
      this.request.getRequest().qualityInfo().putInt("dns_time", dnsTime);
    }

  }

  @Override
  public void dnsStart(NileRequest nileRequest, String host) {
    super.dnsStart(nileRequest, host);
    this.dnsStartTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void requestBodyEnd(NileRequest nileRequest, long byteCount) {
    super.requestBodyEnd(nileRequest, byteCount);
    this.request.getRequest().qualityInfo().putLong("req_package_size", byteCount);
  }

  @Override
  public void requestRetry(NileRequest nileRequest, int retryCount) {
    super.requestRetry(nileRequest, retryCount);
    // Stores the count from the most recent retry event.
    this.request.getRequest().qualityInfo().putInt("retry_num", retryCount);
  }

  @Override
  public void responseBodyEnd(NileRequest nileRequest, long byteCount) {
    super.responseBodyEnd(nileRequest, byteCount);
    this.request.getRequest().qualityInfo().putLong("rsp_package_size", byteCount);
    if (this.sendStartTime != 0L) {
      // Read time runs from the start of sending to the end of the response body, so it covers
      // upload, server time and download together.
      int readTime = (int)(SystemClock.elapsedRealtime() - this.sendStartTime);
      this.request.getRequest().qualityInfo().putInt("read_time", readTime);
    }

  }

  // Records CDN trace ids for diagnostics.
  @Override
  public void responseHeadersEnd(NileRequest nileRequest, Map<String, List<String>> headers) {
    super.responseHeadersEnd(nileRequest, headers);
    // Each of the three trace headers is stored under its own name, and only when present.
    String cloudFrontId = this.getFirstHeader("X-Amz-Cf-Id", headers);
    if (cloudFrontId != null) {
      this.request.getRequest().qualityInfo().putString("X-Amz-Cf-Id", cloudFrontId);
    }

    String traceId = this.getFirstHeader("X-Amzn-Trace-Id", headers);
    if (traceId != null) {
      this.request.getRequest().qualityInfo().putString("X-Amzn-Trace-Id", traceId);
    }

    String akamaiRequestId = this.getFirstHeader("X-Akamai-Request-ID", headers);
    if (akamaiRequestId != null) {
      this.request.getRequest().qualityInfo().putString("X-Akamai-Request-ID", akamaiRequestId);
    }

  }

  @Override
  public void sendDataStart(NileRequest request) {
    super.sendDataStart(request);
    this.sendStartTime = SystemClock.elapsedRealtime();
  }
}
