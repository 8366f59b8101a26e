/*
 * Holds the mutable state of one outgoing request: target URL, headers keyed by name, body and the
 * server it came from. The constructor sets three default headers, and a later header with the
 * same name replaces an earlier one. saveHeaders snapshots the header map; resetForRetry restores
 * that snapshot, rebuilds the URL from the server and clears the body, so a retry starts from the
 * saved state.
 */
package com.teltatra.tup.call;

import android.text.TextUtils;

import com.teltatra.core.utils.AssertUtils;
import com.teltatra.core.utils.UrlUtils;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPHeader;
import com.teltatra.tup.TUPServer;

import java.util.HashMap;

public class RequestBuilder {
    private String url;
    private HashMap<String, TUPHeader> headers;
    /**
     * Copy taken by saveHeaders; null until then.
     */
    private HashMap<String, TUPHeader> savedHeaders;
    private boolean useRetryServer = false;
    private byte[] body;
    private final ATUPRequest request;
    private TUPServer server;

    public RequestBuilder(ATUPRequest request) {
        this.request = request;
        this.addHeader("Accept", "*/*");
        this.addHeader("Content-Type", "application/multipart-formdata");
        this.addHeader("Accept-Encoding", "identity");
    }

    /**
     * Only this overload is synchronized; a null header is ignored.
     */
    public synchronized RequestBuilder addHeader(TUPHeader header) {
        if (header == null) return this;

        if (headers == null) headers = new HashMap<>();

        if (header != null) headers.put(header.name(), header);
        return this;
    }

    public RequestBuilder setServer(TUPServer server) {
        this.server = server;
        this.url = server.server();
        request.qualityInfo().putString("url", server.server());
        return this;
    }

    public RequestBuilder addUrlParams(String urlParams) {
        this.url = UrlUtils.addParamsToUrl(this.url, urlParams);
        return this;
    }

    public RequestBuilder addHeader(String key, String value) {
        AssertUtils.notEmpty(key, "key must not be null or empty.");
        return addHeader(
                new TUPHeader(key, value, TUPHeader.VALUE_TYPE_NORMAL_STRING, false));
    }

    public RequestBuilder setUseRetryServer(boolean useRetryServer) {
        this.useRetryServer = useRetryServer;
        return this;
    }

    public RequestBuilder setBody(byte[] body) {
        this.body = body;
        return this;
    }

    public byte[] getBody() {
        return body;
    }

    public HashMap<String, TUPHeader> getHeaders() {
        return headers;
    }

    public ATUPRequest getRequest() {
        return request;
    }

    public void resetForRetry() {
        // With no snapshot taken, a retry drops all headers, defaults included.
        if ((savedHeaders == null) && (headers != null)) {
            headers.clear();
        }
        if ((headers != null) && (savedHeaders != null)) {
            headers.clear();
            headers.putAll(savedHeaders);
        }

        // The URL is rebuilt from the server, so params added by addUrlParams are lost, and server
        // must already be set. With useRetryServer true and a non-empty retry server, the retry
        // address is used; otherwise the primary one is.
        url =
                useRetryServer && !TextUtils.isEmpty(server.retryServer())
                        ? server.retryServer()
                        : server.server();
        request.qualityInfo().putString("url", url);
        body = null;
    }

    public void saveHeaders() {
        // Shallow copy: the map is new, but the TUPHeader objects are shared.
        if (headers != null) savedHeaders = new HashMap<>(headers);
    }

    public String getUrl() {
        return url;
    }
}
