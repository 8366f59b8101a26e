/*
 * Presents a SharedPreferences view over either an MMKV store or a fallback preferences object,
 * chosen once in the constructor and recorded in useMmkv. When migration is requested and the
 * per-name imported flag is missing, the constructor copies the fallback data into MMKV and then
 * sets the flag so later instances skip the copy. Type 1 does the copy directly; any other type
 * goes through the content provider import. Every read, the editor and getAllKeys branch on
 * useMmkv, so one instance never mixes MMKV with the fallback. Any failure while opening or
 * importing leaves the instance on the fallback and reports the error to the static listener.
 */
package com.teltatra.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKV;

import java.util.Map;
import java.util.Set;

public class MMKVSharedPreferences implements SharedPreferences {
    public interface MMKVInitErrorListener {
        void onInitError(Throwable e);
    }
    /**
     * Prefix of the flag key stored inside each MMKV instance. Appending the store name gives one
     * marker per name, which SharePreferencesProvider also checks through getImportedFlagKey.
     */
    private static final String COMMON_KEY_IMPORTED_FROM_SP = "cao_common_mmkv_imported_from_sp_";
    /**
     * Set only in the constructor. False means every call goes to fallbackPrefs and
     * fallbackEditor.
     */
    boolean useMmkv = false;
    MMKV mmkv;
    SharedPreferences fallbackPrefs;
    /**
     * Created once per instance, so every EditorImpl in fallback mode writes through this same
     * editor and shares its pending changes.
     */
    Editor fallbackEditor;
    /**
     * Static, so it applies to every instance created after it is set. When null, init errors are
     * swallowed without a report.
     */
    private static MMKVInitErrorListener sMMKVInitErrorListener;
    public static void setInitErrorListener(MMKVInitErrorListener l) {
        sMMKVInitErrorListener = l;
    }
    public MMKVSharedPreferences(Context context, String name, int sharepreferencesType, boolean migrate) {
        try {
            mmkv = MMKVManager.getInstance(context).openMMKV(name, MMKV.MULTI_PROCESS_MODE);
            // Without migration, or when the flag key is already true, MMKV is used as is and
            // fallbackPrefs stays null.
            if (!migrate || mmkv.getBoolean(getImportedFlagKey(name), false)) {
                useMmkv = true;
            } else {
                // Type 1 reads the local preferences file directly; any other value reaches the
                // data through the content provider.
                if (sharepreferencesType == 1) {
                    fallbackPrefs = CVSharedPreferencesFactory.getSharedPreferences(context, name, Context.MODE_PRIVATE, false);
                    fallbackEditor = fallbackPrefs.edit();
                    // The flag is written only after the import returns. A throw during the import
                    // leaves the flag unset, so the next construction tries the copy again.
                    mmkv.importFromSharedPreferences(fallbackPrefs);
                    mmkv.putBoolean(getImportedFlagKey(name), true);
                    useMmkv = true;
                } else { // CONTENT_PROVIDER
                    ContentProviderSharedPreferences sp;
                    fallbackPrefs = sp = CVSharedPreferencesFactory.getContentProviderSharedPreferences(context, name);
                    fallbackEditor = sp.edit();
                    // MMKV is used only if the provider reports a successful import. Otherwise
                    // useMmkv stays false and the provider-backed preferences serve all calls,
                    // even though mmkv is still assigned.
                    if (sp.importToMMKV()) {
                        useMmkv = true;
                        mmkv.putBoolean(getImportedFlagKey(name), true);
                    }
                }
            }
        } catch (Throwable e) {
            if (null != sMMKVInitErrorListener) {
                sMMKVInitErrorListener.onInitError(e);
            }
            if (sharepreferencesType == 1) {
                fallbackPrefs = CVSharedPreferencesFactory.getSharedPreferences(context, name, Context.MODE_PRIVATE, false);
            } else { // CONTENT_PROVIDER
                fallbackPrefs = CVSharedPreferencesFactory.getContentProviderSharedPreferences(context, name);
            }
            fallbackEditor = fallbackPrefs.edit();
            useMmkv = false;
        }

    }

