package com.teltatra.core.sp;

import android.content.Context;

import com.tencent.mmkv.MMKV;

/**
 * Initialises MMKV once for the process and opens stores by name.
 */
public class MMKVManager {
    private static volatile MMKVManager sInstance;

    private MMKVManager(Context context) {
        MMKV.initialize(context);
    }

    public static MMKVManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MMKVManager.class) {
                if (sInstance == null) {
                    sInstance = new MMKVManager(context.getApplicationContext() != null
                            ? context.getApplicationContext() : context);
                }
            }
        }
        return sInstance;
    }

    public MMKV openMMKV(String name, int mode) {
        return MMKV.mmkvWithID(name, mode);
    }
}
