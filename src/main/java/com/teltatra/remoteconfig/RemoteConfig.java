/*
 * Reads feature flags and parameters from a multi-process preference store and starts fetches of
 * new values. Each stored value is a string of the form "<1|0>|<params>", which parseEntry turns
 * into a ConfigEntry. getConfigEnable and getConfigParams return the caller's default when the key
 * is empty, missing or malformed. Reads go through an in-memory map guarded by lock: loadCache
 * fills it once with every stored string, and clearCache, called by ConfigChangeReceiver on a
 * change broadcast, empties it so the next read reloads. Fetching runs on a background executor
 * and only in the main process; other processes broadcast a request instead.
 */
package com.teltatra.remoteconfig;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferences;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.sys.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteConfig {

    /**
     * Guards cache, cacheLoaded and cacheValid. Creating prefs synchronizes on this instance
     * instead.
     */
    Object lock = new Object();
    volatile private CVSharedPreferences prefs;
    /**
     * True only when the last full load finished without error. cacheLoaded is set even after a
     * failed load, so no retry happens until clearCache.
     */
    boolean cacheValid = false;
    boolean cacheLoaded = false;
    private ConfigChangeReceiver changeReceiver;
    Map<String, String> cache;
    private static volatile RemoteConfig instance;

    /**
     * Creating the receiver here means the first getInstance call also registers for change
     * broadcasts.
     */
    private RemoteConfig() {
        cache = new HashMap<>();
        changeReceiver = new ConfigChangeReceiver();
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance per process.
     */
    public static RemoteConfig getInstance() {
        if (instance == null) {
            synchronized (RemoteConfig.class) {
                if (instance == null) {
                    instance = new RemoteConfig();
                }
            }
        }
        return instance;
    }

    ConfigChangeReceiver getChangeReceiver() {
        return changeReceiver;
    }

    /**
     * Built lazily under double-checked locking on a volatile field. The content-provider,
     * multi-process store lets every process of the app read the same values.
     */
    CVSharedPreferences getPrefs() {

        if (prefs == null) {

            synchronized (this) {
                if (prefs == null)
                    prefs = new CVSharedPreferences.Builder()
                            .type(CVSharedPreferences.TYPE_CONTENT_PROVIDER)
                            .mode(CVSharedPreferences.MODE_MULTI_PROCESS)
                            .autoApply(false)
                            .name("cv_remote_configs")
                            .context(ContextHolder.getAppContext())
                            .build();
            }
        }

        return prefs;
    }

    void clearCache() {
        synchronized (lock) {
            cacheLoaded = false;
            cacheValid = false;
            cache.clear();
        }
    }

    /**
     * ignoreInterval goes both to the allowance check and to the fetch itself, or into the
     * broadcast extra when another process asks.
     */
    public void fetchAndActivate(final boolean ignoreInterval) {
        CVExecutorSupplier.getInstance().getCoreTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean fetchAllowed = RemoteConfigFetcher.getInstance().isFetchAllowed(ignoreInterval);
                if (fetchAllowed) {
                    boolean isMainProcess = ThreadUtils.isMainProcess(ContextHolder.getAppContext());
                    if (isMainProcess) {
                        RemoteConfigFetcher.getInstance().fetch(ignoreInterval);
                    } else {
                        // Other processes ask the main process to fetch
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("ignore_interval", ignoreInterval);
                            intent.setPackage(ContextHolder.getPackageName());
                            intent.setAction("com.teltatra.remoteconfig.action.REQUEST_CONFIG");
                            ContextHolder.getAppContext().sendBroadcast(intent);
                        } catch (Throwable e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Keys come from the cache after a successful full load, and straight from the store
     * otherwise. Either way, four reserved keys are then removed from the list.
     */
    public List<String> getAllConfigKeys() {
        ArrayList<String> result = new ArrayList<>();
        
        loadCache();
        if (cacheLoaded && cacheValid) {
            synchronized (lock) {   
                result.addAll(this.cache.keySet());
            }
        } else {
            String[] keys = getPrefs().getAllKeys();
            if (keys != null) {
                for (String key : keys) {
                    result.add(key);
                }
            }
        }
        result.remove("cv_config_version");
        result.remove("cv_config_last_app_version");
        result.remove("cv_config_last_fetch_succ_time");
        result.remove("cv_config_last_request_time");
        return result;
    }

    /**
     * When the full load succeeded, every lookup is answered from the cache. Otherwise each key is
     * read from the store once and cached individually.
     */
    private ConfigEntry loadEntry(String configKey) {
        
        if (TextUtils.isEmpty(configKey)) {
            return null;
        }

        loadCache();
        if (cacheLoaded && cacheValid) {
            return getCachedEntry(configKey);
        }

        String value;
        synchronized (lock) {
            // Per-key fallback path, used after a failed full load. Keys are cached on first read,
            // including missing ones stored as "", which parse to null.
            if (cache.containsKey(configKey)) {
                return parseEntry(configKey, cache.get(configKey));
            }
        }

        value = getPrefs().getString(configKey, "");
        synchronized (lock) {
            cache.put(configKey, value);
        }

        return parseEntry(configKey, value);
    }
    
    // Stored values look like "<1|0>|<params>"
    private ConfigEntry parseEntry(String configKey, String value) {

        ConfigEntry entry = null;
        if (!TextUtils.isEmpty(value)) {
            int index = value.indexOf("|");
            // index > 0 requires at least one character before the bar.
            if (index > 0) {
                String rawEnable = value.substring(0, index);
                String params = "";
                // When the bar is the last character, params stays "".
                if (index < (value.length() - 1)) {
                    params = value.substring(index + 1);
                }
                if (TextUtils.equals(rawEnable, "1") || TextUtils.equals(rawEnable, "0")) {
                    entry = new ConfigEntry();
                    entry.enabled = TextUtils.equals(rawEnable, "1");
                    entry.params = params;
                    entry.key = configKey;
                }
            }
        }

        return entry;
    }

    /**
     * A missing key makes get return null, which fails the instanceof check, so the method returns
     * null and callers use their default.
     */
    private ConfigEntry getCachedEntry(String configKey) {

        if (cacheLoaded && cacheValid) {
            Object newValue = null;
            synchronized (lock) {
                newValue = cache.get(configKey);
                if (newValue instanceof String) {
                    return parseEntry(configKey, (String) newValue);
                }
            }
        }

        return null;
    }

    /**
     * Double-checked on cacheLoaded, so only the first caller after a clearCache reads the whole
     * store. Non-string values are skipped.
     */
    private void loadCache() {
        
        if (!cacheLoaded) {
            synchronized (lock) {                
                if (!cacheLoaded) {

                    try {
                        Map<String, ?> all = getPrefs().getAll();
                        if (all != null) {
                            for (Map.Entry<String, ?> entry : all.entrySet()) {
                                if (entry == null) {
                                    continue;
                                }
                                String key = entry.getKey();
                                Object value = entry.getValue();
                                if (value instanceof String) {
                                    cache.put(key, (String) value);
                                }
                            }
                        }
                        cacheValid = true;
                    } catch (Throwable err) {
                        LogUtils.printStackTrace(err);
                        cacheValid = false;
                    }

                    // Set even after an exception, so later reads take loadEntry's per-key path
                    // instead of retrying the full load.
                    cacheLoaded = true;

                }
            }
        }
    }

    /**
     * For example, a stored "0|x" returns false whatever the default, while a missing or malformed
     * value returns defaultValue.
     */
    public boolean getConfigEnable(@NonNull String key, boolean defaultValue) {

        ConfigEntry entry = loadEntry(key);

        if (entry != null) {
            return entry.enabled;
        }

        return defaultValue;
    }

    /**
     * A stored "1|" returns "" rather than defaultValue, because the entry parses successfully
     * with empty params.
     */
    public String getConfigParams(@NonNull String key, String defaultValue) {

        ConfigEntry entry = loadEntry(key);
        if (entry != null) {
            return entry.params;
        }

        return defaultValue;
    }

    /**
     * The receiver holds listeners weakly, so the caller must keep its own reference for callbacks
     * to continue.
     */
    public void registerOnRemoteConfigChangeListener(OnRemoteConfigChangeListener listener) {
        changeReceiver.addListener(listener);
    }

    public void unregisterOnRemoteConfigChangeListener(OnRemoteConfigChangeListener listener) {
        changeReceiver.removeListener(listener);
    }

}
