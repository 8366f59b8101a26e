/*
 * Lazily created singleton holding device details (Android ID, brand, MCC, MNC), read once through
 * DeviceUtils from the application context, plus a launch time set from outside.
 * EventRecordFactory reads the launch time to stamp new records.
 */
package com.teltatra.analytics.device;

import android.content.Context;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.sys.DeviceUtils;

public class DeviceInfo {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile DeviceInfo instance;


    private String androidId = "";
    private String brand = "";
    private String mcc = "";
    private String mnc = "";
    /**
     * Stays 0 until setLaunchTime is called, and the constructor never sets it.
     */
    private long launchTime = 0L;



    /**
     * Reads all device values once. Later changes on the device are not picked up while this
     * instance lives.
     */
    private DeviceInfo() {

        Context context = ContextHolder.getAppContext();
        androidId = DeviceUtils.getAndroidId(context);
        brand = DeviceUtils.getBrand();
        mcc = DeviceUtils.getMCC(context);
        mnc = DeviceUtils.getMNC(context);

    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }

        return instance;
    }


    public synchronized String getAndroidId() {
        return androidId;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public synchronized String getBrand() {
        return brand;
    }

    public synchronized String getMcc() {
        return mcc;
    }

    public synchronized String getMnc() {
        return mnc;
    }


    public synchronized long getLaunchTime() {
        return launchTime;
    }

}
