/*
 * Wraps one key-value store behind ICVSharedPreferences, choosing among plain SharedPreferences,
 * an MMKV-backed store and a ContentProvider-backed store from the Builder's type and mode. The
 * constructor asks CVSharedPreferencesFactory for the store and keeps one Editor; reads go through
 * getPreferences, which may fetch a store anew per call, while every write goes into that single
 * Editor. Writes are applied at once when autoApply is on, unless breakCommit has paused it; apply
 * or commit then flush pending edits. Only an instance built as the write process flushes; others
 * skip the flush or throw.
 */
package com.teltatra.core.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltatra.core.utils.sys.ThreadUtils;

import java.util.Map;

public final class CVSharedPreferences implements ICVSharedPreferences {
    public static final int TYPE_SP = 100;
    public static final int TYPE_MMKV = 101;
    public static final int TYPE_CONTENT_PROVIDER = 102;

    public static final int MODE_SINGLE_PROCESS = 200;
    public static final int MODE_SINGLE_PROCESS_WRITE = 201;
    public static final int MODE_MULTI_PROCESS = 202;
    /**
     * Set by breakCommit to hold back auto-apply so several edits go out in one apply; volatile so
     * a change made on one thread is seen by writers on others.
     */
    protected volatile boolean commitBroken = false;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    private boolean mAutoApply;
    private int mType;
    private String mName;
    private Context mContext;
    private int mMode;
    private boolean mIsWriteProcess;
    /**
     * When true, apply or commit in a non-write instance throws instead of silently skipping the
     * flush.
     */
    private boolean mThrownExceptionWhenProcessError;

    /**
     * The backend is fixed here: MMKV type always uses the MMKV factory; content-provider type
     * uses a private local store in the main process and the ContentProvider store elsewhere; SP
     * type picks multi-process or private mode from mode and writeProcess.
     */
    CVSharedPreferences(Builder builder) {
        if (builder.type == TYPE_MMKV) {
            sharedPreferences = CVSharedPreferencesFactory.getMMKVSharedPreferences(builder.context,
                    builder.name, builder.needImportFromSp);
            editor = sharedPreferences.edit();
        } else if (builder.type == TYPE_CONTENT_PROVIDER) {
            if (ThreadUtils.isMainProcess(builder.context)) {
                sharedPreferences = CVSharedPreferencesFactory.getSharedPreferences(builder.context,
                        builder.name, Context.MODE_PRIVATE, false);

                editor = sharedPreferences.edit();
            } else {
                sharedPreferences = CVSharedPreferencesFactory.getContentProviderSharedPreferences(builder.context,
                        builder.name);
                editor = sharedPreferences.edit();
            }
        } else {
            //type sp
            if (builder.mode == MODE_MULTI_PROCESS) {
                sharedPreferences = CVSharedPreferencesFactory.getSharedPreferences(builder.context,
                        builder.name, Context.MODE_MULTI_PROCESS, true);

                editor = sharedPreferences.edit();
            } else {
                // In single-process-write mode the writing process keeps a private store, while
                // reading processes open the same name in multi-process mode.
                if (builder.writeProcess) {
                    sharedPreferences = CVSharedPreferencesFactory.getSharedPreferences(builder.context,
                            builder.name, Context.MODE_PRIVATE, false);

                    editor = sharedPreferences.edit();
                } else {
                    sharedPreferences = CVSharedPreferencesFactory.getSharedPreferences(builder.context,
                            builder.name, Context.MODE_MULTI_PROCESS, false);
                    editor = sharedPreferences.edit();
                }
            }
        }
        mContext = builder.context;
        mType = builder.type;
        mName = builder.name;
        mMode = builder.mode;
        mIsWriteProcess = builder.writeProcess;
        mAutoApply = builder.autoApply;
        mThrownExceptionWhenProcessError = builder.thrownExceptionWhenProcessError;
    }

