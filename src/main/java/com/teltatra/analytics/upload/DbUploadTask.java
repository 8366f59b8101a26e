/*
 * Moves events from EventStore into a cached request row in EventDatabase and sends it, or resends
 * an earlier cached row. A task first tries to load a fresh batch, serialise it as a ReportBatch,
 * insert the bytes and delete the source records. Only if no fresh batch qualifies does it pick a
 * cached row. The static sRequestIdList, shared by all tasks, holds the ids of rows being sent so
 * other tasks skip them. onDone deletes the row only on success, so a failed row stays and can be
 * picked again.
 */
package com.teltatra.analytics.upload;

import android.content.Context;
import android.os.SystemClock;

import com.teltatra.analytics.dispatch.EventRecord;
import com.teltatra.analytics.dispatch.EventRecordFactory;
import com.teltatra.analytics.dispatch.EventStore;
import com.teltatra.analytics.dispatch.UploadConfig;
import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.storage.EventDatabase;
import com.teltatra.analytics.report.struct.DeviceInfo;
import com.teltatra.analytics.report.struct.ReportBatch;
import com.teltatra.analytics.report.struct.ReportResponse;
import com.teltatra.core.base.AppInfoHolder;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsStruct;
import com.teltatra.tup.tars.TarsUtils;

import java.util.ArrayList;
import java.util.List;

public class DbUploadTask extends UploadTask {

    protected Context context = null;

    // 正在请求的数据记录ID列表
    private static List<Integer> sRequestIdList = new ArrayList<>();

    /**
     * When false, a fresh batch is built only once at least half of getNormalUploadCount() records
     * are waiting.
     */
    private boolean uploadAllowed = true;

    /**
     * Id of the cached row this task is sending, or -1 when none. It is declared as Integer so
     * list removals pick remove(Object) and drop the value, not the element at that index.
     */
    private Integer currentRequestId = -1;

    private UploadCallback callback;


    public DbUploadTask(Context context) {
        this.context = context;
    }

    /**
     * Returns null when there is no config, the count is negative, no records load, or
     * uploadAllowed is false and fewer than half a batch is waiting. For example, with a count of
     * 50, 20 records give 20 < 25 and nothing is built. Otherwise the batch is persisted and its
     * source records deleted before the request is returned.
     */
    private synchronized TUPRequest buildRecordRequest() {
        Long[] longs = null;
        int requestId = -1;
        try {
            UploadConfig config = UploadConfig.getInstance();
            if (config == null) {
                Logger.logWarning("[event] strategy null!");
                return null;
            }
            int uploadCount = config.getNormalUploadCount();
            List<EventRecord> list = null;
            if (uploadCount >= 0) {
                list = EventStore.loadRecords(context, null, uploadCount);
            }
            if (list == null || list.size() <= 0) {
                return null;
            }
            //不允许上传时，数量达到上限的一半才上传
            if (list.size() < uploadCount / 2 && !uploadAllowed) {
                return null;
            }
            int len = list.size();
            if (Logger.isLogEnabled()) {
                Logger.logInfo("common DBRecordUploadData list.size ======= "
                        + list.size());
            }
            longs = new Long[len];
            // tsNonce ends as the largest record timestamp and starts the batch id. longs keeps
            // every record's timestamp, and those values are what EventStore.deleteByIds later
            // receives.
            long tsNonce = 0;
            for (int i = 0; i < longs.length; i++) {
                long curTimeStamp = list.get(i).getTimestamp();
                if (curTimeStamp > tsNonce) {
                    tsNonce = curTimeStamp;
                }
                longs[i] = list.get(i).getTimestamp();
                if (Logger.isLogEnabled()) {
                    Logger.logInfo("common DBRecordUploadData doUpload " + i
                            + " ======= "
                            + list.get(i).getUserAgent());
                }
            }
            ArrayList<com.teltatra.analytics.report.struct.EventRecord> arrayList = new ArrayList<>();
            for (EventRecord record : list) {
                arrayList.add(EventRecordFactory.toPayload(record));
            }

            list.clear();
            if (arrayList.size() == 0) {
                return null;
            }
            ReportBatch reportBatch = new ReportBatch();
            DeviceInfo deviceInfo = new DeviceInfo();
            // Tags 0 and 1 are left blank; tags 2 to 6 carry the MCC, MNC, Android ID, brand and
            // GAID.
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
            // Example: a largest timestamp of 1000 gives "1000_<wall-clock ms>_<elapsed ns>". The
            // two clock readings make the ids of batches with equal timestamps differ.
            reportBatch.batchId =
                    tsNonce + "_" + System.currentTimeMillis() + "_" + SystemClock.elapsedRealtimeNanos();
            byte[] bytes = TarsUtils.jce2Bytes(reportBatch);

            // The batch is stored before its source records are deleted, so an interruption
            // between the two steps leaves a duplicate rather than losing events. The row id, cast
            // to int, becomes the in-flight id.
            long id = EventDatabase.insert(context, bytes, longs.length);
            requestId = (int) id;
            synchronized (sRequestIdList) {
                sRequestIdList.add(requestId);
            }
            currentRequestId = requestId;
            // Setting longs to null tells the catch block that the source records are already
            // gone.
            if (longs.length > 0) {
                Logger.logInfo("[event] remove num :" + EventStore.deleteByIds(context, longs));
                longs = null;
            }
            TUPRequest request = new TUPRequest("AnalyticReport", "clientReport");
            request.reqStruct(reportBatch);
            request.rspStruct("resp", new ReportResponse());
            return request;
        } catch (Throwable e) {
            // On any failure, the loaded records are deleted if that had not yet happened, and a
            // registered row id leaves the in-flight list. A row that was already inserted stays
            // in EventDatabase.
            if (longs != null && longs.length > 0) {
                Logger.logInfo("[event] remove num :" + EventStore.deleteByIds(context, longs));
            }
            if (requestId > 0) {
                synchronized (sRequestIdList) {
                    // The cast selects remove(Object); remove(int) would treat the id as a list
                    // index.
                    sRequestIdList.remove((Integer) requestId);
                }
                currentRequestId = -1;
            }
            return null;
        }
    }


