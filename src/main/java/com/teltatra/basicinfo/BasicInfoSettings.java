/*
 * Process-wide singleton over a multi-process shared-preferences store named cv_basic_info_sp,
 * which the channel, advertising-ID and guid code use as their common key-value store. isPhoenix()
 * tells whether the running package equals one fixed package name.
 */
package com.teltatra.basicinfo;

import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.sp.CVSharedPreferences;
import com.teltatra.core.sp.CVSharedPreferencesAdapter;

public class BasicInfoSettings extends CVSharedPreferencesAdapter {
    private static final String SHARED_PREFERENCES_NAME = "cv_basic_info_sp";

    private static volatile BasicInfoSettings sInstance = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock makes only one thread construct it.
     */
    public static BasicInfoSettings getInstance() {
        if (sInstance == null) {
            synchronized (BasicInfoSettings.class) {
                if (sInstance == null)
                    sInstance = new BasicInfoSettings();
            }
        }
        return sInstance;
    }

    private BasicInfoSettings() {
        super(new CVSharedPreferences.Builder()
                .context(ContextHolder.getAppContext())
                .name(SHARED_PREFERENCES_NAME)
                .mode(CVSharedPreferences.MODE_MULTI_PROCESS)
                .type(CVSharedPreferences.TYPE_SP)
                .build());
    }

    /**
     * 判断是否是 Phoenix
     *
     * @return true:phoenix
     */
    public static boolean isPhoenix() {
        return TextUtils.equals(ContextHolder.getPackageName(), "com.transsion.phoenix");
    }

}
