/*
 * Tars struct carrying one required long timestamp at tag 0, written and read under the same tag.
 */
package com.teltatra.analytics.report.struct;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class TimeRequest extends TarsStruct {

    public long timestamp = 0L;

    @Override
    public void readFrom(TarsInputStream ois) {
        this.timestamp = ois.read(this.timestamp, 0, true);
    }

    @Override
    public void writeTo(TarsOutputStream oos) {

        oos.write(this.timestamp, 0);
    }
}
