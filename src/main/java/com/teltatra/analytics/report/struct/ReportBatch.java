/*
 * Tars struct for one upload, holding the device block, the event list and a batch id. All three
 * are required tags 0 to 2 on read and are written unconditionally. DbUploadTask stores the
 * serialised bytes and later parses them back with TarsUtils.parseRawData, so these tag numbers
 * must stay fixed for rows that are already stored.
 */
package com.teltatra.analytics.report.struct;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

import java.util.ArrayList;

public final class ReportBatch extends TarsStruct {

    public DeviceInfo deviceInfo = null;

    public ArrayList<EventRecord> events = null;

    public String batchId = "";

    @Override
    public void readFrom(TarsInputStream ois) {
        this.deviceInfo = (DeviceInfo) ois.read(ReportBatch.defaultDeviceInfo, 0, true);

        this.events =
                (java.util.ArrayList<EventRecord>) ois.read(ReportBatch.defaultEvents, 1, true);

        this.batchId = ois.read(this.batchId, 2, true);
    }

    @Override
    public void writeTo(TarsOutputStream oos) {

        oos.write(this.deviceInfo, 0);

        oos.write(this.events, 1);

        oos.write(this.batchId, 2);
    }

    static DeviceInfo defaultDeviceInfo = new DeviceInfo();

    /**
     * Holds one default-constructed EventRecord as the sample element handed to the reader for tag
     * 1.
     */
    static ArrayList<EventRecord> defaultEvents = new ArrayList<EventRecord>();

    static {
        EventRecord event = new EventRecord();
        defaultEvents.add(event);
    }
}
