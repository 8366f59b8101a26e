/*
 * Holds the device guid (16 bytes) together with its validation bytes. A pair is accepted only if
 * 3DES-decrypting the validation with GUID_VALIDATE_KEY gives the guid in its first 16 bytes.
 * Pairs are stored DES-encrypted, as hex in BasicInfoSettings and as raw bytes in a file; the
 * constructor loads them once, trying preferences first and the file second. saveGuid swaps in a
 * new GuidInfo, writes both copies, notifies listeners and EventEmiter on a background thread, and
 * broadcasts within the package. A process that found no stored guid registers this object as the
 * receiver and force-reloads when another process saves one.
 */
package com.teltatra.basicinfo.guid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.teltatra.basicinfo.BasicInfoSettings;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.core.utils.cipher.DesUtils;
import com.teltatra.core.utils.file.FileUtils;
import com.tencent.common.manifest.EventEmiter;
import com.tencent.common.manifest.EventMessage;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.Cipher;

/**
 * guid管理类
 */

public class GuidManager extends BroadcastReceiver {
    public interface GuidChangeListener {
        void onGuidChanged();
    }

    public static final String EVENT_NAME_GUID_CHANGE = "CV_GUID_CHANGE";

    private final static String GUID_SHARED_PREFS_NAME = "user_guid_shared_preference_string";
    /**
     * Length of the guid itself; the decrypted stored blob holds the guid followed by the
     * validation bytes.
     */
    private static final int GUID_LENGTH = 16;
    // 24-byte 3DES key used to check the validation against the guid
    private static final byte[] GUID_VALIDATE_KEY = new byte[24];

    private static volatile GuidManager sInstance = null;

    /**
     * Copy-on-write set, so notifyGuidChange can iterate on a background thread while listeners
     * are added or removed; a listener added twice is held once.
     */
    private final CopyOnWriteArraySet<GuidChangeListener> mChangeListeners = new CopyOnWriteArraySet<>();

    public static GuidManager getInstance() {
        if (sInstance == null) {
            synchronized (GuidManager.class) {
                if (sInstance == null)
                    sInstance = new GuidManager();
            }
        }
        return sInstance;
    }

    /**
     * Serializes file writes in saveGuidToFile.
     */
    private Object sLock = new Object();
    GuidInfo guidInfo = null;

    /**
     * Volatile so the unlocked fast check in loadGuid sees the value set under the class lock.
     */
    private volatile boolean mHasLoadedGuid = false;

    /**
     * Starts with a 16-byte zero guid and null validation, so isValidate() is false until a stored
     * or saved guid replaces it.
     */
    private GuidManager() {
        guidInfo = new GuidInfo();
        guidInfo.guid = new byte[GUID_LENGTH];
        guidInfo.validation = null;
        guidInfo.guidString = ByteUtils.byteToHexString(guidInfo.guid);
        loadGuid(false);
    }

    /**
     * Receives the GUID_CHANGE broadcast sent by saveGuid in a process of this package. A guid
     * equal to the current one is ignored; otherwise the stored guid is force-reloaded off the
     * calling thread and listeners are notified.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra("guid")) {
            return;
        }
        final String guid = intent.getStringExtra("guid");
        if (!TextUtils.equals(guid, getGuidString())) {
            CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
                @Override
                public void run() {
                    loadGuid(true);
                    notifyGuidChange();
                }
            });
        }
    }

    public String getGuidString() {
        return guidInfo.guidString;
    }

    public byte[] getGuid() {
        return guidInfo.guid;
    }

    public byte[] getValidation() {
        return guidInfo.validation;
    }

    /**
     * True once a validated guid has been loaded or saved; the constructor's placeholder has no
     * validation.
     */
    public boolean isValidate() {
        return guidInfo.validation != null;
    }

