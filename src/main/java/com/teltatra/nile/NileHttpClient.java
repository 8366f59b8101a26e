/*
 * Wraps an OkHttpClient and offers blocking requests and NileCall objects built from a
 * NileRequest. The no-arg constructor, used by both the shared singleton and newInstance(), sets
 * up DNS through one static NileDnsProxy, an event listener tied to that proxy, a connection pool,
 * three application interceptors and HTTP/1.1 only. newInstance(OkHttpClient) uses the given
 * client unchanged. Each request turns a NileRequest into an OkHttp Request with toRequest, runs
 * it on mClient and wraps the OkHttp Response in a NileResponse.
 */
package com.teltatra.nile;

import com.teltatra.core.utils.AssertUtils;
import com.teltatra.nile.dns.NileDefaultDns;
import com.teltatra.nile.dns.NileDns;
import com.teltatra.nile.dns.NileDnsProxy;
import com.teltatra.nile.event.NileClientEventProxy;
import com.teltatra.nile.interceptor.NileDynamicTimeoutInterceptor;
import com.teltatra.nile.interceptor.NileNetStatusInterceptor;
import com.teltatra.nile.interceptor.NileRetryInterceptor;
import com.teltatra.nile.transformer.NileTransformer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class NileHttpClient {

  private static volatile NileHttpClient sInstance = null;
  /**
   * This is one static object. Every client made by the no-arg constructor holds it, and setDns
   * changes it for all of them; a client built from its own OkHttpClient does not use it.
   */
  private static NileDnsProxy sDnsProxy = new NileDnsProxy(new NileDefaultDns());
  private OkHttpClient mClient;

  private NileHttpClient() {
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    clientBuilder.dns(sDnsProxy);
    // Turns off OkHttp's built-in silent retry after a connection failure.
    clientBuilder.retryOnConnectionFailure(false);
    clientBuilder.eventListener(new NileClientEventProxy(sDnsProxy));

    // Keeps at most 10 idle connections and evicts each one after 30 idle seconds.
    clientBuilder.connectionPool(new ConnectionPool(10, 30, TimeUnit.SECONDS));
    // Application interceptors run in the order they are added: net status, then dynamic timeout,
    // then retry, with retry closest to the network call.
    clientBuilder.addInterceptor(new NileNetStatusInterceptor());
    clientBuilder.addInterceptor(new NileDynamicTimeoutInterceptor());
    clientBuilder.addInterceptor(new NileRetryInterceptor());

    // Only HTTP/1.1 is offered, so HTTP/2 is not negotiated even with servers that support it.
    clientBuilder.protocols(Collections.unmodifiableList(
        Arrays.asList(Protocol.HTTP_1_1)));

    mClient = clientBuilder.build();
  }

  private NileHttpClient(OkHttpClient client) {
    mClient = client;
  }

  /**
   * @return 获取默认的实例对象 里面已经初始化了 相关拦截器
   */
  public static NileHttpClient getInstance() {
    // Double-checked locking; the volatile field makes sure other threads see a fully built
    // instance.
    if (sInstance == null) {
      synchronized (NileHttpClient.class) {
        if (sInstance == null) {
          sInstance = new NileHttpClient();
        }
      }
    }
    return sInstance;
  }

  /**
   * 创建新的实例对象 使用默认配置
   *
   * @return 创建默认的 nile client 对象
   */
  public static NileHttpClient newInstance() {
    // A fresh client with its own connection pool and interceptors, but the same static DNS proxy
    // as the singleton.
    return new NileHttpClient();
  }

  /**
   * 创建新的 NileHttpClient 实例对象
   *
   * @param client 使用指定的 okhttp client
   */
  public static NileHttpClient newInstance(OkHttpClient client) {
    AssertUtils.notNull(client, "OkHttpClient must not be null.");
    return new NileHttpClient(client);
  }

  /**
   * 设置dns解析类
   *
   * @param dnsConfig 自定义Dns解析类
   */
  public static void setDns(NileDns dnsConfig) {
    AssertUtils.notNull(dnsConfig, "NileDns config must not be null.");
    sDnsProxy.setDns(dnsConfig);
  }

  /**
   * 同步请求
   *
   * @param request 同步请求对象 NileRequest
   * @return 同步请求的结果 不会自动关闭请求 需要手动调用 NileResponse.close()！！！ 否者将会发生
   * 内存泄漏
   * @throws IOException 网络请求错误
   */
  public NileResponse request(NileRequest request) throws IOException {
    AssertUtils.notNull(request, "request must not be null.");
    Response response = sendOkRequest(request.toRequest());
    return new NileResponse(response);
  }

  /**
   * 同步请求
   *
   * @param request  同步请求对象 NileRequest
   * @param callback transformer 请求回调
   * @return RetData 解析结果
   * @throws IOException 网络请求错误
   */
  public <Result> Result request(NileRequest request,
      NileTransformer<Result> callback)
      throws IOException {
    Response response = sendOkRequest(request.toRequest());
    NileResponse nileResponse = new NileResponse(response);
    Result retData = null;
    try {
      // The transformer runs only on a successful response; otherwise null is returned. The
      // response is closed either way, even if transform throws.
      if (nileResponse.successful()) {
        retData = callback.transform(nileResponse);
      }
    } finally {
      nileResponse.close();
    }

    return retData;
  }

  public NileCall newCall(NileRequest request) throws IOException {
    // toRequest can throw IOException, which is why newCall declares it; the call is created here
    // but not started.
    Request okRequest = request.toRequest();
    return new NileRealCall(mClient.newCall(okRequest));
  }

  private Response sendOkRequest(Request request) throws IOException {
    // Blocks the calling thread until the response headers arrive or an IOException is thrown.
    return mClient.newCall(request).execute();
  }

}
