/*
 * Forwards every call event to a set of registered listeners, running the inherited handler first
 * and then each listener in turn. The copy-on-write set lets listeners be added or removed from
 * other threads while events are dispatched: each loop walks a snapshot, and a listener registered
 * twice is held once.
 */
package com.teltatra.tup.call;

import com.teltatra.tup.TUPCall;
import com.teltatra.tup.TUPEventListener;

import java.util.concurrent.CopyOnWriteArraySet;

public class MultiEventListener extends TUPEventListener {
    private CopyOnWriteArraySet<TUPEventListener> listeners =
            new CopyOnWriteArraySet<TUPEventListener>();

    public void addListener(TUPEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TUPEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void callFailed(TUPCall call, int code, Throwable throwable) {
        super.callFailed(call, code, throwable);
        for (TUPEventListener listener : listeners) {
            listener.callFailed(call, code, throwable);
        }
    }

    @Override
    public void callStart(TUPCall call) {
        super.callStart(call);
        for (TUPEventListener listener : listeners) {
            listener.callStart(call);
        }
    }

    @Override
    public void callSucceeded(TUPCall call) {
        super.callSucceeded(call);
        for (TUPEventListener listener : listeners) {
            listener.callSucceeded(call);
        }
    }
}
