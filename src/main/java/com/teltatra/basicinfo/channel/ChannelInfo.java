/*
 * Works out two channel IDs and caches them in static fields. The current channel is always read
 * from the CHANNEL property of the bundled channel.ini asset. The active channel is written to a
 * file in the app's files dir on first resolution, so later starts keep that first value even if
 * the asset changes. readChannel is synchronized and runs its body once per process, guarded by
 * sHasReadChannel. Under isPhoenix, the active channel may instead come from the oldest of several
 * legacy .channel files, or be set to "10000" when isOldPhoenix finds data from an earlier
 * install.
 */
package com.teltatra.basicinfo.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 渠道号
 */

public class ChannelInfo {
    private static final String FILE_CHANNEL = "channel.ini";
    private static final String KEY_CHANNEL = "CHANNEL";

    /**
     * Once true, readChannel returns at once; the getters keep reading the cached fields directly.
     */
    private static boolean sHasReadChannel = false;
    private static String mCurrChannelID = "";
    private static String mActiveChannelID = "";

    /**
     * The unlocked empty check skips the lock on the common path; concurrent first calls all reach
     * the synchronized readChannel, which does the work once.
     */
    public static String getCurrentChannel() {
        if (TextUtils.isEmpty(mCurrChannelID)) {
            readChannel();
        }

        return mCurrChannelID;
    }

    public static String getActiveChannel() {
        if (TextUtils.isEmpty(mActiveChannelID)) {
            readChannel();
        }

        return mActiveChannelID;
    }

    private synchronized static void readChannel() {
        if (sHasReadChannel) {
            return;
        }

        // A stored value wins, so the active channel stays what it was when first resolved.
        String chnReadFromLocal = readChannelFromLocal();
        if (TextUtils.isEmpty(chnReadFromLocal)) {
            if (BasicInfoSettings.isPhoenix()) {
                // When isOldPhoenix sees data from an earlier install, the fixed value "10000"
                // replaces the asset channel.
                if (isOldPhoenix()) {
                    mActiveChannelID = "10000";
                } else {
                    mActiveChannelID = readCurrentChannelID();
                }
            } else {
                mActiveChannelID = readCurrentChannelID();
            }

            // Persisted so the next process start takes the stored branch above instead of
            // resolving again.
            saveChannelToLocal(mActiveChannelID.getBytes());
        } else {
            mActiveChannelID = chnReadFromLocal;
        }

        // The current channel comes from the asset whatever the active one is; if a branch above
        // already read it, this call returns the cached value.
        mCurrChannelID = readCurrentChannelID();
        sHasReadChannel = true;
    }

