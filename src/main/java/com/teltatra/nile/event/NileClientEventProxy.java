/*
 * Bridges OkHttp call events to the per-request listener of a NileRequest. Each callback finds the
 * NileRequest attached to the Call. When both it and its eventListener exist, the event is
 * forwarded with that request in place of the Call; otherwise the event is dropped. DNS and
 * connect events share state through request tags: dnsEnd stores the matching NileDnsData list,
 * connectStart picks the entry for the address being dialed, and connectEnd reads that choice
 * back. The tags therefore depend on OkHttp raising these events in that order.
 */
package com.teltatra.nile.event;

import com.teltatra.nile.NileRequest;
import com.teltatra.nile.dns.NileDnsData;
import com.teltatra.nile.dns.NileDnsProxy;
import com.teltatra.nile.utils.NileUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Response;

public class NileClientEventProxy extends EventListener {

    /**
     * Source of the lookup done in dnsEnd. When it is null, no DNS data tags are set and the
     * connect events report null dnsData.
     */
    private NileDnsProxy mDnsProxy;

    public NileClientEventProxy(NileDnsProxy dnsProxy) {
        mDnsProxy = dnsProxy;
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            request.eventListener().callStart(request);
        }
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            request.eventListener().dnsStart(request, domainName);
        }
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            // Records are looked up by the request host and the resolved addresses, and the result
            // is stored on the request for connectStart.
            if (mDnsProxy != null && inetAddressList != null) {
                request.tag(NileRequest.TAG_DNS_DATA_LIST,
                        mDnsProxy.getDns().findDnsDataByAddress(request.host(), inetAddressList));
            }
            request.eventListener().dnsEnd(request, domainName, inetAddressList);
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            NileDnsData dnsData = null;
            if (inetSocketAddress != null) {
                Object obj = request.tag(NileRequest.TAG_DNS_DATA_LIST);
                if (obj != null) {
                    // The cast assumes the tag holds the list stored by dnsEnd.
                    List<NileDnsData> dnsDataList = (List<NileDnsData>) obj;
                    for (NileDnsData data : dnsDataList) {
                        // Matching uses reference equality, so an entry counts only if its
                        // InetAddress is the same object OkHttp is connecting to. The loop does
                        // not break, so when several entries match, the last one wins.
                        if (data != null && data.inetAddress == inetSocketAddress.getAddress()) {
                            request.tag(NileRequest.TAG_CONNECT_DNS_DATA, data);
                            dnsData = data;
                        }
                    }
                }
            }
            // dnsData is null when there was no address, no tag or no matching entry.
            request.eventListener().connectStart(request, inetSocketAddress, dnsData);
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
            Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            Object obj = request.tag(NileRequest.TAG_CONNECT_DNS_DATA);
            NileDnsData dnsData = null;
            // The instanceof check also covers a missing tag, leaving dnsData null when
            // connectStart found no match.
            if (obj instanceof NileDnsData) {
                dnsData = (NileDnsData) obj;
            }
            request.eventListener().connectEnd(request, inetSocketAddress, dnsData);
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            // OkHttp's request-headers start is reported to the Nile listener as sendDataStart.
            request.eventListener().sendDataStart(request);
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            request.eventListener().requestBodyEnd(request, byteCount);
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            // Headers are passed as a map from each header name to its list of values rather than
            // as an OkHttp Headers object.
            request.eventListener()
                    .responseHeadersEnd(request, response.headers().toMultimap());
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            request.eventListener().responseBodyEnd(request, byteCount);
        }
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        NileRequest request = NileUtils.getRequest(call);
        if (request != null && request.eventListener() != null) {
            request.eventListener().callEnd(request);
        }
    }

}
