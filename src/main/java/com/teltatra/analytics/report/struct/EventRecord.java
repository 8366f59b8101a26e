/*
 * Tars struct for one reported event, with key, value and timestamp as required tags 0 to 2 and
 * count as optional tag 3. EventRecordFactory.toPayload builds these from stored records to fill
 * the event list of each ReportBatch.
 */
package com.teltatra.analytics.report.struct;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class EventRecord extends TarsStruct {

    public String key = "";

    public String value = "";

    public long timestamp = 0L;

    public int count = 0;

    @Override
    public void readFrom(TarsInputStream ois) {
        this.key = ois.readString(0, true);

        this.value = ois.readString(1, true);

        this.timestamp = ois.read(this.timestamp, 2, true);

        this.count = ois.read(this.count, 3, false);
    }

    @Override
    public void writeTo(TarsOutputStream oos) {

        oos.write(this.key, 0);

        oos.write(this.value, 1);

        oos.write(this.timestamp, 2);

        oos.write(this.count, 3);
    }
}
