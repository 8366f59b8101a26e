/*
 * Holds the tunable counts and delays for the three event queues, plus the block list, sample
 * rates and real-time event names, in one lazily created singleton. update parses a server
 * parameter map into these fields, sets delays that are too short to zero, then restarts the sinks
 * whose delays differ from their defaults so the new timers take effect. Dispatcher fills the name
 * lists from ClientStrategy, and addEvent consults isBlockedEvent, shouldSample and
 * isRealTimeEvent. Delays are in seconds; EventBuffer multiplies them by 1000.
 */
package com.teltatra.analytics.dispatch;

import com.teltatra.analytics.core.StatsCore;
import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.util.ParamUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 事件队列相关配置
 */
public class UploadConfig {

    // 单例实例变量
    private static volatile UploadConfig instance;

    /**
     * Defaults: the normal queue saves after 12 buffered events or every 60 s, uploads once 20
     * records are stored, and has no periodic upload (0).
     */
    private int normalDbCount = 12;
    private int normalDbDelay = 60;
    private int normalUploadCount = 20;
    private int normalUploadDelay = 0;
    /**
     * Seconds between uploads triggered by core events; 0 removes the limit.
     */
    private int coreUploadInterval = 60;
    /**
     * When true, a flush with includeDatabase set also runs the normal queue's save-and-upload
     * path.
     */
    private boolean uploadOnFlush = true;

    private int realTimeUploadCount = 12;
    private int realTimeUploadDelay = 60;

    private int largeFlowUploadCount = 20;
    private int largeFlowUploadDelay = 30;

    private int normalThreadPoolSize = 2;
    private int realTimeThreadPoolSize = 2;
    private int largeFlowThreadPoolSize = 2;

    private Set<String> blockedEvents = null; // 黑名单
    private Map<String, Float> sampleRates = null; // 采样率
    private Set<String> realTimeEvents = null; // 实时事件名单

    private boolean straOnOff = false;//stra开关,默认关闭
    private int straDayMaxCount = 1;//默认每天上传一条stra数据

    public static UploadConfig getInstance() {
        if (instance == null) {
            synchronized (UploadConfig.class) {
                if (instance == null)
                    instance = new UploadConfig();
            }
        }
        return instance;
    }

    public synchronized int getLargeFlowUploadDelay() {
        return largeFlowUploadDelay;
    }

