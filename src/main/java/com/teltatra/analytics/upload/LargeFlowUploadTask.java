/*
 * Sends one list of events held in memory as a ReportBatch, without touching the event store or
 * the request cache. buildRequest converts each record with EventRecordFactory.toPayload, adds
 * device details and an id prefixed "LF_", and returns a TUPRequest. onDone only logs, so this
 * class keeps nothing from a failed send.
 */
package com.teltatra.analytics.upload;

import android.os.SystemClock;

import com.teltatra.analytics.dispatch.EventRecord;
import com.teltatra.analytics.dispatch.EventRecordFactory;
import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.report.struct.DeviceInfo;
import com.teltatra.analytics.report.struct.ReportBatch;
import com.teltatra.analytics.report.struct.ReportResponse;
import com.teltatra.core.base.AppInfoHolder;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsStruct;

import java.util.ArrayList;
import java.util.List;

public class LargeFlowUploadTask extends UploadTask {
    /**
     * The list is stored as given, so changes the caller makes before buildRequest runs reach the
     * batch.
     */
    protected List<EventRecord> records;

    public LargeFlowUploadTask(List<EventRecord> records) {
        this.records = records;
    }

    @Override
    public void onDone(boolean success, TarsStruct response) {
        if (Logger.isLogEnabled()) {
            Logger.logInfo("largeFlow LargeFlowUploadData done ---------------------");
        }
    }

    @Override
    public boolean isLargeFlow() {
        return true;
    }

    @Override
    public TUPRequest buildRequest() {
        // Null or empty input yields no request.
        if (records == null || records.size() <= 0) {
            return null;
        }
        try {
            ArrayList<com.teltatra.analytics.report.struct.EventRecord> arrayList = new ArrayList<>();

            for (EventRecord record : records) {
                arrayList.add(EventRecordFactory.toPayload(record));
            }

            if (arrayList.size() == 0) {
                return null;
            }
            ReportBatch reportBatch = new ReportBatch();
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
            reportBatch.deviceInfo = deviceInfo;
            reportBatch.events = arrayList;
            // There is no record timestamp here. Wall-clock milliseconds plus elapsed nanoseconds
            // keep apart the ids of batches built in the same millisecond.
            reportBatch.batchId = "LF_" + System.currentTimeMillis() + "_" + SystemClock.elapsedRealtimeNanos();
            TUPRequest request = new TUPRequest("AnalyticReport", "clientReport");
            request.reqStruct(reportBatch);
            request.rspStruct("resp", new ReportResponse());
            return request;
        } catch (Throwable e) {
            Logger.logException(e);
        }
        return null;
    }

}
