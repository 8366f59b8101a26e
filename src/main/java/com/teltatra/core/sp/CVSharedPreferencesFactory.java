package com.teltatra.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltatra.core.utils.sys.ThreadUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens the stores behind CVSharedPreferences and caches them by name.
 */
public final class CVSharedPreferencesFactory {
    private static final Map<String, MMKVSharedPreferences> sMMKVSharedPreferences = new ConcurrentHashMap<>();
    private static final Map<String, ContentProviderSharedPreferences> sContentProviderSharedPreferences =
            new ConcurrentHashMap<>();

    private CVSharedPreferencesFactory() {
    }

    /**
     * The context keeps one instance per name; asked again with MODE_MULTI_PROCESS, as a
     * multiProcess store is on every read, it first reloads a file that another process changed.
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode, boolean multiProcess) {
        return context.getSharedPreferences(name, multiProcess ? mode | Context.MODE_MULTI_PROCESS : mode);
    }

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return getSharedPreferences(context, name, mode, (mode & Context.MODE_MULTI_PROCESS) != 0);
    }

    /**
     * The main process imports from its own file (type 1), other processes through the content
     * provider.
     */
    public static synchronized SharedPreferences getMMKVSharedPreferences(Context context, String name,
                                                                          boolean needImportFromSp) {
        MMKVSharedPreferences sp = sMMKVSharedPreferences.get(name);
        if (sp == null) {
            sp = new MMKVSharedPreferences(context, name, ThreadUtils.isMainProcess(context) ? 1 : 2,
                    needImportFromSp);
            sMMKVSharedPreferences.put(name, sp);
        }
        return sp;
    }

    public static synchronized ContentProviderSharedPreferences getContentProviderSharedPreferences(Context context,
                                                                                                   String name) {
        ContentProviderSharedPreferences sp = sContentProviderSharedPreferences.get(name);
        if (sp == null) {
            sp = new ContentProviderSharedPreferences(context, name);
            sContentProviderSharedPreferences.put(name, sp);
        }
        return sp;
    }

    public static void clearMMKVMemoryCache() {
        for (MMKVSharedPreferences sp : sMMKVSharedPreferences.values()) {
            sp.clearMemoryCache();
        }
    }
}