    /**
     * Rejects pairs that fail isGuidValidate and ignores a guid equal to the current one, so
     * repeats cause no writes, events or broadcasts. The new GuidInfo is filled before it replaces
     * guidInfo, so a reader gets guid, validation and string from one object.
     */
    public void saveGuid(byte[] guidBytes, byte[] validation) {
        if (!isGuidValidate(guidBytes, validation)) {
            return;
        }
        String guidStr = ByteUtils.byteToHexString(guidBytes);
        if (TextUtils.equals(guidInfo.guidString, guidStr)) {
            return;
        }
        GuidInfo info = new GuidInfo();
        info.guid = guidBytes;
        info.validation = validation;
        info.guidString = guidStr;
        guidInfo = info;
        // Stored in both places, so loadGuid can fall back to the file when the preferences entry
        // is missing or fails validation.
        saveGuidToSharedPrefs(guidBytes, validation);
        saveGuidToFile(guidBytes, validation);
        notifyGuidChange();
        // The broadcast is limited to this package. A receiver registered in this process sees an
        // equal guid and ignores it.
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent();
                i.putExtra("guid", getGuidString());
                i.setPackage(ContextHolder.getPackageName());
                i.setAction("com.teltatra.guid.action.GUID_CHANGE");
                ContextHolder.getAppContext().sendBroadcast(i);
            }
        });
    }

    public void addChangeListener(GuidChangeListener listener) {
        if (listener == null) {
            return;
        }
        mChangeListeners.add(listener);
    }

    public void removeChangeListener(GuidChangeListener listener) {
        if (listener == null) {
            return;
        }
        mChangeListeners.remove(listener);
    }

    /**
     * Both the EventEmiter event and the listener calls run on the background executor, not on the
     * caller's thread.
     */
    private void notifyGuidChange() {
        CVExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                EventEmiter.getDefault().emit(new EventMessage(
                        EVENT_NAME_GUID_CHANGE, new Object()));

                for (GuidChangeListener listener : mChangeListeners) {
                    listener.onGuidChanged();
                }
            }
        });
    }

    /**
     * Without force, only the first call loads, guarded by the volatile flag and the class lock; a
     * forced load from onReceive always reloads.
     */
    private void loadGuid(boolean isForceLoad) {
        if (!isForceLoad) {
            if (mHasLoadedGuid)
                return;

            synchronized (GuidManager.class) {
                if (mHasLoadedGuid)
                    return;

                mHasLoadedGuid = true;
            }
        } else {
            mHasLoadedGuid = true;
        }

        // A valid file copy is written back to preferences, so the next load finds it there first.
        GuidInfo guidInfo = loadGuidFromSharedPrefs();
        // load from file
        if (guidInfo == null) {
            guidInfo = loadGuidFromFile();
            if (guidInfo != null) {
                saveGuidToSharedPrefs(guidInfo.guid, guidInfo.validation);
            }
        }

        // A failed load leaves the current guidInfo unchanged.
        if (guidInfo != null) {
            this.guidInfo = guidInfo;
        } else if (!isForceLoad) {
            // With no stored guid, it listens for a guid saved by another process. A forced load
            // comes from that receiver, which is registered already.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.teltatra.guid.action.GUID_CHANGE");
            ContextHolder.getAppContext().registerReceiver(this, filter);
        }
    }

    /**
     * Reads the hex string under GUID_SHARED_PREFS_NAME. An empty entry gives null, and so do
     * parse errors and data that fail validation in splitBytes.
     */
    private GuidInfo loadGuidFromSharedPrefs() {
        GuidInfo guidInfo = null;
        try {
            String guidStr = BasicInfoSettings.getInstance().getString(GUID_SHARED_PREFS_NAME, "");
            if (TextUtils.isEmpty(guidStr)) {
                return null;
            }
            byte[] temp = ByteUtils.hexStringToByte(guidStr);
            guidInfo = splitBytes(temp);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

        return guidInfo;
    }

    /**
     * Reverses the save path: DesEncrypt with mode 0 on the stored bytes (saves use mode 1), then
     * a split at GUID_LENGTH into guid and validation, mirroring comByte on save. Returns null
     * unless the pair passes isGuidValidate.
     */
    private GuidInfo splitBytes(byte[] temp) {
        byte[] decrypt = null;
        if (temp != null && temp.length > 0) {
            decrypt = DesUtils.DesEncrypt(DesUtils.MTT_KEY, temp, 0);
        }

        if (decrypt != null) {
            byte[] guid = ByteUtils.subByte(decrypt, 0, GUID_LENGTH);
            byte[] validation = ByteUtils.subByte(decrypt, GUID_LENGTH, -1);

            if (isGuidValidate(guid, validation)) {
                GuidInfo info = new GuidInfo();
                info.guid = guid;
                info.validation = validation;
                info.guidString = ByteUtils.byteToHexString(guid);
                return info;
            }
        }
        return null;
    }

    /**
     * Any error, including a missing or unreadable file, gives null, so loadGuid goes on to
     * register the receiver.
     */
    private GuidInfo loadGuidFromFile() {
        GuidInfo guidInfo = null;
        try {
            File file = getGuidFile();
            if (file == null) {
                return null;
            }

            byte[] buf = FileUtils.getByteArrayFromFile(file);
            guidInfo = splitBytes(buf);
        } catch (Throwable t) {
        }

        return guidInfo;
    }

    /**
     * Stores the hex string of the DES-encrypted guid followed by the validation. If encryption
     * fails, nothing is written and the old entry stays.
     */
    private void saveGuidToSharedPrefs(byte[] guid, byte[] validation) {
        byte[] encrypt = null;
        try {
            byte[] temp = ByteUtils.comByte(guid, validation);
            encrypt = DesUtils.DesEncrypt(DesUtils.MTT_KEY, temp, 1);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }

        if (encrypt != null) {
            BasicInfoSettings.getInstance().breakCommit();
            BasicInfoSettings.getInstance()
                    .setString(GUID_SHARED_PREFS_NAME, ByteUtils.byteToHexString(encrypt));
            BasicInfoSettings.getInstance().commit();
        }
    }

    /**
     * Writes the same encrypted bytes as the preferences copy, raw, to getGuidFile() under sLock.
     */
    private void saveGuidToFile(byte[] guid, byte[] validation) {
        synchronized (sLock) {
            File file = getGuidFile();
            if (file == null) {
                return;
            }

            byte[] temp = ByteUtils.comByte(guid, validation);
            byte[] encrypt = DesUtils.DesEncrypt(DesUtils.MTT_KEY, temp, 1);
            FileUtils.save(file, encrypt);
        }
    }

    /**
     * A pair is valid when both arrays are non-empty and not all zero, the guid has 16 bytes, and
     * 3DES-decrypting the validation with GUID_VALIDATE_KEY gives bytes whose first 16 equal the
     * guid. A decryption failure or an empty result means invalid.
     */
    private static boolean isGuidValidate(byte[] guid, byte[] validation) {
        if (isGuidInValid(guid) || isGuidInValid(validation))
            return false;

        if (guid.length != GUID_LENGTH)
            return false;

        boolean isSame = true;
        byte[] encryptData = null;
        try {
            encryptData = DesUtils.Des3Encrypt(GUID_VALIDATE_KEY, validation,
                    Cipher.DECRYPT_MODE);
        } catch (Throwable e) {
        }
        if (encryptData != null && encryptData.length != 0) {
            for (int i = 0; i < GUID_LENGTH; i++) {
                if (guid[i] != encryptData[i]) {
                    isSame = false;
                    break;
                }
            }
        } else {
            isSame = false;
        }

        return isSame;
    }

    /**
     * Null, empty and all-zero arrays count as invalid, which also rejects the constructor's
     * placeholder guid.
     */
    private static boolean isGuidInValid(byte[] guid) {
        if (guid == null || guid.length <= 0)
            return true;

        boolean isInvalid = true;
        for (byte g : guid) {
            if (g != 0) {
                isInvalid = false;
                break;
            }
        }
        return isInvalid;
    }

    /**
     * Path <files dir>/.Application/<package name>.idx, in the same .Application folder where
     * ChannelInfo looks for a .channel file.
     */
    private static File getGuidFile() {
        Context context = ContextHolder.getAppContext();
        File folder = new File(context.getFilesDir(), ".Application");
        String packageName = ContextHolder.getPackageName();
        return new File(folder, packageName + ".idx");
    }

    /**
     * saveGuid and loadGuid replace the whole instance instead of editing its fields, which keeps
     * the three fields consistent with each other.
     */
    static class GuidInfo {
        byte[] guid;
        byte[] validation;
        String guidString;
    }
}
