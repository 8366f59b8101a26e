/*
 * Contract for a request policy: it supplies priority, timeouts, retry count and a domain-switch
 * choice, runs the request and its callbacks on its chosen executors, and receives the outcome
 * afterwards.
 */
package com.teltatra.tup.policy;

import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.tup.ATUPRequest;

public interface TUPPolicy {

    // 请求优先级
    PriorityComparable.Priority priority();

    // 获取超时配置
    TUPTimeout getTimeout(ATUPRequest request);

    // 获取重试次数
    int getRetryNum();

    // 是否切换域名
    boolean needSwitchDomain();

    // 分发回调任务
    void delivery(Runnable runnable);

    // 执行请求
    void execute(Runnable runnable);

    // 请求结束回流policy
    void onRequestFinished(ATUPRequest request, int code, long elapsedMs);
}
