/*
 * Fetches remote config from the AppStatusServer service and stores it in the remote config
 * preferences, with one request in flight at a time. fetch applies the rate limits in
 * checkFetchAllowed, records the request time, builds the request in buildRequest and enqueues it
 * on the TUP client. The reply comes back through onResponse or onFailure, and both clear the
 * requesting flag. A reply whose version differs from the one sent replaces all stored keys in
 * saveConfig and broadcasts the changed keys, while an equal version only refreshes the success
 * time. The cv_config_ preference keys hold the version, the app version code and the timestamps
 * that these checks read.
 */
package com.teltatra.remoteconfig;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferences;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.TUPClientProxy;
import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.TUPResponseCallback;
import com.teltatra.tup.tars.TarsStruct;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class RemoteConfigFetcher implements TUPResponseCallback {
    /**
     * Automatic fetches wait at least this long after the last successful fetch.
     */
    static final long DEFAULT_FETCH_INTERVAL = TimeUnit.HOURS.toMillis(6);
    /**
     * Automatic fetches also wait this long after the last request was sent, whether or not that
     * request succeeded.
     */
    static final long MIN_REQUEST_INTERVAL = TimeUnit.HOURS.toMillis(3);
    /**
     * A stored config version is sent only if it was saved, or confirmed by the server, under the
     * same app version code within this window. Otherwise the server gets an empty version.
     */
    static final long VERSION_EXPIRE_INTERVAL = TimeUnit.DAYS.toMillis(7);
    /**
     * Set under lock in fetch just before enqueueing, and cleared under lock by onFailure and
     * onResponse.
     */
    volatile boolean requesting = false;
    /**
     * Monitor for every read and write of requesting.
     */
    Object lock = new Object();
    private long fetchInterval = DEFAULT_FETCH_INTERVAL;
    private static volatile RemoteConfigFetcher instance = null;

    private RemoteConfigFetcher() {

    }

    /**
     * Double-checked lazy singleton; the volatile instance field makes the fully built object
     * visible to other threads.
     */
    public static RemoteConfigFetcher getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigFetcher.class) {
                if (instance == null) {
                    instance = new RemoteConfigFetcher();
                }
            }
        }
        return instance;

    }

    /**
     * A non-positive last_fetch_succ is replaced by the stored success time. Example with an
     * unchanged app version code: a last success 3 days ago sends the stored version, but one 8
     * days ago sends none, so any non-empty reply version differs and saveConfig rebuilds every
     * key.
     */
    private TUPRequest buildRequest(long last_fetch_succ) {
        ConfigData reqInfo = new ConfigData();
        long now = System.currentTimeMillis();
        if (last_fetch_succ <= 0) {
            last_fetch_succ = RemoteConfig.getInstance().getPrefs()
                    .getLong("cv_config_last_fetch_succ_time", 0);
        }


        if (RemoteConfig.getInstance().getPrefs().getInt("cv_config_last_app_version", 0) ==
                ContextHolder.getVersionCode() &&
                now - last_fetch_succ < VERSION_EXPIRE_INTERVAL) {
            //same version in expire time
            reqInfo.extra = RemoteConfig.getInstance().getPrefs().getString("cv_config_version", "");
        }
        TUPRequest request = new TUPRequest("AppStatusServer", "getAppStatusUpdate");
        request.callback(this);
        request.reqStruct(reqInfo);
        // The version actually sent is bound to the request, so handleResponse compares the reply
        // against it rather than against prefs that may have changed in the meantime.
        request.bindObject(reqInfo.extra);
        request.rspStruct(new AppStatusResponse());
        return request;
    }

    /**
     * Manual fetches always pass. For automatic ones, a stored time that is not earlier than now
     * skips that window check, so a clock set backwards cannot block fetching. Example: a last
     * request 2h ago is refused (under 3h); a last request 4h ago with a last success 5h ago is
     * still refused (under 6h).
     */
    private boolean checkFetchAllowed(boolean isManual, long last_fetch_succ) {
        long now = System.currentTimeMillis();
        if (!isManual) {//handle auto config fetch
            long last_request =
                    RemoteConfig.getInstance().getPrefs().getLong("cv_config_last_request_time", 0);

            if (now > last_request && now - last_request < MIN_REQUEST_INTERVAL) {
                //MIN_REQUEST_INTERVAL
                return false;
            }

            // -1 comes from isFetchAllowed and means the stored time should be loaded here. fetch
            // passes the stored value, so a stored 0 gives a huge gap and the fetch is allowed.
            if (last_fetch_succ == -1) {
                last_fetch_succ = RemoteConfig.getInstance().getPrefs()
                        .getLong("cv_config_last_fetch_succ_time", 0);
            }

            if (now > last_fetch_succ && now - last_fetch_succ < fetchInterval) {
                //fetchInterval
                return false;
            }
        }
        return true;
    }

    /**
     * lastVersion stays "" when no String was bound to the request. Example: "v5" sent and "v6"
     * received leads to a full reset; "v5" received only restarts the fetch interval.
     */
    void handleResponse(@NonNull AppStatusResponse response, @NonNull TUPRequest request) {
        String lastVersion = "";
        if (request.bindObject() != null && request.bindObject() instanceof String) {
            lastVersion = (String) request.bindObject();
        }
        if (!TextUtils.equals(lastVersion, response.version)) {
            //version changed, reset all data;
            saveConfig(response, true, lastVersion);
        } else {
            // Nothing changed, but the fetch succeeded: the fetch interval starts again.
            RemoteConfig.getInstance().getPrefs().setLong("cv_config_last_fetch_succ_time", System.currentTimeMillis());
            RemoteConfig.getInstance().getPrefs().commit();
        }

    }

    synchronized void saveConfig(AppStatusResponse response, boolean allReset, String lastVersion) {
        // Null responses and non-zero result codes leave the prefs untouched.
        if (response == null || response.resultCode != 0) return;
        try {
            // When allReset is false, entries are written only if the stored version still equals
            // lastVersion, so a reply computed against an older version is not merged.
            if (allReset || TextUtils.equals(lastVersion, RemoteConfig.getInstance().getPrefs()
                    .getString("cv_config_version", ""))) {
                HashSet<String> updatedKeys = new HashSet<>();
                CVSharedPreferences prefs = RemoteConfig.getInstance().getPrefs();
                prefs.breakCommit();
                if (allReset) {
                    // Existing keys are collected before clear() so that listeners also hear about
                    // keys that were removed.
                    String[] allKeys = prefs.getAllKeys();
                    if (allKeys != null && allKeys.length > 0) {
                        prefs.clear();
                        for (String k : allKeys) {
                            updatedKeys.add(k);
                        }
                    }
                }
                if (response.items != null && response.items.size() > 0) {
                    for (ConfigEntry entry : response.items) {
                        if (entry == null || TextUtils.isEmpty(entry.key)) continue;
                        updatedKeys.add(entry.key);

                        // The enabled flag becomes a "1|" or "0|" prefix before the params, e.g.
                        // enabled with params "a=2" is stored as "1|a=2".
                        String value = entry.enabled ? "1|" : "0|";
                        value += entry.params;

                        prefs.setString(entry.key, value);
                    }
                }
                // These bookkeeping keys were cleared too, but they are rewritten below and are
                // not config entries, so they are left out of the broadcast.
                updatedKeys.remove("cv_config_version");
                updatedKeys.remove("cv_config_last_app_version");
                updatedKeys.remove("cv_config_last_fetch_succ_time");
                updatedKeys.remove("cv_config_last_request_time");

                // These are written after the clear so the rate limits and buildRequest find their
                // state again.
                prefs.setString("cv_config_version", response.version);
                prefs.setInt("cv_config_last_app_version", ContextHolder.getVersionCode());
                long now = System.currentTimeMillis();
                prefs.setLong("cv_config_last_fetch_succ_time", now);
                prefs.setLong("cv_config_last_request_time", now);
                // The broadcast happens only after the commit, so receivers read the new values.
                prefs.commit();

                RemoteConfig.getInstance().getChangeReceiver().broadcastKeys(updatedKeys);
            }
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }

    }

    boolean isFetchAllowed(boolean isManual) {
        return checkFetchAllowed(isManual, -1);
    }

    /**
     * The requesting flag is checked again where it is set, so two callers that both pass the
     * first check send one request.
     */
    void fetch(boolean isManual) {

        // Cheap early exit taken before the prefs are read; the check is repeated below under the
        // same lock.
        synchronized (lock) {
            if (requesting) {
                return;
            }
        }
        long nowTime = System.currentTimeMillis();
        long fetch_succ_time =
                RemoteConfig.getInstance().getPrefs().getLong("cv_config_last_fetch_succ_time", 0);
        boolean needFetch = checkFetchAllowed(isManual, fetch_succ_time);
        if (!needFetch) return;
        synchronized (lock) {
            if (requesting) {
                return;
            }
            requesting = true;
        }
        // The request time is recorded before enqueueing, so the MIN_REQUEST_INTERVAL window
        // starts even if the request later fails.
        RemoteConfig.getInstance().getPrefs().setLong("cv_config_last_request_time", nowTime);
        RemoteConfig.getInstance().getPrefs().commit();
        // Passing the same success time used by the check keeps buildRequest's expiry decision
        // consistent with it.
        TUPRequest request = buildRequest(fetch_succ_time);
        TUPClientProxy.getInstance().enqueue(request);
    }

    @Override
    public void onFailure(TUPRequest request, int resultCode, Throwable t) {

        synchronized (lock) {
            requesting = false;
        }
    }

    @Override
    public void onResponse(TUPRequest request, TarsStruct response) {
        // The flag is cleared on every return path; replies of another type or with a non-zero
        // result code are dropped without saving.
        if (request == null || response == null) {
            synchronized (lock) {
                requesting = false;
            }
            return;
        }

        if (response instanceof AppStatusResponse) {
            AppStatusResponse rsp = (AppStatusResponse) response;
            if (rsp.resultCode == 0) {
                //right response
                handleResponse(rsp, request);
            }
        }

        synchronized (lock) {
            requesting = false;
        }
    }
}
