package com.teltatra.core.sp;

import java.util.Map;

/**
 * Typed key/value store whose setters may be batched: breakCommit holds the writes until apply,
 * commit or applyAndReleaseBreak.
 */
public interface ICVSharedPreferences {
    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    float getFloat(String key, float defaultValue);

    String getString(String key, String defaultValue);

    void setBoolean(String key, boolean value);

    void setInt(String key, int value);

    void setFloat(String key, float value);

    void setLong(String key, long value);

    void setString(String key, String value);

    void remove(String key);

    boolean contains(String key);

    void breakCommit();

    void applyAndReleaseBreak();

    void apply();

    void commit();

    String[] getAllKeys();

    Map<String, ?> getAll();
}
