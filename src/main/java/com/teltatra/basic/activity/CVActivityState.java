package com.teltatra.basic.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.teltatra.basic.BasicManager;
import com.teltatra.basicinfo.google.GooglePlayInfoManager;
import com.teltatra.basicinfo.guid.GuidManager;
import com.teltatra.basicinfo.qua.QUAInfo;
import com.teltatra.core.base.AppInfoHolder;
import com.teltatra.core.state.SimpleActivityLifecycleCallbacks;
import com.teltatra.remoteconfig.RemoteConfig;

/**
 * When the app first comes to the foreground it provides the app info and starts the basic
 * requests and the remote config fetch; each later return to the foreground checks for a new day.
 */
public class CVActivityState implements SimpleActivityLifecycleCallbacks {
    private static final CVActivityState instance = new CVActivityState();
    private int startedCount = 0;
    private boolean hasStarted = false;

    public static CVActivityState getInstance() {
        return instance;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (startedCount++ > 0) {
            return;
        }
        if (hasStarted) {
            BasicManager.getInstance().doNextDayCheck();
            return;
        }
        hasStarted = true;
        AppInfoHolder.init(CVActivityState::getAppInfo);
        BasicManager.getInstance().sendBasicRequest();
        RemoteConfig.getInstance().fetchAndActivate(false);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedCount--;
    }

    private static String getAppInfo(AppInfoHolder.AppInfoId id) {
        switch (id) {
            case APP_INFO_GUID:
                return GuidManager.getInstance().getGuidString();
            case APP_INFO_QUA:
                return QUAInfo.getQUA();
            case APP_INFO_GAID:
                return GooglePlayInfoManager.getInstance().getExistGoogleAdId();
            default:
                return System.getProperty("http.agent", "");
        }
    }
}
