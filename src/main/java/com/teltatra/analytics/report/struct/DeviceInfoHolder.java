/*
 * Tars wrapper that carries exactly one DeviceInfo at tag 0, which is required on read. The static
 * defaultDeviceInfo is passed to the reader as the sample object for that struct tag.
 */
package com.teltatra.analytics.report.struct;

import com.teltatra.tup.tars.TarsInputStream;
import com.teltatra.tup.tars.TarsOutputStream;
import com.teltatra.tup.tars.TarsStruct;

public final class DeviceInfoHolder extends TarsStruct {

    public DeviceInfo deviceInfo = null;

    @Override
    public void readFrom(TarsInputStream ois) {
        this.deviceInfo = (DeviceInfo) ois.read(DeviceInfoHolder.defaultDeviceInfo, 0, true);
    }

    @Override
    public void writeTo(TarsOutputStream oos) {

        oos.write(this.deviceInfo, 0);
    }

    static DeviceInfo defaultDeviceInfo = new DeviceInfo();
}
