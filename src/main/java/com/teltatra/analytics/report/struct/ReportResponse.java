/*
 * Tars reply to an upload with one required int result code at tag 0. The upload tasks register a
 * fresh instance under the name "resp" as the expected response struct.
 */
package com.teltatra.analytics.report.struct;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class ReportResponse extends TarsStruct {

    public int resultCode = 0;

    @Override
    public void readFrom(TarsInputStream ois) {
        this.resultCode = ois.read(this.resultCode, 0, true);
    }

    @Override
    public void writeTo(TarsOutputStream oos) {

        oos.write(this.resultCode, 0);
    }
}
