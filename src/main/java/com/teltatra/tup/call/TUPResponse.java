package com.teltatra.tup.call;

import com.teltatra.tup.TUPStatusCode;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A status of 200 means success. Negative values are local failure codes set by RealCall, and in
 * that case error holds the cause.
 */
public class TUPResponse {
    private int statusCode;
    private Throwable error;
    private List<ResponsePacket> packets;
    private Map<String, List<String>> headers;
    private byte[] body;

    TUPResponse setStatusCode(int code) {
        statusCode = code;
        return this;
    }

    TUPResponse setError(Throwable error) {
        this.error = error;
        return this;
    }

    TUPResponse setPackets(List<ResponsePacket> packets) {
        this.packets = packets;
        return this;
    }

    TUPResponse setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public TUPResponse setBody(byte[] body) {
        this.body = body;
        return this;
    }

    /**
     * Returns only the first value when a header has several, and null when the header is absent
     * or its list is empty. The names are looked up in lower case, as OkHttp's multimap holds them.
     */
    public String getHeader(String key) {
        if (headers != null) {
            List<String> list = headers.get(key.toLowerCase(Locale.US));
            if (list != null && list.size() > 0) return list.get(0);
        }
        return null;
    }

    public byte[] getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isSuccessful() {
        return statusCode == TUPStatusCode.OK;
    }

    List<ResponsePacket> getPackets() {
        return packets;
    }
}
