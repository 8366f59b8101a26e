/*
 * Tars struct that describes the reporting device as seven string slots at tags 0 to 6, all
 * optional when read. DbUploadTask and LargeFlowUploadTask fill it and embed it in each
 * ReportBatch they send.
 */
package com.teltatra.analytics.report.struct;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class DeviceInfo extends TarsStruct {

    public String deviceId = "";

    public String model = "";

    public String osVersion = "";

    public String channel = "";

    public String appVersion = "";

    public String packageName = "";

    public String gaid = "";

    @Override
    public void readFrom(TarsInputStream ois) {
        // Every tag is optional, so a batch whose device block lacks any slot still decodes.
        this.deviceId = ois.readString(0, false);

        this.model = ois.readString(1, false);

        this.osVersion = ois.readString(2, false);

        this.channel = ois.readString(3, false);

        this.appVersion = ois.readString(4, false);

        this.packageName = ois.readString(5, false);

        this.gaid = ois.readString(6, false);
    }

    @Override
    public void writeTo(TarsOutputStream oos) {

        // Tag 0 is written unconditionally, while tags 1 to 6 are written only when non-null, so a
        // null slot other than deviceId is simply absent on the wire.
        oos.write(this.deviceId, 0);
        if (null != this.model) {

            oos.write(this.model, 1);
        }
        if (null != this.osVersion) {

            oos.write(this.osVersion, 2);
        }
        if (null != this.channel) {

            oos.write(this.channel, 3);
        }
        if (null != this.appVersion) {

            oos.write(this.appVersion, 4);
        }
        if (null != this.packageName) {

            oos.write(this.packageName, 5);
        }
        if (null != this.gaid) {

            oos.write(this.gaid, 6);
        }
    }
}
