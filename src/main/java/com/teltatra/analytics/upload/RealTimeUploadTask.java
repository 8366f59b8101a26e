/*
 * Sends one in-memory list of event records as a single realtime upload. buildRequest turns each
 * record into its report payload, packs the payloads with device fields and a batch id into a
 * ReportBatch, and returns a TUPRequest for the "AnalyticReport"/"clientReport" call; it returns
 * null when there is nothing to send or when building throws. onDone ends the attempt: on failure
 * it hands the records to EventStore, then drops the list and notifies the callback. The callback
 * is read only inside onDone, so it must be set before the upload finishes.
 */
package com.teltatra.analytics.upload;

import android.content.Context;
import android.os.SystemClock;

import com.teltatra.analytics.dispatch.EventRecord;
import com.teltatra.analytics.dispatch.EventRecordFactory;
import com.teltatra.analytics.dispatch.EventStore;
import com.teltatra.analytics.report.struct.DeviceInfo;
import com.teltatra.analytics.report.struct.ReportBatch;
import com.teltatra.analytics.report.struct.ReportResponse;
import com.teltatra.analytics.util.Logger;
import com.teltatra.core.base.AppInfoHolder;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsStruct;

import java.util.ArrayList;
import java.util.List;

public class RealTimeUploadTask extends UploadTask {

    /**
     * Records to send; onDone sets this to null so the same records are never stored twice.
     */
    protected List<EventRecord> events;
    protected Context context;

    private UploadCallback callback;

    public RealTimeUploadTask(Context context, List<EventRecord> list) {
        events = list;

        this.context = context;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDone(boolean success, TarsStruct rsp) {
        if (Logger.isLogEnabled()) {
            Logger.logInfo("real upload done ----- " + success);
        }

        // After the first onDone the list is null, so a repeated call skips the save.
        if (events != null) {
            if (!success) {
                // 发送失败，则入库
                EventStore.saveRecords(context, events);
            }

            events = null;
        }

        events = null;
        // Copied into a local so the null check and the call use the same reference even if
        // setCallback runs meanwhile.
        UploadCallback back = callback;
        if (back != null) {
            // Type, count, latency and trigger id are all passed as 0 and the message is empty,
            // whatever the outcome.
            back.onUploadFinished(0, 0, 0, 0, success, "");
        }
    }

    @Override
    public boolean isLargeFlow() {
        return true;
    }

    @Override
    public TUPRequest buildRequest() {

        // A null request makes UploadRunnable call onDone(false, null), which stores the records.
        if (events == null || events.size() <= 0) {
            return null;
        }

        try {
            ArrayList<com.teltatra.analytics.report.struct.EventRecord> eveRecords = new ArrayList<>();

            for (EventRecord record : events) {
                eveRecords.add(EventRecordFactory.toPayload(record));
            }

            if (eveRecords.size() == 0) {
                return null;
            }

            ReportBatch batchData = new ReportBatch();

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.deviceId = "";
            deviceInfo.model = "";
            deviceInfo.osVersion = com.teltatra.analytics.device.DeviceInfo.getInstance().getMcc();
            deviceInfo.channel = com.teltatra.analytics.device.DeviceInfo.getInstance().getMnc();
            deviceInfo.appVersion =
                    com.teltatra.analytics.device.DeviceInfo.getInstance().getAndroidId();
            deviceInfo.packageName =
                    com.teltatra.analytics.device.DeviceInfo.getInstance().getBrand();
            deviceInfo.gaid = AppInfoHolder.getAppInfo(AppInfoHolder.AppInfoId.APP_INFO_GAID);

            batchData.deviceInfo = deviceInfo;
            batchData.events = eveRecords;
            // Wall-clock milliseconds plus elapsed-realtime nanoseconds, so two batches built in
            // the same millisecond still get different ids.
            batchData.batchId = "RT_" + System.currentTimeMillis() + "_" + SystemClock.elapsedRealtimeNanos();

            TUPRequest request = new TUPRequest("AnalyticReport", "clientReport");
            request.reqStruct(batchData);
            // The server reply is decoded into a ReportResponse under the key "resp".
            request.rspStruct("resp", new ReportResponse());
            return request;

        } catch (Throwable e) {
            // Any throwable while converting or building is logged, and null is returned, which
            // the caller treats as a failed upload.
            Logger.logException(e);
        }

        return null;
    }
}
