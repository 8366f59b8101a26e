package com.teltatra.analytics.core.config;

import android.content.Context;
import android.util.Base64;

import com.teltatra.analytics.core.StatsCore;
import com.teltatra.analytics.core.StatsModule;
import com.teltatra.analytics.dispatch.Scheduler;
import com.teltatra.analytics.report.struct.ConfigPayload;
import com.teltatra.analytics.report.struct.DeviceInfo;
import com.teltatra.analytics.report.struct.DeviceInfoHolder;
import com.teltatra.analytics.storage.MetaPrefs;
import com.teltatra.analytics.util.Logger;
import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsUtils;

/**
 * Fetches the client strategy (AnalyticReport/getClientStrategy) when StatsCore starts and keeps
 * the last one received. Then, fetched or not, the config is ready and every module gets it
 * through onDataReady and onParams, and onConfigReady releases the events held until then.
 */
public class RemoteConfigManager extends StatsModule {
    private static volatile RemoteConfigManager instance;

    private volatile boolean configReady = false;
    private volatile ClientStrategy config;

    private RemoteConfigManager(Context context) {
        super(context);
        try {
            String saved = MetaPrefs.getInstance(context).getString("STRATEGY_DENGTA", null);
            if (saved != null) {
                config = new ClientStrategy(TarsUtils.parseRawData(ConfigPayload.class,
                        Base64.decode(saved, Base64.NO_WRAP)));
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    public static RemoteConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {
                if (instance == null) {
                    instance = new RemoteConfigManager(context);
                }
            }
        }
        return instance;
    }

    public boolean isConfigReady() {
        return configReady;
    }

    public ClientStrategy getConfig() {
        return config;
    }

    @Override
    public void onCoreStarted() {
        super.onCoreStarted();
        Scheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    private void fetch() {
        try {
            com.teltatra.analytics.device.DeviceInfo device = com.teltatra.analytics.device.DeviceInfo.getInstance();
            DeviceInfoHolder holder = new DeviceInfoHolder();
            holder.deviceInfo = new DeviceInfo();
            holder.deviceInfo.osVersion = device.getMcc();
            holder.deviceInfo.channel = device.getMnc();
            holder.deviceInfo.appVersion = device.getAndroidId();
            holder.deviceInfo.packageName = device.getBrand();
            TUPRequest request = new TUPRequest("AnalyticReport", "getClientStrategy");
            request.reqStruct(holder);
            request.rspStruct("resp", new ConfigPayload());
            TUPCall call = TUPClientProxy.getInstance().newCall(request);
            Object rsp = call == null ? null : call.execute();
            if (rsp instanceof ConfigPayload) {
                config = new ClientStrategy((ConfigPayload) rsp);
                MetaPrefs.getInstance(context).edit().put("STRATEGY_DENGTA",
                        Base64.encodeToString(TarsUtils.jce2Bytes((ConfigPayload) rsp), Base64.NO_WRAP)).scheduleCommit();
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
        configReady = true;
        ClientStrategy current = config;
        for (StatsModule module : StatsCore.getInstance().getModules()) {
            module.onDataReady(current);
            module.onParams(current == null ? null : current.getParams());
            module.onConfigReady();
        }
    }
}
