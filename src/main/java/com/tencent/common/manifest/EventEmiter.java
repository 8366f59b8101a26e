/*
 * Keeps a map from event name to a list of receivers; register adds to a list and emit calls every
 * receiver in it. Calls run synchronously in registration order. The lists are
 * CopyOnWriteArrayList, so registering during an emit does not disturb the running loop, and the
 * new receiver is first called on the next emit.
 */
package com.tencent.common.manifest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus: emit hands a message, on the emitting thread, to every receiver
 * registered for its event name.
 */
public class EventEmiter {
    public interface EventReceiver {
        void onReceiveEvent(EventMessage message);
    }

    private static final EventEmiter sDefault = new EventEmiter();
    private static volatile String sProcessName;
    private static volatile String sPackageName;

    private final Map<String, List<EventReceiver>> mReceivers = new ConcurrentHashMap<>();

    public static EventEmiter getDefault() {
        return sDefault;
    }

    /**
     * Records which process of which package this bus runs in.
     */
    public static void setProcessInfo(String processName, String packageName) {
        sProcessName = processName;
        sPackageName = packageName;
    }

    public void register(String eventName, EventReceiver receiver) {
        List<EventReceiver> receivers = mReceivers.get(eventName);
        if (receivers == null) {
            // putIfAbsent followed by get makes two threads registering the same new name at once
            // share one list, so neither loses its receiver.
            mReceivers.putIfAbsent(eventName, new CopyOnWriteArrayList<EventReceiver>());
            receivers = mReceivers.get(eventName);
        }
        // Duplicates are not checked, so a receiver registered twice is called twice.
        receivers.add(receiver);
    }

    public void emit(EventMessage message) {
        // A null message or a name with no receivers does nothing. A receiver that throws stops
        // the rest and passes the exception to the emitting caller.
        List<EventReceiver> receivers = message == null ? null : mReceivers.get(message.eventName);
        if (receivers != null) {
            for (EventReceiver receiver : receivers) {
                receiver.onReceiveEvent(message);
            }
        }
    }
}
