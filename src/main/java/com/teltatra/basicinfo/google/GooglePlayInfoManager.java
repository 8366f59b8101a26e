/*
 * Supplies the Google advertising ID, cached in memory and stored under cv_google_ad_id in
 * BasicInfoSettings. getGoogleAdId must run off the main thread, because it may call
 * AdvertisingIdClient synchronously. With a stored ID it returns that at once and refreshes it
 * once in the background; with none it fetches inline. getExistGoogleAdId only reads memory or
 * storage and never fetches. Under isPhoenix, an ID from another multi-process preferences file is
 * imported once, marked by gaid_import_status.
 */
package com.teltatra.basicinfo.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferencesFactory;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.sys.ThreadUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * google play服务基础信息
 */

public class GooglePlayInfoManager {
    private static volatile GooglePlayInfoManager sInstance = null;

    /**
     * Set after any fetch attempt, even a failed one; once set, getGoogleAdId schedules no further
     * background refresh.
     */
    private static boolean mHasUpdateGoogleAdId = false;
    private static String mGoogleAdId = "";

    public static GooglePlayInfoManager getInstance() {
        if (sInstance == null) {
            synchronized (GooglePlayInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new GooglePlayInfoManager();
                }
            }
        }
        return sInstance;
    }

    private GooglePlayInfoManager() {
    }

    public String getGoogleAdId() {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
        // thread, so callers are forced onto a worker thread.
        if (ThreadUtils.isMainThread()) {
            throw new IllegalStateException("GAID must be obtained in child thread!");
        }

        if (!TextUtils.isEmpty(mGoogleAdId)) {
            return mGoogleAdId;
        }

        mGoogleAdId = getGoogleAdIdFromSp();

        // With nothing stored, the fetch runs inline and the first caller waits for it. With a
        // stored value, that value is returned now and refreshed in the background, where the flag
        // is checked again in case another fetch finished in the meantime.
        if (TextUtils.isEmpty(mGoogleAdId)) {
            requestGoogleAdId();
        } else {
            if (!mHasUpdateGoogleAdId) {
                CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mHasUpdateGoogleAdId) {
                            return;
                        }
                        requestGoogleAdId();
                    }
                });
            }
        }

        if (LogUtils.isLogEnable()) {
            LogUtils.d("GooglePlayInfoManager", "Google ad id : " + mGoogleAdId);
        }
        return mGoogleAdId;
    }

    /**
     * Returns the in-memory or stored ID without fetching and without the main-thread check; ""
     * when none is stored.
     */
    public String getExistGoogleAdId() {
        if (!TextUtils.isEmpty(mGoogleAdId)) {
            return mGoogleAdId;
        }

        mGoogleAdId = getGoogleAdIdFromSp();
        return mGoogleAdId;
    }

    /**
     * Returns the GoogleApiAvailability result code, or -1 when the check throws.
     */
    public int isGooglePlayServicesAvailable() {
        try {
            return GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(ContextHolder.getAppContext());
        } catch (Throwable e) {
            return -1;
        }
    }

    private void requestGoogleAdId() {
        String tempGoogleAdId = "";
        try {
            tempGoogleAdId = AdvertisingIdClient.getAdvertisingIdInfo(ContextHolder.getAppContext()).getId();
        } catch (Throwable t) {
        }

        if (tempGoogleAdId == null) {
            tempGoogleAdId = "";
        }

        // A failed or empty fetch keeps the existing ID; only a new non-empty value overwrites
        // memory and storage.
        if (!TextUtils.isEmpty(tempGoogleAdId) && !TextUtils.equals(tempGoogleAdId, mGoogleAdId)) {
            mGoogleAdId = tempGoogleAdId;
            BasicInfoSettings.getInstance()
                    .setString("cv_google_ad_id", mGoogleAdId);
        }

        mHasUpdateGoogleAdId = true;
    }

    private String getGoogleAdIdFromSp() {
        String googleAdId = BasicInfoSettings.getInstance()
                .getString("cv_google_ad_id", "");

        // One-time import under isPhoenix: when nothing is stored, key_phx_google_ad_id is read
        // from the mulit_process_public_settings store and copied over. gaid_import_status is set
        // even when that store has no ID, so the import is tried only once.
        if (TextUtils.isEmpty(googleAdId) && BasicInfoSettings.isPhoenix() && !BasicInfoSettings.getInstance()
                .getBoolean("gaid_import_status", false)) {
            SharedPreferences public_sp = CVSharedPreferencesFactory.getSharedPreferences(ContextHolder.getAppContext(),
                    "mulit_process_public_settings", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            googleAdId = public_sp.getString("key_phx_google_ad_id", "");
            // The writes are grouped between breakCommit() and commit(), the same pairing
            // saveGuidToSharedPrefs uses.
            BasicInfoSettings.getInstance().breakCommit();
            if (!TextUtils.isEmpty(googleAdId)) {
                BasicInfoSettings.getInstance().setString("cv_google_ad_id", googleAdId);
            }

            BasicInfoSettings.getInstance()
                    .setBoolean("gaid_import_status", true);
            BasicInfoSettings.getInstance().commit();
        }

        if (googleAdId == null) {
            return "";
        }

        return googleAdId;
    }

}