    /**
     * Example: name "settings" gives COMMON_KEY_IMPORTED_FROM_SP followed by "settings".
     */
    static String getImportedFlagKey(String name) {
        return COMMON_KEY_IMPORTED_FROM_SP + name;
    }

    @Override
    public Map<String, ?> getAll() {
        if (useMmkv) return mmkv.getAll();
        return fallbackPrefs.getAll();
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        if (useMmkv) return mmkv.getString(key, defValue);
        return fallbackPrefs.getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        if (useMmkv) return mmkv.getStringSet(key, defValues);
        return fallbackPrefs.getStringSet(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        if (useMmkv) return mmkv.getInt(key, defValue);
        return fallbackPrefs.getInt(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        if (useMmkv) return mmkv.getLong(key, defValue);
        return fallbackPrefs.getLong(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        if (useMmkv) return mmkv.getFloat(key, defValue);
        return fallbackPrefs.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        if (useMmkv) return mmkv.getBoolean(key, defValue);
        return fallbackPrefs.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        if (useMmkv) return mmkv.contains(key);
        return fallbackPrefs.contains(key);
    }

    /**
     * Each call returns a new EditorImpl with no state of its own. In MMKV mode each put goes
     * straight to the MMKV instance; in fallback mode changes pile up in the shared fallbackEditor
     * until commit or apply.
     */
    @Override
    public Editor edit() {
        return new EditorImpl();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

    }

    /**
     * Each put returns the underlying MMKV or fallback editor rather than this object, so chained
     * calls continue on that editor directly.
     */
    public final class EditorImpl implements Editor {
        @Override
        public Editor putString(String key, @Nullable String value) {
            if (useMmkv) return mmkv.putString(key, value);
            else return fallbackEditor.putString(key, value);
        }

        @Override
        public Editor putStringSet(String key, @Nullable Set<String> values) {
            if (useMmkv) return mmkv.putStringSet(key, values);
            else return fallbackEditor.putStringSet(key, values);
        }

        @Override
        public Editor putInt(String key, int value) {
            if (useMmkv) return mmkv.putInt(key, value);
            else return fallbackEditor.putInt(key, value);
        }

        @Override
        public Editor putLong(String key, long value) {
            if (useMmkv) return mmkv.putLong(key, value);
            else return fallbackEditor.putLong(key, value);
        }

        @Override
        public Editor putFloat(String key, float value) {
            if (useMmkv) return mmkv.putFloat(key, value);
            else return fallbackEditor.putFloat(key, value);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            if (useMmkv) return mmkv.putBoolean(key, value);
            else return fallbackEditor.putBoolean(key, value);
        }

        @Override
        public Editor remove(String key) {
            if (useMmkv) return mmkv.remove(key);
            else return fallbackEditor.remove(key);
        }

        @Override
        public Editor clear() {
            if (useMmkv) return mmkv.clear();
            else return fallbackEditor.clear();
        }

        @Override
        public boolean commit() {
            if (useMmkv) return mmkv.commit();
            else return fallbackEditor.commit();
        }

        @Override
        public void apply() {
            if (useMmkv) mmkv.apply();
            else fallbackEditor.apply();
        }
    }

    /**
     * Acts only on MMKV and leaves the fallback untouched. The null check covers a constructor
     * failure that happened before mmkv was assigned.
     */
    public void clearMemoryCache() {
        if (null != mmkv) {
            mmkv.clearMemoryCache();
        }
    }

    /**
     * Never returns null: when either store yields no key list, the result is an empty array.
     */
    public String[] getAllKeys() {
        String[] keys = null;
        if (useMmkv) keys = mmkv.allKeys();
        else {
            Map<String, ?> maps = fallbackPrefs.getAll();
            if (maps != null) {
                keys = maps.keySet().toArray(new String[0]);
            }
        }
        if (null != keys) return keys;
        return new String[0];
    }
}
