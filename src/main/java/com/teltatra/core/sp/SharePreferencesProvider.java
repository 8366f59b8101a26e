package com.teltatra.core.sp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.tencent.mmkv.MMKV;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharePreferencesProvider extends ContentProvider implements SharedPreferences.OnSharedPreferenceChangeListener{
    public static final String TAG = "SharePreferencesProvider";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_COMMIT = "commit";

    /**
     * Column order of every single-value and getall cursor row: key, then value, then type tag.
     */
    public static final String[] COLUMNS = new String[] { COLUMN_KEY, COLUMN_VALUE, COLUMN_TYPE};

    public static final String ACTION_CLEAR = "clear";

    public static final String ACTION_CONTAINS = "contains";

    public static final String ACTION_GETALL = "getall";

    public static final String ACTION_REMOVE = "remove";

    public static final String ACTION_IMPORT_TO_MMKV = "importToMMKV";

    /**
     * Maps each preferences object already registered for callbacks to its file name. It is
     * created lazily, guarded by mListenerLock, and keeps registration to one per object.
     */
    private HashMap<SharedPreferences, String> mListenerMap = null;

    private Object mListenerLock = new Object();

    /**
     * Serialises import actions within this provider, so two callers cannot both copy the same
     * store before the flag is set.
     */
    private Object mImportToMMKVLock = new Object();
    public static Uri getContentUri() {
        return Uri.parse("content://" + ContextHolder.getPackageName() + ".sp");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Action URIs are handled first and return the URI. Otherwise the first path segment names the
     * file, and values must carry key, value and type.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (handleAction(uri, values)) {
            return uri;
        }
        List<String> segs = uri.getPathSegments();
        if (segs == null || segs.size() < 1) {
            return null;
        }

        String name = segs.get(0);
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        if (values == null || !values.containsKey(COLUMN_KEY) ||
                !values.containsKey(COLUMN_VALUE) || !values.containsKey(COLUMN_TYPE)) {
            return null;
        }

        String key = values.getAsString(COLUMN_KEY);
        String type = values.getAsString(COLUMN_TYPE);
        String value = values.getAsString(COLUMN_VALUE);

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(type)) {
            return null;
        }

        SharedPreferences.Editor editor = getEditor(name);
        // A value that fails to parse for its type is dropped silently, but the editor is still
        // applied or committed below.
        try {
            putValue(editor, key, type, value);
        } catch (Throwable e) {

        }

        // Commit is synchronous only when the commit column is exactly 1. Any other value, or no
        // such column, uses apply.
        if (values.containsKey(COLUMN_COMMIT) && values.getAsInteger(COLUMN_COMMIT) == 1) {
            editor.commit();
        } else {
            try {
                editor.apply();
            } catch (Throwable e) {

            }
        }
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Two-segment URIs naming contains or getall are answered first. Any other path falls
            // through to a single-value read.
            Cursor cursor = handleQueryAction(uri, selectionArgs);
            if (cursor != null) {
                return cursor;
            }

            List<String> segs = uri.getPathSegments();
            if (segs == null || segs.size() < 1) {
                return null;
            }

            String name = segs.get(0);
            if (TextUtils.isEmpty(name)) {
                return null;
            }

            // selectionArgs holds key, type and an optional default. For example, {"count", "int",
            // "5"} reads count as an int and defaults to 5.
            if (selectionArgs == null || selectionArgs.length < 2) {
                return null;
            }

            String key = selectionArgs[0];
            String type = selectionArgs[1];

            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(type)) {
                return null;
            }

            String defValue;
            if (selectionArgs.length > 2) {
                defValue = selectionArgs[2];
            } else {
                defValue = "string".equals(type) ? "" : "0";
            }
            SharedPreferences sp = getSharedPreferences(name);
            Object value = getValue(sp, key, type, defValue);
            // An unknown type tag makes getValue return null, so the query returns no cursor.
            if (value == null) {
                return null;
            }
            MatrixCursor matrixCursor = new MatrixCursor(COLUMNS);
            matrixCursor.addRow(new Object[] { key, value, type });
            return matrixCursor;

        } catch (Throwable e) {

        }
        // Any exception during the lookup ends here with null, the same result as a missing value.
        return null;
    }
    /**
     * Returns null for anything that is not a recognised two-segment action, which tells query to
     * go on with the normal lookup.
     */
    private Cursor handleQueryAction(Uri uri,String[] selectionArgs) {
        List<String> segs = uri.getPathSegments();
        if (segs == null || segs.size() < 2) {
            return null;
        }
        String name = segs.get(0);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String action = segs.get(1);
        if (ACTION_CONTAINS.equals(action)) {
            String key = null;
            if (selectionArgs != null && selectionArgs.length > 0) {
                key = selectionArgs[0];
            }
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            SharedPreferences sp = getSharedPreferences(name);
            boolean contain = sp.contains(key);
            // The contains column holds 1 or 0 rather than a boolean.
            MatrixCursor matrixCursor = new MatrixCursor(new String[] { COLUMN_KEY,"contains" });
            matrixCursor.addRow(new Object[] { key, contain ? 1 : 0 });
            return matrixCursor;
        } else if (ACTION_GETALL.equals(action)) {
            SharedPreferences sp = getSharedPreferences(name);
            Map<String, ?> data = sp.getAll();
            if (data == null) {
                return null;
            }
            Map.Entry<String, ?> entry;
            String key;
            String type;
            Object value;
            MatrixCursor matrixCursor = new MatrixCursor(COLUMNS);
            // Every entry becomes a row with its value turned to text. The type tag stays null for
            // values of other kinds, such as string sets.
            for (Iterator it = data.entrySet().iterator(); it
                    .hasNext();) {
                entry = (Map.Entry<String, ?>) it.next();
                value = entry.getValue();
                type = null;
                if (value instanceof Integer) {
                    type = "int";
                } else if (value instanceof Boolean) {
                    type = "boolean";
                } else if (value instanceof String) {
                    type = "string";
                } else if (value instanceof Long) {
                    type = "long";
                } else if (value instanceof Float) {
                    type = "float";
                }
                key = entry.getKey();
                matrixCursor.addRow(new Object[] { key, value.toString(), type });
            }
            return matrixCursor;
        }

        return null;
    }
    /**
     * Booleans come back as 1 or 0, matching what putValue expects on write. The default string is
     * parsed with the type's own parser, so a boolean default is given as "true" rather than 1.
     */
    private Object getValue(SharedPreferences sp,String key,String type,String defValue) {
        if ("int".equals(type)) {
            return sp.getInt(key, Integer.parseInt(defValue));
        } else if ("boolean".equals(type)) {
            boolean b = sp.getBoolean(key, Boolean.parseBoolean(defValue));
            return b ? 1 : 0;
        } else if ("string".equals(type)) {
            return sp.getString(key, defValue);
        } else if ("long".equals(type)) {
            return sp.getLong(key, Long.parseLong(defValue));
        } else if ("float".equals(type)) {
            return sp.getFloat(key, Float.parseFloat(defValue));
        }
        return null;
    }

    /**
     * Every access registers the returned object for change callbacks. mListenerMap makes repeated
     * registration a no-op.
     */
    private SharedPreferences getSharedPreferences(String name) {
        SharedPreferences sp = CVSharedPreferencesFactory.getSharedPreferences(getContext(), name, Context.MODE_PRIVATE, false);
        registerOnSharedPreferenceChangeListener(sp, name);
        return sp;
    }

    private SharedPreferences.Editor getEditor(String name) {
        SharedPreferences sp = getSharedPreferences(name);
        return sp.edit();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A boolean arrives as "1" for true and any other integer for false. A non-numeric value
     * throws, and insert catches it; an unknown type writes nothing.
     */
    private void putValue(SharedPreferences.Editor editor, String key, String type, String value) {
        if ("int".equals(type)) {
            editor.putInt(key, Integer.parseInt(value));
        } else if ("boolean".equals(type)) {
            editor.putBoolean(key, Integer.parseInt(value) == 1 ? true : false);
        } else if ("string".equals(type)) {
            editor.putString(key, value);
        } else if ("long".equals(type)) {
            editor.putLong(key, Long.parseLong(value));
        } else if ("float".equals(type)) {
            editor.putFloat(key, Float.parseFloat(value));
        }
    }

    /**
     * Returns true when the request was fully handled as an action. remove returns true even
     * without a key, so such a call ends without writing. The import action returns false, so
     * insert then continues with its normal put path.
     */
    private boolean handleAction(Uri uri,ContentValues values) {
        List<String> segs = uri.getPathSegments();
        if (segs == null || segs.size() < 2) {
            return false;
        }

        String name = segs.get(0);
        String action = segs.get(1);

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(action)) {
            return false;
        }

        if (ACTION_CLEAR.equals(action)) {
            SharedPreferences.Editor editor = getEditor(name);
            editor.clear();
            // Uses the same commit rule as a plain insert: only a commit column equal to 1 forces
            // a synchronous write.
            if (values != null && values.containsKey(COLUMN_COMMIT) && values.getAsInteger(COLUMN_COMMIT) == 1) {
                editor.commit();
            } else {
                try {
                    editor.apply();
                } catch (Throwable e) {

                }
            }
            return true;
        } else if (ACTION_REMOVE.equals(action)) {
            if (values != null && values.containsKey(COLUMN_KEY)) {
                String key = values.getAsString(COLUMN_KEY);
                if (!TextUtils.isEmpty(key)) {
                    SharedPreferences.Editor editor = getEditor(name);
                    editor.remove(key);

                    if (values.containsKey(COLUMN_COMMIT) && values.getAsInteger(COLUMN_COMMIT) == 1) {
                        editor.commit();
                    } else {
                        try {
                            editor.apply();
                        } catch (Throwable e) {

                        }
                    }
                }
            }
            return true;
        } else if (ACTION_IMPORT_TO_MMKV.equals(action)) {
            synchronized (mImportToMMKVLock) {
                try {
                    MMKV mmkv = MMKVManager.getInstance(getContext()).openMMKV(name, MMKV.MULTI_PROCESS_MODE);
                    // This is the same flag MMKVSharedPreferences checks. Checking and setting it
                    // under the lock means this provider copies each name at most once.
                    if (!mmkv.getBoolean(MMKVSharedPreferences.getImportedFlagKey(name), false)) {
                        mmkv.importFromSharedPreferences(getSharedPreferences(name));
                        mmkv.putBoolean(MMKVSharedPreferences.getImportedFlagKey(name), true);
                    }
                } catch (Throwable e) {}
            }
        }
        return false;
    }

    /**
     * Registers this provider as a listener only the first time a given preferences object is
     * seen. The map then keeps a strong reference to that object.
     */
    private void registerOnSharedPreferenceChangeListener(SharedPreferences sp, String name) {
        synchronized (mListenerLock) {
            if (mListenerMap == null) {
                mListenerMap = new HashMap<>();
            }
            if (mListenerMap.get(sp) == null) {
                sp.registerOnSharedPreferenceChangeListener(this);
                mListenerMap.put(sp, name);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        synchronized (mListenerLock) {
            if (null != mListenerMap) {
                final String name = mListenerMap.get(sp);
                if (null != name) {
                    CVExecutorSupplier.getInstance().getCoreTaskExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            Uri sharedPreferenceUri = Uri.withAppendedPath(
                                    getContentUri(), name + "/" + key);
                            try {
                                // A failed notification is ignored, and the change itself is
                                // already stored.
                                getContext().getContentResolver().notifyChange(sharedPreferenceUri, null);
                            } catch (Throwable t) {

                            }
                        }
                    });
                }
            }
        }
    }
}
