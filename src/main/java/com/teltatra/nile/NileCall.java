package com.teltatra.nile;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Wraps a single HTTP call. Responses it produces must be closed by the caller unless auto-closing
 * applies.
 */
public interface NileCall {

    /**
     * Cancels the request, if possible. Requests that are already complete cannot be canceled.
     */
    void cancel();

    /**
     * 将此 call 加入队列等待执行
     *
     * @param service  指定的 线程池对象
     * @param callback 请求的回调
     */
    void enqueue(ExecutorService service, NileCallback callback);

    /**
     * 同{@link NileCall#enqueue(ExecutorService, NileCallback)}
     *
     * @param autoFinish 为true时代表回调完成后自动调用 {@link NileResponse#close()} 方法 为false时需要用户手动调用
     *                   {@link NileResponse#close()} 方法 否者将会发生内存泄漏
     */
    void enqueue(ExecutorService service, NileCallback callback, boolean autoFinish);

    /**
     * Invokes the request immediately, and blocks until the response can be processed or is in
     * error.
     *
     * @return 网络请求结果
     * @throws IOException 错误请求
     */
    NileResponse execute() throws IOException;

    /**
     * @return true 请求已经被取消
     */
    boolean isCanceled();

    /**
     * @return true 请求已经被执行
     */
    boolean isExecuted();
}
