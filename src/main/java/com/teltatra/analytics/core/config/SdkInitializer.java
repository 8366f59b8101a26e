package com.teltatra.analytics.core.config;

import android.content.Context;

import com.teltatra.analytics.device.AppVersion;
import com.teltatra.analytics.device.DeviceInfo;

/**
 * Reads the device fields and records the app version for the analytics module.
 */
public class SdkInitializer {
    public static void initialize(Context context) {
        DeviceInfo.getInstance();
        AppVersion.hasVersionChanged(context);
    }
}
