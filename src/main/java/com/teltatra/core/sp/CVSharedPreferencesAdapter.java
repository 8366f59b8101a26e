/*
 * Forwards every ICVSharedPreferences call to one CVSharedPreferences, supplied at construction or
 * swapped later with setSharedPreferences. It adds no logic of its own, so read defaults,
 * auto-apply, breakCommit batching and write-process rules are those of the wrapped instance.
 */
package com.teltatra.core.sp;

import java.util.Map;

public class CVSharedPreferencesAdapter implements ICVSharedPreferences{
    private CVSharedPreferences mSharedPreferences;

    /**
     * Leaves the target null; every forwarding method dereferences it, so setSharedPreferences
     * must run before any call or a NullPointerException follows.
     */
    public CVSharedPreferencesAdapter() {
    }

    public CVSharedPreferencesAdapter(CVSharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    /**
     * Replacing the target does not carry over pending edits or a breakCommit pause, since those
     * live in the old instance's Editor and flag.
     */
    public void setSharedPreferences(CVSharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return mSharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return mSharedPreferences.getLong(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return mSharedPreferences.getFloat(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }

    @Override
    public void setBoolean(String key, boolean value) {
        mSharedPreferences.setBoolean(key, value);
    }

    @Override
    public void setInt(String key, int value) {
        mSharedPreferences.setInt(key, value);
    }

    @Override
    public void setFloat(String key, float value) {
        mSharedPreferences.setFloat(key, value);
    }

    @Override
    public void setLong(String key, long value) {
        mSharedPreferences.setLong(key, value);
    }

    @Override
    public void setString(String key, String value) {
        mSharedPreferences.setString(key, value);
    }

    @Override
    public void remove(String key) {
        mSharedPreferences.remove(key);
    }

    @Override
    public boolean contains(String key) {
        return mSharedPreferences.contains(key);
    }
    @Override
    public void breakCommit() {
        // The pause lands on the current target only; swapping targets before applyAndReleaseBreak
        // leaves the old instance paused and releases nothing on it.
        mSharedPreferences.breakCommit();
    }

    @Override
    public void applyAndReleaseBreak() {
        mSharedPreferences.applyAndReleaseBreak();
    }

    @Override
    public void apply() {
        mSharedPreferences.apply();
    }

    @Override
    public void commit() {
        mSharedPreferences.commit();
    }

    @Override
    public String[] getAllKeys() {
        return mSharedPreferences.getAllKeys();
    }

    @Override
    public Map<String, ?> getAll() {
        // May return null, passed through from the wrapped instance when it has no store.
        return mSharedPreferences.getAll();
    }
}
