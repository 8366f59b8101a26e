/*
 * Routes each tracked event to one of three EventSink queues, and drives their enabled state and
 * flushing from remote configuration. Until RemoteConfigManager reports the config ready, addEvent
 * parks events in pendingEvents. onConfigReady then prunes old stored records, applies blocked and
 * sampled names through the shared UploadConfig singleton and replays the parked events through
 * addEvent. After that, addEvent filters by enabled state, block list and sampling, builds an
 * EventRecord and picks the sink from its flags or the configured real-time names. The enabled
 * flag and the three sinks are switched together under this object's monitor.
 */
package com.teltatra.analytics.dispatch;

import android.content.Context;

import com.teltatra.analytics.core.config.ClientStrategy;
import com.teltatra.analytics.core.config.RemoteConfigManager;
import com.teltatra.analytics.core.config.SdkInitializer;
import com.teltatra.analytics.core.StatsModule;
import com.teltatra.analytics.device.DeviceInfo;
import com.teltatra.analytics.upload.DbUploadManager;
import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.util.ParamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 事件分发者
 * 将事件分别写入“Normal”，“Real-time”和“Large-flow”三种不同的队列
 * 同时负责控制三个队列的上传
 */
public class Dispatcher extends StatsModule {
    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads see a
     * fully built instance.
     */
    private static volatile Dispatcher instance;

    /**
     * The three sinks are built once in the constructor and never reassigned, so the getters
     * always return these same objects.
     */
    private EventSink normalSink = null;
    private EventSink realTimeSink = null;
    private EventSink largeFlowSink = null;

    /**
     * Events received before the remote config is ready, in arrival order. This synchronized
     * list's own monitor also guards the second ready check in addEvent and the drain in
     * flushPendingEvents.
     */
    private List<PendingEvent> pendingEvents = null;

    /**
     * In this class it is read and written only through the synchronized isEnabled and setEnabled.
     */
    protected boolean enabled = false;

    protected Dispatcher(Context context) {
        super(context);
        // Forces creation of the shared UploadConfig singleton; the returned instance is not kept.
        UploadConfig.getInstance();
        if (pendingEvents == null) {
            pendingEvents = Collections.synchronizedList(new ArrayList<PendingEvent>(5));
        }
        normalSink = new EventBuffer(context);
        realTimeSink = new RealtimeQueue(context);
        largeFlowSink = new LargeFlowQueue(context);
    }

