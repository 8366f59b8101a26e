/*
 * Builds source-0 EventRecords from an event name and parameters, and converts them into the
 * report-layer EventRecord payload. The creation time comes from DeviceInfo's launch time, and the
 * payload value is the parameters joined into a query string by ParamUtils.
 */
package com.teltatra.analytics.dispatch;

import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.util.ParamUtils;
import com.teltatra.analytics.device.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class EventRecordFactory {


    /**
     * Returns null for a null event name. A null params map gives an empty map.
     */
    public static EventRecord createRecord(final String eventName,
                                           final Map<String, String> params,
                                           final int flags) {

        if (eventName == null) {
            return null;
        }

        DeviceInfo info = DeviceInfo.getInstance();

        if (info == null) {
            return null;
        }

        // Derived from the launch time through ParamUtils.futureTime. If setLaunchTime was never
        // called, the input is 0.
        final long createdAt = ParamUtils.futureTime(info.getLaunchTime());


        // A copy, so later changes to the caller's map do not alter the stored record.
        final Map<String, String> fields = new HashMap<>();

        if (params != null) {
            fields.putAll(params);
        }

        EventRecord eventRecord = new EventRecord();
        eventRecord.setUserAgent("" + eventName);
        eventRecord.setCreatedAt(createdAt);
        eventRecord.setSource(0);
        eventRecord.setParams(fields);
        // Called last so the derived priority is set on the finished record.
        eventRecord.setFlags(flags);


        return eventRecord;


    }


    /**
     * Converts an event record into its report payload.
     * Returns null for records of another source or without params.
     */
    public static com.teltatra.analytics.report.struct.EventRecord toPayload(EventRecord entry) {

        if (entry == null || entry.getSource() != 0) {
            return null;
        }

        Map<String, String> fields = entry.getParams();

        if (fields == null) {
            return null;
        }

        try {

            com.teltatra.analytics.report.struct.EventRecord record = new com.teltatra.analytics.report.struct.EventRecord();
            // key carries the event name and timestamp carries the creation time.
            record.key = entry.getUserAgent();
            record.timestamp = entry.getCreatedAt();
            // The source guard above admits only 0, so count is always 0 here.
            record.count = entry.getSource();

            String value = ParamUtils.buildQueryString(fields);
            record.value = value;
            return record;

        } catch (Throwable e) {
            // Any failure while building the payload is logged and yields null instead of
            // propagating.
            Logger.logException(e);
            Logger.logError(e.getMessage());
        }

        return null;
    }


}
