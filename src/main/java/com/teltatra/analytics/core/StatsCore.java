/*
 * A lazily created singleton that holds the app context and a module list made of Dispatcher and
 * RemoteConfigManager, and hands events to Dispatcher. start has to run before events are
 * accepted, since onUserAction returns false until then. Its body runs once per instance: it sets
 * up UploadScheduler with the canUpload choice and notifies each module. When upload is allowed,
 * it also posts a task on Scheduler that reports the stored event counts as a RECORD_DB_COUNT
 * event.
 */
package com.teltatra.analytics.core;

import android.content.Context;

import com.teltatra.analytics.core.config.RemoteConfigManager;
import com.teltatra.analytics.dispatch.Dispatcher;
import com.teltatra.analytics.dispatch.EventStore;
import com.teltatra.analytics.dispatch.Scheduler;
import com.teltatra.analytics.dispatch.UploadConfig;
import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.upload.UploadScheduler;
import com.teltatra.core.base.ContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsCore {
    private static volatile StatsCore instance = null;

    /**
     * Volatile because onUserAction reads it without the lock that start holds while writing it.
     */
    private volatile boolean initialized = false;
    private boolean uploadStarted = false;
    private List<StatsModule> modules;
    private final Context context;

    private StatsCore() {
        if (ContextHolder.getAppContext() == null) {
            throw new RuntimeException("ContextHolder must init!");
        }

        context = ContextHolder.getAppContext();
        modules = new ArrayList<>();

        Dispatcher dispatcher = Dispatcher.getInstance(context);
        RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance(context);
        modules.add(dispatcher);
        modules.add(remoteConfig);
    }

    public static StatsCore getInstance() {
        if (instance == null) {
            synchronized (StatsCore.class) {
                if (instance == null) {
                    instance = new StatsCore();
                }
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Synchronized together with the initialized check, so only the first call's canUpload takes
     * effect and later calls with a different value are ignored.
     */
    public synchronized void start(boolean canUpload) {
        if (initialized) {
            return;
        }

        // Set before setup and module notification, so an event sent from those callbacks is
        // already accepted.
        initialized = true;
        UploadScheduler.getInstance(context).setup(canUpload);

        for (StatsModule module : modules) {
            // Every module hears of the start through onCoreStarted; onStart is not called.
            module.onCoreStarted();
        }

        if (!uploadStarted && canUpload) {
            uploadStarted = true;
            Scheduler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Both database counts are read on the Scheduler thread, not on the thread
                    // that called start, and are sent as decimal strings.
                    int needUploadCount = EventStore.countEvents(context);
                    int totalCount = EventStore.countAll(context);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("record_count", "" + needUploadCount);
                    params.put("req_count", "" + totalCount);

                    StatsCore.this.onUserAction("RECORD_DB_COUNT", params, 2);
                }
            });
        }
    }

    /**
     * Both booleans pass unchanged to Dispatcher.flush.
     */
    public void updateForeground(boolean isForeground, boolean quit) {
        Dispatcher.getInstance(context).flush(isForeground, quit);
    }

    public boolean isPreventEvent(String event) {
        return UploadConfig.getInstance().isBlockedEvent(event);
    }

    public boolean onUserAction(String event, Map<String, String> params, int flags) {
        // Events that arrive before start are dropped and reported as false.
        if (!initialized) {
            return false;
        }

        if (Logger.isLogEnabled()) {
            Logger.logInfo("onUserAction eventName : " + event + " , params : " + params.toString());
        }

        return Dispatcher.getInstance(context).addEvent(event, params, flags);
    }

    public List<StatsModule> getModules() {
        // Returns the live list itself, so changes made by callers change the modules held here.
        return modules;
    }

    public synchronized boolean isStarted() {
        return initialized;
    }

    public boolean isUploadProcess() {
        return UploadScheduler.getInstance(context).isUploadProcess();
    }

}