    public static Dispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (Dispatcher.class) {
                if (instance == null)
                    instance = new Dispatcher(context);
            }
        }
        return instance;
    }

    /**
     * Replays parked events through addEvent in arrival order, then clears the list; an empty list
     * returns at once. Holding the list's monitor makes any addEvent that is about to park an
     * event wait until the replay and clear finish.
     */
    private synchronized void flushPendingEvents() {
        if (pendingEvents != null) {
            synchronized (pendingEvents) {
                if (pendingEvents == null || pendingEvents.size() <= 0) {
                    return;
                }
                for (PendingEvent event : pendingEvents) {
                    addEvent(event.eventName, event.properties, event.priority);
                }
                pendingEvents.clear();
            }
        }
    }

    @Override
    public void onStart() {
        SdkInitializer.initialize(context);
    }

    /**
     * Toggles the sinks only when the strategy's enabled flag differs from the current one. Block
     * list and real-time names are replaced, and sample rates merged, only when the new set is
     * non-empty, so a null or empty set leaves the previous values in force.
     */
    @Override
    public void onDataReady(ClientStrategy config) {
        super.onDataReady(config);
        if (config != null) {
            boolean reportEnabled = config.isEnabled();
            if (isEnabled() != reportEnabled) {
                setEnabled(reportEnabled);
            }
            Set<String> blackList = config.getBlockedEvents();
            if (blackList != null && blackList.size() > 0)
                UploadConfig.getInstance().setBlockedEvents(blackList);

            Set<String> sampleRates = config.getSampleRates();
            if (sampleRates != null && sampleRates.size() > 0)
                UploadConfig.getInstance().setSampleRates(sampleRates);

            Set<String> realTimeEvents = config.getRealTimeEvents();
            if (realTimeEvents != null && realTimeEvents.size() > 0)
                UploadConfig.getInstance().setRealTimeEvents(realTimeEvents);
        }
    }

    /**
     * Non-empty parameter maps go to UploadConfig.update, which may restart the sinks' timers.
     */
    @Override
    public void onParams(Map<String, String> params) {
        super.onParams(params);
        if (params != null && params.size() > 0 && UploadConfig.getInstance() != null) {
            UploadConfig.getInstance().update(params);
        }
    }

    /**
     * Returns early when the state is unchanged, so sinks only see real transitions. Each sink is
     * switched before the field is set, and isEnabled shares this monitor, so it cannot read the
     * flag mid-change.
     */
    public synchronized void setEnabled(boolean newEnabled) {
        if (newEnabled == isEnabled()) {
            return;
        }
        EventSink sink = getNormalSink();
        if (sink != null) {
            sink.setEnabled(newEnabled);
        }

        sink = getRealTimeSink();
        if (sink != null) {
            sink.setEnabled(newEnabled);
        }
        sink = getLargeFlowSink();
        if (sink != null) {
            sink.setEnabled(newEnabled);
        }
        this.enabled = newEnabled;
    }

    /**
     * Flushes the real-time sink first, then normal, then large-flow, passing both flags unchanged
     * to each.
     */
    public void flush(boolean immediate, boolean includeDatabase) {
        EventSink sink = getRealTimeSink();
        if (sink != null) {
            sink.flush(immediate, includeDatabase);
        }

        sink = getNormalSink();
        if (sink != null) {
            sink.flush(immediate, includeDatabase);
        }

        sink = getLargeFlowSink();
        if (sink != null) {
            sink.flush(immediate, includeDatabase);
        }
    }

    /**
     * Returns true when the event is parked or accepted by a sink. Returns false when sanitizing
     * rejects the name, uploading is not allowed, the name is blocked or not sampled, no record is
     * built, or the chosen sink refuses it.
     */
    public boolean addEvent(String eventName, Map<String, String> properties, int priority) {
        EventSink sink = null;
        eventName = ParamUtils.sanitizeEventName(eventName);
        if (eventName == null)
            return false;
        properties = ParamUtils.truncateMap(properties);

        // The ready check is repeated under the list's monitor, so the decision to park is made
        // while the drain in flushPendingEvents cannot run.
        if (!RemoteConfigManager.getInstance(context).isConfigReady()) {
            if (pendingEvents != null) {
                synchronized (pendingEvents) {
                    if (!RemoteConfigManager.getInstance(context).isConfigReady()) {
                        pendingEvents.add(new PendingEvent(eventName, properties, priority));
                        return true;
                    }
                }
            }
        }

        // isUploadAllowed requires both the enabled flag and a ready config.
        if (!isUploadAllowed())
            return false;

        // 检查事件名是否在黑名单中
        if (UploadConfig.getInstance().isBlockedEvent(eventName))
            return false;

        // 对事件名进行采样
        if (!UploadConfig.getInstance().shouldSample(eventName))
            return false;

        EventRecord e = EventRecordFactory.createRecord(eventName, properties, priority);
        if (e == null)
            return false;

        // The 0x40 flag (large flow) takes precedence over the 0x20 flag and a configured
        // real-time name, which go to the RealtimeQueue.
        if ((e.getFlags() & 0x40) != 0) {
            sink = getLargeFlowSink();
        } else if ((e.getFlags() & 0x20) != 0 || UploadConfig.getInstance().isRealTimeEvent(eventName)) {
            sink = getRealTimeSink();
        } else {
            sink = getNormalSink();
        }

        if (sink != null) {
            return sink.addEvent(e);
        }

        return false;
    }

    /**
     * Before any config is cached the sinks are switched on. Afterwards the cached strategy
     * decides, and setEnabled does nothing when the value already matches.
     */
    @Override
    public void onCoreStarted() {
        super.onCoreStarted();
        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance(context);
        if (remoteConfigManager != null) {
            ClientStrategy config = remoteConfigManager.getConfig();
            boolean enabled = true; //在config没拉取到之前，默认打开
            if (config != null) {
                enabled = config.isEnabled(); //当config已拉取到后，则打开开关由config决定
            }
            setEnabled(enabled);
        }
    }

    /**
     * Order matters: old records are pruned and the block list and sample rates are applied before
     * parked events are replayed, so replayed events are filtered by the fetched lists.
     */
    @Override
    public void onConfigReady() {
        super.onConfigReady();
        updateStorageSize();
        loadRemoteConfig();
        flushPendingEvents();
    }

    /**
     * Deletes stored records older than the time ParamUtils.futureTime derives from the device
     * launch time. It returns quietly when DeviceInfo is missing and swallows any error, so
     * onConfigReady still goes on to load the config and replay events.
     */
    public void updateStorageSize() {
        try {
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            if (deviceInfo == null) {
                return;
            }
            long launchTime = deviceInfo.getLaunchTime();
            long time = ParamUtils.futureTime(launchTime);//计算归一化时间
            EventStore.deleteOlderThan(context, time);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Asks the database upload manager to upload stored records at once, without going through any
     * sink.
     */
    public void uploadNow() {
        DbUploadManager.getInstance(context).triggerUpload();
    }

    public EventSink getNormalSink() {
        return normalSink;
    }

    public EventSink getLargeFlowSink() {
        return largeFlowSink;
    }

    public EventSink getRealTimeSink() {
        return realTimeSink;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * True only when enabled and the config is ready; when disabled, the ternary yields
     * isEnabled's false.
     */
    public boolean isUploadAllowed() {
        //由不上传状态变为上传状态:需要等到ConfigReady为true时，才发送数据
        return isEnabled() ? (RemoteConfigManager.getInstance(context).isConfigReady()) : isEnabled();
    }

    /**
     * Unlike onDataReady, this does not touch the enabled flag or the real-time names. After
     * applying non-empty block and sample sets it uploads stored records immediately if enabled.
     * Errors are logged, not thrown.
     */
    public void loadRemoteConfig() {
        try {
            ClientStrategy config = RemoteConfigManager.getInstance(context).getConfig();
            if (config == null) {
                return;
            }
            if (config != null && UploadConfig.getInstance() != null) {
                Set<String> blockedEvents = config.getBlockedEvents();
                if (blockedEvents != null && blockedEvents.size() > 0)
                    UploadConfig.getInstance().setBlockedEvents(blockedEvents);

                Set<String> sampleRates = config.getSampleRates();
                if (sampleRates != null && sampleRates.size() > 0)
                    UploadConfig.getInstance().setSampleRates(sampleRates);
            }
            if (isEnabled() && config != null) {
                uploadNow();
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable);
        }
    }

}