    /**
     * MMKV and content-provider stores are returned as cached. For SP, the cached store serves
     * single-process mode and the writing process in single-process-write mode; every other case
     * asks the factory again on each read, in multi-process mode, rather than using the store held
     * since construction.
     */
    SharedPreferences getPreferences() {
        if (mType == TYPE_MMKV || mType == TYPE_CONTENT_PROVIDER) {
            return sharedPreferences;
        } else if (mType == TYPE_SP) {
            if (mMode == MODE_SINGLE_PROCESS || (mMode == MODE_SINGLE_PROCESS_WRITE && mIsWriteProcess)) {
                return sharedPreferences;
            }
            return CVSharedPreferencesFactory.getSharedPreferences(mContext, mName,
                    Context.MODE_MULTI_PROCESS, mMode == MODE_MULTI_PROCESS);
        } else {
            return CVSharedPreferencesFactory.getSharedPreferences(mContext, mName,
                    Context.MODE_MULTI_PROCESS, mMode == MODE_MULTI_PROCESS);
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Each getter returns the default only when getPreferences yields null; a missing key is
        // left to the store's own default handling.
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getFloat(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public String getString(String key, String defaultValue) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getString(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public void setBoolean(String key, boolean value) {
        // Each setter, remove and clear writes into the Editor made in the constructor, even when
        // reads use a freshly fetched store. With autoApply on and no break, each call applies at
        // once; otherwise the edit stays pending until apply, commit or applyAndReleaseBreak.
        // Example: breakCommit, setInt a, setInt b, then applyAndReleaseBreak flushes both in one
        // apply.
        getPreferences();
        if (editor != null) {
            editor.putBoolean(key, value);
            if (mAutoApply && !commitBroken) {
                apply();
            }
        }
    }

    @Override
    public void setInt(String key, int value) {
        getPreferences();
        if (editor != null) {
            editor.putInt(key, value);
            if (mAutoApply && !commitBroken) {
                apply();
            }
        }

    }

    @Override
    public void setFloat(String key, float value) {
        getPreferences();
        if (editor != null) {
            editor.putFloat(key, value);
            if (mAutoApply && !commitBroken) {
                apply();
            }
        }
    }

    @Override
    public void setLong(String key, long value) {
        getPreferences();
        if (editor != null) {
            editor.putLong(key, value);
            if (mAutoApply && !commitBroken) {
                apply();
            }
        }
    }

    @Override
    public void setString(String key, String value) {
        getPreferences();
        if (editor != null) {
            editor.putString(key, value);
            if (mAutoApply && !commitBroken) {
                apply();
            }
        }
    }

    @Override
    public void remove(String key) {
        getPreferences();
        if (editor != null) {
            editor.remove(key);
            if (mAutoApply && !commitBroken) {
                apply();
            }
        }
    }

    /**
     * Follows the same pending-or-apply rule; with an Android Editor, the clear runs before any
     * puts in the same batch, whatever the call order.
     */
    public void clear() {
        getPreferences();
        if (editor != null) {
            editor.clear();
            if (mAutoApply && !commitBroken) {
                apply();
            }
        }
    }

    @Override
    public boolean contains(String key) {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.contains(key);
        }
        return false;
    }

    /**
     * Only pauses auto-apply; explicit apply and commit still flush.
     */
    @Override
    public void breakCommit() {
        commitBroken = true;
    }

    /**
     * Same as apply, which also clears the break flag.
     */
    @Override
    public void applyAndReleaseBreak() {
        apply();
    }

    @Override
    public void apply() {
        // The flag is cleared first, so the break is released even in a non-write instance where
        // nothing is flushed. In a non-write instance without the throw option, pending edits
        // simply stay in the Editor.
        commitBroken = false;
        if (mIsWriteProcess) {
            if (editor != null) {
                editor.apply();
            }
        } else if (mThrownExceptionWhenProcessError) {
            throw new RuntimeException("PublicSetting just can be apply in main process!");
        }
    }

    /**
     * Same rules as apply, but uses the Editor's synchronous commit and ignores its boolean
     * result.
     */
    @Override
    public void commit() {
        commitBroken = false;
        if (mIsWriteProcess) {
            if (editor != null) {
                editor.commit();
            }
        } else if (mThrownExceptionWhenProcessError) {
            throw new RuntimeException("PublicSetting just can be apply in main process!");
        }
    }

    /**
     * MMKV stores report keys directly; others derive them from getAll. Returns an empty array
     * rather than null when there is no store or no map.
     */
    @Override
    public String[] getAllKeys() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            if (preferences instanceof MMKVSharedPreferences) {
                return ((MMKVSharedPreferences) preferences).getAllKeys();
            } else {
                Map<String, ?> all = preferences.getAll();
                if (all != null) {
                    return all.keySet().toArray(new String[0]);
                }

            }
        }
        return new String[0];
    }

    /**
     * Unlike getAllKeys, returns null when there is no store.
     */
    @Override
    public Map<String, ?> getAll() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getAll();
        }
        return null;
    }

    public static CVSharedPreferences buildSimpleSharedPreferences(Context context, String name) {
        return buildSimpleSharedPreferences(context, name, true);
    }

    /**
     * Always single-process SP; passing false for isWriteProcess meets the Builder's rule that
     * single-process SP needs a write process, so build throws.
     */
    public static CVSharedPreferences buildSimpleSharedPreferences(Context context, String name, boolean isWriteProcess) {
        return new CVSharedPreferences.Builder()
                .type(TYPE_SP)
                .context(context).name(name)
                .isWriteProcess(isWriteProcess)
                .mode(MODE_SINGLE_PROCESS)
                .build();
    }

    /**
     * writeProcess stays at the Builder default of true, and mode must be one of the three MODE
     * constants or build throws.
     */
    public static CVSharedPreferences buildSimpleSharedPreferences(Context context, String name, int mode) {
        return new CVSharedPreferences.Builder().type(TYPE_SP)
                .context(context).name(name)
                .mode(mode)
                .build();
    }

    /**
     * Multi-process mode is required because build rejects single-process for this type;
     * writeProcess stays true, so apply flushes in whichever process builds it.
     */
    public static CVSharedPreferences buildContentProviderSharedPreferences(Context context, String name) {
        return new CVSharedPreferences.Builder().type(TYPE_CONTENT_PROVIDER)
                .context(context)
                .name(name)
                .mode(MODE_MULTI_PROCESS)
                .build();
    }

    public static CVSharedPreferences buildMMKVPreferences(Context context, String name) {
        return buildMMKVPreferences(context, name, false);
    }

    /**
     * Marked as write process and multi-process; needImportFromSp is passed straight to the MMKV
     * factory.
     */
    public static CVSharedPreferences buildMMKVPreferences(Context context, String name, boolean needImportFromSp) {
        return new CVSharedPreferences.Builder()
                .type(TYPE_MMKV)
                .context(context)
                .name(name)
                .isWriteProcess(true)
                .mode(MODE_MULTI_PROCESS)
                .needImportFromSp(needImportFromSp)
                .build();
    }

    /**
     * Delegates to the factory's MMKV memory cache clearing; no instance state here changes.
     */
    public static void onLowMemory() {
        CVSharedPreferencesFactory.clearMMKVMemoryCache();
    }

    /**
     * Collects settings for the constructor; build validates them before any store is opened.
     */
    public static final class Builder {
        int type;
        Context context;
        String name;
        int mode;
        boolean writeProcess;
        boolean thrownExceptionWhenProcessError;
        boolean needImportFromSp;
        boolean autoApply;

        /**
         * mode starts at -1 and type at 0, neither valid, so both must be set explicitly or build
         * throws.
         */
        public Builder() {
            mode = -1;
            writeProcess = true;
            thrownExceptionWhenProcessError = false;
            needImportFromSp = false;
            autoApply = true;
        }

        /**
         * Stores the application context when there is one, so a passed Activity is not held; a
         * null argument throws NullPointerException here rather than in build.
         */
        public Builder context(Context context) {
            Context ctx = context.getApplicationContext();
            if (ctx != null) {
                this.context = ctx;
            } else {
                this.context = context;
            }
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder mode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder isWriteProcess(boolean writeProcess) {
            this.writeProcess = writeProcess;
            return this;
        }

        public Builder thrownExceptionWhenProcessError(boolean thrownExceptionWhenProcessError) {
            this.thrownExceptionWhenProcessError = thrownExceptionWhenProcessError;
            return this;
        }

        public Builder needImportFromSp(boolean needImportFromSp) {
            this.needImportFromSp = needImportFromSp;
            return this;
        }

        public Builder autoApply(boolean autoApply) {
            this.autoApply = autoApply;
            return this;
        }

        /**
         * Checks run in order: name, context, mode, type, then combinations; MMKV and
         * content-provider types reject single-process mode, and single-process SP requires
         * writeProcess true.
         */
        public CVSharedPreferences build() {
            if (name == null) {
                throw new IllegalStateException("name must be set!");
            }

            if (context == null) {
                throw new IllegalStateException("context must be set!");
            }

            if (mode != CVSharedPreferences.MODE_SINGLE_PROCESS
                    && mode != CVSharedPreferences.MODE_MULTI_PROCESS
                    && mode != CVSharedPreferences.MODE_SINGLE_PROCESS_WRITE) {
                throw new IllegalStateException("Illegal mode!");
            }

            if (type != CVSharedPreferences.TYPE_MMKV
                    && type != CVSharedPreferences.TYPE_SP
                    && type != CVSharedPreferences.TYPE_CONTENT_PROVIDER) {
                throw new IllegalStateException("Illegal type!");
            }

            if (type == CVSharedPreferences.TYPE_MMKV && mode == CVSharedPreferences.MODE_SINGLE_PROCESS) {
                throw new IllegalStateException("MMKV can only be used in multi-process scenarios!");
            }

            if (type == CVSharedPreferences.TYPE_CONTENT_PROVIDER && mode == CVSharedPreferences.MODE_SINGLE_PROCESS) {
                throw new IllegalStateException("ContentProvider sp can only be used in multi-process scenarios!");
            }

            if (type == CVSharedPreferences.TYPE_SP && mode == CVSharedPreferences.MODE_SINGLE_PROCESS
                    && !writeProcess) {
                throw new IllegalStateException("Illegal param!");
            }
            return new CVSharedPreferences(this);
        }
    }
}
