/*
 * Turns TUP call results into MTT_WUP_WATCH analytics events. Both callbacks drop calls without
 * quality info, calls to the AnalyticReport server and calls made while the event code is blocked;
 * the failure callback also drops canceled calls. The rest is handed to the core executor, which
 * reads the network mode and, on failure, probes reachability. A multi-request is reported once
 * per sub-request, with the batch bundle merged in, and once more for the batch itself.
 * reportWupQuality flattens the Bundle into string fields, and package sizes get separate keys for
 * foreground and background.
 */
package com.teltatra.basic;

import android.os.Bundle;
import android.text.TextUtils;

import com.teltatra.analytics.AnalyticManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.net.NetStateUtils;
import com.teltatra.core.utils.net.NetworkConnectivityDetector;
import com.teltatra.remoteconfig.RemoteConfig;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPEventListener;
import com.teltatra.tup.TUPMultiRequest;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPStatusCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WupQualityListener extends TUPEventListener {

    /**
     * Builds a short trace. At most 2 frames outside the package are kept, each followed by a
     * backslash and a pipe, and up to 3 frames containing "com.teltatra", each followed by a
     * backslash. Scanning stops at the third such frame. For example, frames a, b, c (other) and x
     * (own) give "a\|b\|x\".
     */
    public String getStackSummary(Throwable t) {
        if (t == null) {
            return "";
        }

        StackTraceElement[] stackTrace = null;
        // A failure while reading the stack trace yields "" instead of propagating out of the
        // listener.
        try {
            stackTrace = t.getStackTrace();
        } catch (Throwable e) {
            stackTrace = null;
        }

        if (stackTrace == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        int otherCount = 0;
        int coreCount = 0;
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement elem = stackTrace[i];
            if (elem != null) {
                // Matches on the frame's full text, which includes the class name, so any class
                // under that package counts.
                if (elem.toString().contains("com.teltatra")) {
                    builder.append(elem.toString());
                    builder.append("\\");
                    coreCount++;
                    if (coreCount >= 3) {
                        break;
                    }
                } else {
                    // Frames outside the package after the first two are skipped, but scanning
                    // continues to look for own frames.
                    if (otherCount < 2) {
                        builder.append(elem.toString());
                        builder.append("\\|");
                        otherCount++;
                    }
                }
            }
        }

        return builder.toString();
    }

    public void reportWupQuality(
            Bundle map,
            boolean isReachable,
            int errorCode,
            String errorSummary,
            int networkMode,
            int detectMode) {
        Map<String, String> eventData = new HashMap<String, String>();
        // 1 when the reachability probe succeeded, 0 otherwise. Successful calls always pass true.
        eventData.put("network_test_flag", "" + (isReachable ? 1 : 0));
        eventData.put(
                "retry_times", "" + map.getInt("retry_num", 0));
        eventData.put("cdn_url", map.getString("url", ""));
        eventData.put("wup_rsvl_addr", map.getString("ip", ""));
        eventData.put("wup_rsvl_type",
                map.getString("dns_type", ""));
        eventData.put(
                "wup_rsvl_cached", ""
                        + (map.getBoolean("is_cached_dns", false) ? 1
                                : 0));
        eventData.put("request_type",
                map.getString("server_name", "")
                        + "/"
                        + map.getString("func_name", ""));
        // 1 only when errorCode equals TUPStatusCode.OK.
        eventData.put("request_result", (errorCode == TUPStatusCode.OK ? 1 : 0) + "");
        if (!TextUtils.isEmpty(errorSummary)) {
            eventData.put("error_stack", errorSummary);
        }

        // AppStateManager is read when the report is built on the executor, not when the call
        // finished. Sizes go under _off keys in the background and _on keys in the foreground.
        if (!AppStateManager.getInstance().isForeground()) {
            eventData.put(
                    "wup_send_size_off",
                    ""
                            + map.getLong("req_package_size",
                                    0));
            eventData.put(
                    "wup_receive_size_off",
                    ""
                            + map.getLong(
                                    "rsp_package_size", 0));
        } else {
            eventData.put(
                    "wup_send_size_on",
                    ""
                            + map.getLong("req_package_size",
                                    0));
            eventData.put(
                    "wup_receive_size_on",
                    ""
                            + map.getLong(
                                    "rsp_package_size", 0));
        }

        eventData.put(
                "request_time",
                ""
                        + map.getInt(
                                "request_time",
                                0));
        eventData.put("dns_time", ""
                + map.getInt("dns_time", 0));
        eventData.put("connect_time", ""
                + map.getInt("connect_time", 0));
        eventData.put("read_time",
                ""
                        + map.getInt(
                                "read_time",
                                0));
        eventData.put("error_code", "" + errorCode);

        // Each of the three optional tracing headers is added only when the bundle holds a
        // non-empty value.
        String traceId = map.getString("X-Amzn-Trace-Id", "");
        if (!TextUtils.isEmpty(traceId)) {
            eventData.put("X-Amzn-Trace-Id", traceId);
        }

        String cfId = map.getString("X-Amz-Cf-Id", "");
        if (!TextUtils.isEmpty(cfId)) {
            eventData.put("X-Amz-Cf-Id", cfId);
        }

        String requestId = map.getString("X-Akamai-Request-ID", "");
        if (!TextUtils.isEmpty(requestId)) {
            eventData.put("X-Akamai-Request-ID", requestId);
        }

        eventData.put("network_mode", networkMode + "");
        eventData.put("isTars", "2");
        eventData.put("detect_mode", "" + detectMode);

        AnalyticManager.getInstance().userBehaviorStatistics("MTT_WUP_WATCH", eventData);
    }

    @Override
    public void callFailed(final TUPCall call, final int errCode, final Throwable e) {
        // The base listener is notified first, even for calls this method then drops.
        super.callFailed(call, errCode, e);

        // Canceled calls are never reported.
        if (errCode == TUPStatusCode.CANCELED) {
            return;
        }
        if (call == null || call.request() == null) {
            return;
        }

        // This bundle is used for filtering on the calling thread and as the report data for a
        // single request. The task reads call.request() again.
        final Bundle map = call.request().qualityInfo();
        if (map == null) {
            return;
        }
        if (TextUtils.equals(map.getString("server_name", ""),
                "AnalyticReport")) {
            return;
        }

        // 开关控制
        if (AnalyticManager.getInstance()
                .isPreventEventCode("MTT_WUP_WATCH")) {
            return;
        }

        // The stack summary is built before the hand-off, so the task does not need the Throwable.
        final String summary = getStackSummary(e);
        CVExecutorSupplier.forCoreTasks().execute(new Runnable() {

            @Override
            public void run() {
                int networkMode = NetStateUtils.getNetworkMode(ContextHolder.getAppContext(), true);
                // The default probe mode is used unless the remote config switch selects the other
                // one. A single probe result serves all reports from this failure.
                int detectMode = NetworkConnectivityDetector.DETECT_MODE_GOOGLE204;
                if (RemoteConfig.getInstance().getConfigEnable(
                        "open_self_network_detect_service", false)) {
                    detectMode = NetworkConnectivityDetector.DETECT_MODE_AKAMAI_FILE;
                }

                boolean isReachable = NetworkConnectivityDetector.isNetworkReachable(detectMode);
                ATUPRequest request = call.request();
                if (request instanceof TUPMultiRequest) {
                    // A batch without its own quality info sends no reports at all, not even for
                    // its sub-requests.
                    Bundle bundle = request.qualityInfo();
                    if (bundle == null) {
                        return;
                    }

                    List<TUPRequest> requests = ((TUPMultiRequest) request).requests();
                    if (requests != null) {
                        for (TUPRequest iteratorRequest : requests) {
                            if (iteratorRequest == null) {
                                continue;
                            }

                            Bundle iteratorBundle = iteratorRequest.qualityInfo();
                            // The batch's keys are merged into each sub-request's bundle,
                            // replacing keys with the same name. The sizes are then removed so
                            // they appear only on the batch event, and server and function names
                            // are set back to the sub-request's own.
                            iteratorBundle.putAll(bundle);

                            iteratorBundle.remove("req_package_size");
                            iteratorBundle.remove("rsp_package_size");
                            iteratorBundle.putString(
                                    "server_name",
                                    iteratorRequest.serverName());
                            iteratorBundle.putString("func_name",
                                    iteratorRequest.funcName());

                            // Sub-request reports carry the batch's error code and no stack
                            // summary.
                            reportWupQuality(iteratorBundle, isReachable, errCode, "",
                                    networkMode, detectMode);
                        }
                    }

                    // Only the batch-level report carries the stack summary.
                    reportWupQuality(bundle, isReachable, errCode, summary,
                            networkMode, detectMode);
                } else {
                    reportWupQuality(map, isReachable, errCode, summary,
                            networkMode, detectMode);
                }
            }
        });
    }

    @Override
    public void callSucceeded(final TUPCall call) {
        super.callSucceeded(call);
        if (call == null || call.request() == null) {
            return;
        }

        final Bundle map = call.request().qualityInfo();
        if (map == null) {
            return;
        }
        if (TextUtils.equals(map.getString("server_name", ""),
                "AnalyticReport")) {
            return;
        }

        // 开关控制
        if (AnalyticManager.getInstance()
                .isPreventEventCode("MTT_WUP_WATCH")) {
            return;
        }

        CVExecutorSupplier.forCoreTasks().execute(new Runnable() {

            @Override
            public void run() {
                // No reachability probe on success; every report marks the network as reachable.
                ATUPRequest request = call.request();
                int networkMode = NetStateUtils.getNetworkMode(ContextHolder.getAppContext(), true);
                int detectMode = NetworkConnectivityDetector.DETECT_MODE_GOOGLE204;
                if (RemoteConfig.getInstance().getConfigEnable(
                        "open_self_network_detect_service", false)) {
                    detectMode = NetworkConnectivityDetector.DETECT_MODE_AKAMAI_FILE;
                }

                if (request instanceof TUPMultiRequest) {
                    Bundle bundle = request.qualityInfo();
                    if (bundle == null) {
                        return;
                    }

                    List<TUPRequest> requests = ((TUPMultiRequest) request).requests();
                    if (requests != null) {
                        for (TUPRequest iteratorRequest : requests) {
                            if (iteratorRequest == null) {
                                continue;
                            }

                            Bundle iteratorBundle = iteratorRequest.qualityInfo();
                            iteratorBundle.putAll(bundle);

                            iteratorBundle.remove("req_package_size");
                            iteratorBundle.remove("rsp_package_size");
                            iteratorBundle.putString(
                                    "server_name",
                                    iteratorRequest.serverName());
                            iteratorBundle.putString("func_name",
                                    iteratorRequest.funcName());

                            // Each sub-request reports its own response code, so request_result is
                            // 1 only for sub-requests whose code equals TUPStatusCode.OK.
                            reportWupQuality(iteratorBundle, true, iteratorRequest.responseCode(), "",
                                    networkMode, detectMode);
                        }
                    }

                    reportWupQuality(
                            bundle,
                            true,
                            request.responseCode(),
                            "",
                            networkMode,
                            detectMode);
                } else {
                    reportWupQuality(
                            map,
                            true,
                            request.responseCode(),
                            "",
                            networkMode,
                            detectMode);
                }
            }
        });
    }
}
