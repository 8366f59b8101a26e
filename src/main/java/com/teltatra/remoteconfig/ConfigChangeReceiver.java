/*
 * Spreads config changes across processes with a package-scoped broadcast. broadcastKeys sends the
 * changed keys, and the receiver registered in each process gets them in onReceive on a background
 * thread. onKeysChanged then clears RemoteConfig's cache so later reads reload from the shared
 * store, and posts notifyListeners to the main thread. Listeners are held in a WeakHashMap guarded
 * by this object's monitor.
 */
package com.teltatra.remoteconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

class ConfigChangeReceiver extends BroadcastReceiver {
    Handler handler = null;
    /**
     * Only the keys matter, and PRESENT fills the value slot. Weak keys let a listener that
     * nothing else references drop out without unregistering.
     */
    final WeakHashMap<OnRemoteConfigChangeListener, Object> listeners = new WeakHashMap<>();
    static final Object PRESENT = new Object();

    ConfigChangeReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.teltatra.remoteconfig.action.CONFIG_CHANGED");
            // Registers once, at construction, on the application context. If registration fails,
            // the error is logged and this process receives no change broadcasts.
            ContextHolder.getAppContext().registerReceiver(this, filter);
        } catch (Throwable err) {
            LogUtils.printStackTrace(err);
        }
    }

    void addListener(OnRemoteConfigChangeListener listener) {
        synchronized (this) {
            listeners.put(listener, PRESENT);
        }
    }

    /**
     * Runs on a background executor, and null or empty key sets send nothing. setPackage limits
     * delivery to receivers in this app's package.
     */
    void broadcastKeys(Set<String> keys) {
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                if (keys == null || keys.size() == 0) {
                    return;
                }
                try {
                    Intent intent = new Intent("com.teltatra.remoteconfig.action.CONFIG_CHANGED");
                    intent.setPackage(ContextHolder.getPackageName());
                    intent.putExtra("CONFIG_KEYS", keys.toArray(new String[0]));
                    ContextHolder.getAppContext().sendBroadcast(intent);
                } catch (Throwable e) {
                    LogUtils.printStackTrace(e);
                }
            }
        });
    }

    void onKeysChanged(String keys[]) {
        
        // The cache is cleared before the listeners are posted, so a listener that reads config
        // sees freshly loaded values.
        RemoteConfig.getInstance().clearCache();

        if (handler == null) {
            // Lazily created on the main looper, so every listener callback runs on the main
            // thread.
            handler = new Handler(Looper.getMainLooper());
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(keys);
            }
        });
    }

    void removeListener(OnRemoteConfigChangeListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    void notifyListeners(String[] keys) {
        Set<OnRemoteConfigChangeListener> set = null;
        synchronized (this) {
            if (listeners.size() == 0) {
                return;
            }
            // Callbacks run on a copy taken under the lock, so listeners may register or
            // unregister during notification without changing the set being iterated.
            set = new HashSet<OnRemoteConfigChangeListener>(listeners.keySet());
        }

        // Keys are delivered from last to first, and each key goes to every listener. For keys {a,
        // b} and listener L, the calls are L(b) and then L(a).
        for (int i = keys.length - 1; i >= 0; i--) {
            String key = keys[i];
            for (OnRemoteConfigChangeListener listener : set) {
                if (listener != null) {
                    listener.onConfigChanged(key);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {

        // The action is checked because onReceive is also reached through the filter for any
        // sender of this action.
        if (TextUtils.equals("com.teltatra.remoteconfig.action.CONFIG_CHANGED", intent.getAction())) {
            CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
                @Override
                public void run() {
                    // Null or empty key arrays are ignored, so the cache is cleared only when at
                    // least one key arrives.
                    String keys[] = intent.getStringArrayExtra("CONFIG_KEYS");
                    if (keys != null && keys.length != 0) {
                        onKeysChanged(keys);
                    }
                }
            });
        }
    }
}