    /**
     * 更新配置参数
     *
     * @param data 参数数据
     */
    public synchronized void update(Map<String, String> data) {
        if (data == null) {
            return;
        }

        // Each key is parsed with the current value passed as fallback and the minimum and maximum
        // given beside it, for example 1 to 100 for counts.
        try {
            // 上传事件相关
            normalDbCount = ParamUtils.parseInt(data.get("norNumDB"), normalDbCount, 1, 100);
            normalUploadCount = ParamUtils.parseInt(data.get("norNumUpload"), normalUploadCount, 1, 100);
            normalDbDelay = ParamUtils.parseInt(data.get("norDelayDB"), normalDbDelay, 0, 600);
            normalUploadDelay = ParamUtils.parseInt(data.get("norDelayUpload"), normalUploadDelay, 0, 600 * 2);

            // Save delays under 30 s become 0, which makes EventBuffer cancel its periodic save;
            // norDelayDB = 20, for example, turns the timed save off instead of running it every
            // 20 s.
            if (normalDbDelay < 30) {
                normalDbDelay = 0;
            }

            // Upload delays under 10 s likewise become 0, meaning no periodic upload.
            if (normalUploadDelay < 10) {
                normalUploadDelay = 0;
            }

            coreUploadInterval = ParamUtils.parseInt(data.get("norCoreUploadInterval"), coreUploadInterval, 0, 600);

            realTimeUploadCount = ParamUtils.parseInt(data.get("realTimeNumUpload"), realTimeUploadCount, 1, 100);
            realTimeUploadDelay = ParamUtils.parseInt(data.get("realTimeDelayUpload"), realTimeUploadDelay, 0, 600 * 2);

            if (realTimeUploadDelay < 10) {
                realTimeUploadDelay = 0;
            }
            uploadOnFlush = ParamUtils.parseBoolean(data.get("uploadOnFlush"), uploadOnFlush);

            largeFlowUploadCount = ParamUtils.parseInt(data.get("largeFlowNumUpload"), largeFlowUploadCount, 1, 100);
            largeFlowUploadDelay = ParamUtils.parseInt(data.get("largeFlowDelayUpload"), largeFlowUploadDelay, 0, 600 * 2);

            if (largeFlowUploadDelay < 10) {
                largeFlowUploadDelay = 0;
            }

            normalThreadPoolSize = ParamUtils.parseInt(data.get("norThreadPoolSize"), normalThreadPoolSize, 1, 4);
            realTimeThreadPoolSize = ParamUtils.parseInt(data.get("realTimeThreadPoolSize"), realTimeThreadPoolSize, 1, 4);
            largeFlowThreadPoolSize = ParamUtils.parseInt(data.get("largeFlowThreadPoolSize"), largeFlowThreadPoolSize, 1, 4);


            straOnOff = ParamUtils.parseBoolean(data.get("straOnOff"), straOnOff);
            straDayMaxCount = ParamUtils.parseInt(data.get("straDayMaxCount"), straDayMaxCount, 1, Integer.MAX_VALUE);

            // A sink is restarted only when its delay differs from the field default, so a delay
            // equal to the default leaves that sink's current timers unchanged. start rereads
            // delays through the synchronized getters, which works here because this thread
            // already holds the monitor.
            if (realTimeUploadDelay != 60) {
                Dispatcher.getInstance(StatsCore.getInstance().getContext()).
                        getRealTimeSink().start();
            }
            if (largeFlowUploadDelay != 30) {
                Dispatcher.getInstance(StatsCore.getInstance().getContext()).
                        getLargeFlowSink().start();
            }
            if (normalDbDelay != 60 || normalUploadDelay != 0) {
                Dispatcher.getInstance(StatsCore.getInstance().getContext()).
                        getNormalSink().start();

            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * 设置实时事件名单
     *
     * @param events 事件名列表
     */
    public void setRealTimeEvents(Set<String> events) {
        // Stores the given set itself rather than a copy, so later changes the caller makes to it
        // are seen by isRealTimeEvent.
        realTimeEvents = events;
    }


    /**
     * 判断一个事件是否为实时事件
     *
     * @param eventName 事件名
     * @return true如果是实时事件
     */
    public synchronized boolean isRealTimeEvent(String eventName) {
        return realTimeEvents != null && realTimeEvents.size() > 0 &&
                realTimeEvents.contains(eventName);
    }

    public synchronized int getLargeFlowUploadCount() {
        return largeFlowUploadCount;
    }

    /**
     * 设置黑名单
     *
     * @param events 事件名列表
     */
    public synchronized void setBlockedEvents(Set<String> events) {
        // Replaces the previous block list outright with the given set.
        blockedEvents = events;
    }

    /**
     * 判断一个事件是否被禁止发送
     *
     * @param eventName 事件名
     * @return true如果被禁止发送
     */
    public synchronized boolean isBlockedEvent(String eventName) {
        return blockedEvents != null && blockedEvents.size() > 0 &&
                blockedEvents.contains(eventName);
    }

    public synchronized int getLargeFlowThreadPoolSize() {
        return largeFlowThreadPoolSize;
    }

    /**
     * 设置采样率
     *
     * @param rates 采样率列表
     */
    public synchronized void setSampleRates(Set<String> rates) {
        // Entries have the form name,numerator,denominator, and the rate numerator/denominator is
        // stored under the lowercased name; "Login,1,4" stores login → 0.25. Entries without
        // exactly three parts, or with numbers that fail to parse, are skipped. Earlier rates are
        // kept, so successive calls merge rather than replace.
        if (sampleRates == null) {
            sampleRates = new HashMap<>();
        }

        for (String r : rates) {
            String[] parts = r.split(",");
            if (parts.length == 3) {
                try {
                    float p = Float.valueOf(parts[1]) / Float.valueOf(parts[2]);
                    sampleRates.put(parts[0].toLowerCase(), p);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * 判断一个事件是否被采样到
     *
     * @param eventName 事件名
     * @return true表示采样到发送，false表示未采样到不发送
     */
    public synchronized boolean shouldSample(String eventName) {
        // Events with no rate always pass; rates are stored lowercased.
        if (sampleRates == null || sampleRates.get(eventName.toLowerCase()) == null) {
            return true;
        }
        // Example: a rate of 0.25 gives perc 250, and rand is uniform in 1..1000, so the event
        // passes with probability 250/1000. A rate of 1 or more always passes; a rate of 0 never
        // does.
        int perc = (int) (sampleRates.get(eventName.toLowerCase()) * 1000);
        int rand = new Random().nextInt(1000) + 1;
        return rand <= perc;
    }


    public synchronized int getCoreUploadInterval() {
        return coreUploadInterval;
    }

    public synchronized int getNormalDbDelay() {
        return normalDbDelay;
    }

    public synchronized int getNormalUploadDelay() {
        return normalUploadDelay;
    }

    public synchronized int getNormalDbCount() {
        return normalDbCount;
    }

    public synchronized int getNormalUploadCount() {
        return normalUploadCount;
    }

    public synchronized int getNormalThreadPoolSize() {
        return normalThreadPoolSize;
    }

    public synchronized int getRealTimeUploadDelay() {
        return realTimeUploadDelay;
    }

    public synchronized int getRealTimeUploadCount() {
        return realTimeUploadCount;
    }

    public synchronized int getRealTimeThreadPoolSize() {
        return realTimeThreadPoolSize;
    }

    public int getStraDayMaxCount() {
        return straDayMaxCount;
    }

    public boolean isStraEnabled() {
        return straOnOff;
    }

    public synchronized boolean isUploadOnFlush() {
        return uploadOnFlush;
    }

}