    /**
     * Loads channel.ini as a Java properties file and caches the trimmed CHANNEL value. A missing
     * asset, a read error or a missing key gives "0". Example: a line "CHANNEL=123 " with a
     * trailing space gives "123".
     */
    private static String readCurrentChannelID() {
        if (!TextUtils.isEmpty(mCurrChannelID)) {
            return mCurrChannelID;
        }

        String currentChannelID = "";
        InputStream mInput = null;
        try {
            mInput = FileUtils.getLocalAssetsInput(FILE_CHANNEL);
            if (null != mInput) {
                Properties properties = new Properties();
                properties.load(mInput);
                currentChannelID = properties.getProperty(KEY_CHANNEL);
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        } finally {
            if (null != mInput) {
                try {
                    mInput.close();
                } catch (IOException e) {
                }
            }
        }

        if (TextUtils.isEmpty(currentChannelID)) {
            currentChannelID = "0";
        }

        mCurrChannelID = currentChannelID.trim();
        return mCurrChannelID;
    }

    /**
     * Null or empty input is ignored.
     */
    private static void saveChannelToLocal(byte[] channel) {
        if (channel == null || channel.length <= 0)
            return;
        FileUtils.save(getChannelFile(), channel);
    }

    /**
     * Reads the stored active channel from the files-dir copy. Under isPhoenix, an empty result
     * falls back to getPhoenixChannel, and a value found there is copied into the files-dir file
     * so later reads find it directly.
     */
    private static String readChannelFromLocal() {
        String channel = "";
        File file = getChannelFile();

        if (file.exists()) {
            channel = FileUtils.getStringFromFile(file);
        }

        if (TextUtils.isEmpty(channel) && BasicInfoSettings.isPhoenix()) {
            channel = getPhoenixChannel();
            if (!TextUtils.isEmpty(channel)) {
                saveChannelToLocal(channel.getBytes());
            }
        }

        return channel;
    }

    /**
     * Path <files dir>/<package name>.channel, used by both the read and the save above.
     */
    private static File getChannelFile() {
        Context context = ContextHolder.getAppContext();

        File folder = context.getFilesDir();
        String packageName = ContextHolder.getPackageName();

        return new File(folder, packageName + ".channel");
    }

    /**
     * True if data from an earlier install is found: install_version_code above 0 in the
     * <package>_tapi preferences, or the key last_version_code or page_time in the default
     * preferences. Any throwable gives false.
     */
    public static boolean isOldPhoenix() {
        try {
            Context appContext = ContextHolder.getAppContext();
            SharedPreferences sp_tapi = appContext.getSharedPreferences(ContextHolder.getPackageName() + "_tapi", 0);
            SharedPreferences dft_sp = PreferenceManager.getDefaultSharedPreferences(appContext);

            boolean hasFlyVersionCode = dft_sp.contains("last_version_code");
            boolean hasQbVersionCode = dft_sp.contains("page_time");

            //文件版本判断
            int version_code = sp_tapi.getInt("install_version_code", 0);
            if (version_code > 0 || hasFlyVersionCode || hasQbVersionCode) {
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * 获取phoenix的渠道号，取最早修改的渠道文件
     */
    private static String getPhoenixChannel() {
        // Picks, from up to three candidate .channel files, the one with the earliest modification
        // time; tmpTime -1 means none found yet. Example: candidate 1 at 500 and candidate 2 at
        // 300 selects candidate 2, and candidate 3 at 400 is then skipped. Returns "" when no
        // candidate exists.
        String content = "";
        File file = null;
        // Method 1
        long tmpTime = -1;
        try {
            // Each candidate sits in its own try, so a failure here, such as getExternalFilesDir
            // returning null when external storage is unavailable, skips only this candidate.
            String sdcardPath = ContextHolder.getAppContext().getExternalFilesDir(null).getPath();
            // A separator is appended only when the path lacks one, so the joined path has exactly
            // one.
            sdcardPath = sdcardPath + (sdcardPath.endsWith(File.separator) ? "" : File.separator);
            String channelFilePath = sdcardPath + "PHXBrowser"
                    + File.separator + "." + "Application" + File.separator
                    + ContextHolder.getPackageName() + ".channel";

            File testfile = new File(channelFilePath);
            if (testfile.exists()) {
                tmpTime = testfile.lastModified();
                file = testfile;
            }
        } catch (Throwable ex) {
        }

        // Method 2:数据区内部
        try {
            String sdcardPath = ContextHolder.getAppContext().getFilesDir().getPath();
            sdcardPath = sdcardPath + (sdcardPath.endsWith(File.separator) ? "" : File.separator);
            String channelFilePath = sdcardPath + "." + "Application" + File.separator
                    + ContextHolder.getPackageName() + ".channel";
            File testfile = new File(channelFilePath);
            if (testfile.exists() && testfile.canRead()) {
                long modifiedTime = testfile.lastModified();
                // Taken when this file is older than candidate 1's, or when candidate 1 was
                // absent.
                if (modifiedTime < tmpTime || tmpTime == -1) {
                    tmpTime = modifiedTime;
                    file = testfile;
                }
            }
        } catch (Throwable ex) {
        }

        // Method 3: 内置存储卡
        try {
            File external = Environment.getExternalStorageDirectory();
            String sdcardPath = external.getPath();

            sdcardPath = sdcardPath + (sdcardPath.endsWith(File.separator) ? "" : File.separator);
            String channelFilePath = sdcardPath + "PHXBrowser"
                    + File.separator + "." + "Application" + File.separator
                    + ContextHolder.getPackageName() + ".channel";
            File testfile = new File(channelFilePath);
            if (testfile.exists() && testfile.canRead()) {
                long modifiedTime = testfile.lastModified();
                // This is the last candidate, so tmpTime needs no update after choosing it.
                if (modifiedTime < tmpTime || tmpTime == -1) {
                    file = testfile;
                }
            }
        } catch (Throwable ex) {
        }

        if (file != null) {
            content = FileUtils.getStringFromFile(file);
        }
        return content;
    }
}