    /**
     * Returns null when more than 20 rows are in flight or no eligible row is found. The query
     * excludes in-flight ids: ids 3 and 7 give "_id not in (3,7)", and an empty list gives an
     * empty where string. The chosen id is marked in flight before parsing, and a row that fails
     * to parse is deleted so it is not retried.
     */
    private synchronized TUPRequest buildCachedRequest() {
        byte[] jceData = null;
        StringBuilder where = new StringBuilder();
        synchronized (sRequestIdList) {
            //如果未回应的请求超过20笔则不再上传
            if (sRequestIdList.size() > 20) {
                return null;
            }
            int len = sRequestIdList.size();
            if (len > 0) {
                where.append("_id not in (");
                int i = 0;
                for (Integer integer : sRequestIdList) {
                    where.append(integer);
                    // The check puts commas between ids but not after the last one.
                    if (i < len - 1) {
                        where.append(",");
                    }
                    i++;
                }
                where.append(")");
            }
        }


        List rows = EventDatabase.query(context, where.toString());

        if (rows != null && rows.size() > 0) {
            // Indexes 0 and 2 of the row are the id and the bytes.
            byte[] data = (byte[]) rows.get(2);
            if (data != null) {
                currentRequestId = (Integer) rows.get(0);
                jceData = data;
                synchronized (sRequestIdList) {
                    sRequestIdList.add(currentRequestId);
                }
            }
            if (Logger.isLogEnabled()) {
                Logger.logInfo("common DBRecordUploadData getRequestFromReqData "
                        + "======= " + currentRequestId);
            }
        }
        if (jceData != null) {
            try {
                ReportBatch reportBatch = TarsUtils.parseRawData(ReportBatch.class, jceData);
                TUPRequest request = new TUPRequest("AnalyticReport", "clientReport");
                request.reqStruct(reportBatch);
                request.rspStruct("resp", new ReportResponse());
                return request;
            } catch (Throwable e) {
                EventDatabase.delete(context, currentRequestId);
                synchronized (sRequestIdList) {
                    sRequestIdList.remove(currentRequestId);
                }
                currentRequestId = -1;
                return null;
            }
        }
        return null;
    }

    @Override
    public TUPRequest buildRequest() {
        // New events take priority. Cached rows are sent only when there is no fresh batch. Tasks
        // run two at a time, so one at a time picks its rows, and no rows go out twice.
        synchronized (sRequestIdList) {
            // Both builders re-enter the sRequestIdList monitor that is already held here.
            TUPRequest request = buildRecordRequest();
            if (request == null) {
                request = buildCachedRequest();
            }
            return request;
        }
    }


    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void setUploadAllowed(boolean uploadAllowed) {
        this.uploadAllowed = uploadAllowed;
    }

    /**
     * Runs after the send. The id leaves the in-flight list whatever the result, but the row is
     * deleted only on success, so a failed row becomes eligible for buildCachedRequest again.
     * Delete errors are swallowed so that the callback still runs.
     */
    @Override
    public void onDone(boolean success, TarsStruct response) {
        if (Logger.isLogEnabled()) {
            Logger.logInfo("common DBRecordUploadData done ======= "
                    + success);
        }
        synchronized (sRequestIdList) {
            sRequestIdList.remove(currentRequestId);
        }
        try {
            if (success && currentRequestId != -1) {
                EventDatabase.delete(context, currentRequestId);
            }
        } catch (Throwable ignored) {
        }
        currentRequestId = -1;
        if (callback != null) {
            // Only success carries information; the other arguments are always 0 or empty.
            callback.onUploadFinished(0, 0, 0, 0, success, "");
        }
    }
}
