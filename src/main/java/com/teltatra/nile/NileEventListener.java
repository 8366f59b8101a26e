/*
 * Base class of request lifecycle hooks, each of them a no-op. The hooks cover call start and end,
 * DNS lookup, connection set-up, request body sending, response headers and body, and retries.
 * Subclasses override only the hooks they need. Each hook receives the NileRequest it concerns,
 * plus stage data such as resolved addresses, header maps or byte counts. Nothing here calls these
 * methods, so when and in what order they fire depends on the code that holds the listener.
 */
package com.teltatra.nile;

import com.teltatra.nile.dns.NileDnsData;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class NileEventListener {

    /**
     * 请求开始之前
     */
    public void callStart(NileRequest request) {
    }

    /**
     * 开始建立连接
     */
    public void connectStart(NileRequest request, InetSocketAddress inetSocketAddress,
            NileDnsData dnsData) {
    }

    /**
     * 连接已经建立
     */
    public void connectEnd(NileRequest request, InetSocketAddress inetSocketAddress,
            NileDnsData dnsData) {
    }

    /**
     * dns解析开始
     */
    public void dnsStart(NileRequest request, String domainName) {
    }

    /**
     * dns加载结束
     */
    public void dnsEnd(NileRequest request, String domainName, List<InetAddress> inetAddressList) {
    }

    /**
     * 开始发送数据
     */
    public void sendDataStart(NileRequest request) {
    }

    /**
     * 数据发送完成
     */
    public void requestBodyEnd(NileRequest request, long byteCount) {
    }

    /**
     * 收到响应头
     */
    public void responseHeadersEnd(NileRequest request, Map<String, List<String>> headers) {
    }

    /**
     * Response 读取完成
     */
    public void responseBodyEnd(NileRequest request, long byteCount) {
    }

    /**
     * 请求重试
     */
    public void requestRetry(NileRequest request, int retry) {
    }

    /**
     * 请求结束
     */
    public void callEnd(NileRequest request) {
    }
}
