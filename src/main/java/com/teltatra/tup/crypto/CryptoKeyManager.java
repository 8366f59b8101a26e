/*
 * Holds one process-wide session key and token plus an encryption type, caching both in memory and
 * persisting them to SharedPreferences. getToken lazily loads a stored, unexpired token and
 * otherwise creates a random key with no token. saveToken persists and installs a session, and
 * clearToken invalidates a session and drops it from memory and storage. The type is 1 or 2:
 * downgradeEncryptType lowers 2 to 1, and a load more than a day after that change raises it back
 * to 2.
 */
package com.teltatra.tup.crypto;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.HexUtils;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.prefs.PrefsProvider;

import java.security.SecureRandom;

public class CryptoKeyManager {

    /**
     * Created lazily through double-checked locking in getInstance; volatile makes the fully built
     * instance visible to other threads.
     */
    private static volatile CryptoKeyManager instance;

    // 加密类型, 0 表示尚未从存储中加载, 加载后为 1 或 2
    private volatile byte encryptType = 0;

    // token信息
    private volatile CryptoSession token = null;

    private Object tokenLock = new Object();
    private Object typeLock = new Object();

    private CryptoKeyManager() {

    }

    /**
     * Also stamps the change time, which getEncryptType compares against to decide when type 1 may
     * go back to 2.
     */
    private void saveEncryptType(int encryptType) {
        SharedPreferences prefs = PrefsProvider.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key_tup_rsa_aes_encrypt_type", encryptType);
        editor.putLong(
                "key_last_modify_tup_encrypt_time", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Two 8-byte random arrays are merged into the key; the session has no token and an expiry of
     * 0.
     */
    private CryptoSession generateKey() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes1 = new byte[8];
        byte[] bytes2 = new byte[8];
        secureRandom.nextBytes(bytes1);
        secureRandom.nextBytes(bytes2);

        byte[] key = ByteUtils.mergeByteData(bytes1, bytes2);
        return new CryptoSession(key, null, 0);
    }

    public static CryptoKeyManager getInstance() {

        if (instance == null) {
            synchronized (CryptoKeyManager.class) {
                if (instance == null) {
                    instance = new CryptoKeyManager();
                }
            }
        }

        return instance;
    }

    /**
     * Reads the stored entry as key-hex;token;expiry. For example, "ab;t;99" splits into three
     * parts. Any other shape, an empty key or token, or an expired session yields null.
     */
    private CryptoSession loadToken() {
        SharedPreferences prefs = PrefsProvider.getInstance().getPreferences();
        String device = prefs.getString("key_tup_token", "");
        if (TextUtils.isEmpty(device)) {
            return null;
        }

        String[] split = device.split(";");
        if (split == null || split.length != 3) {
            return null;
        }

        byte[] secretKey = HexUtils.hexStr2Bytes(split[0]);
        String token = split[1];
        // A non-numeric expiry throws NumberFormatException out of this method; getToken catches
        // it and falls back to a new key.
        long expiredTime = Long.parseLong(split[2]);
        if (secretKey == null || secretKey.length <= 0 || TextUtils.isEmpty(token)) {
            return null;
        }

        CryptoSession session = new CryptoSession(secretKey, token, expiredTime);
        if (session.isExpired()) {
            return null;
        }

        return session;
    }

    public void downgradeEncryptType() {
        synchronized (typeLock) {
            // Only 2 is lowered; 0 (not yet loaded) and 1 are left unchanged.
            if (this.encryptType != 2) {
                return;
            }
            this.encryptType = 1;
            saveEncryptType(this.encryptType);
        }
    }

    public void clearToken(CryptoSession session) {
        // 参数验证.
        if (session == null) {
            return;
        }

        // The session is invalidated before taking the lock, so it is marked unusable even if it
        // is no longer the current token.
        session.invalidate();

        synchronized (tokenLock) {
            // 如果内部令牌存在且是同一个令牌, 则删除它
            if (this.token == session) {
                this.token = null;
            }

            // 如果存储的令牌不为空且和参数令牌相等, 则删除它
            CryptoSession localToken = loadToken();
            if (localToken != null && TextUtils.equals(localToken.getToken(), session.getToken())) {
                SharedPreferences prefs = PrefsProvider.getInstance().getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("key_tup_token");
                editor.commit();
            }
        }
    }

    public CryptoSession getToken() {
        // The unlocked read skips the lock while the cached token is valid; the second check under
        // the lock stops two threads from loading at the same time.
        if (this.token == null || this.token.isExpired()) {
            // 加锁
            synchronized (tokenLock) {
                if (this.token == null || this.token.isExpired()) {
                    // 从SharedPreferences中重新加载
                    try {
                        this.token = loadToken();
                    } catch (Throwable e) {
                        LogUtils.printStackTrace(e);
                    }

                    // 如果没有查询到有效令牌, 则使用一个新的无令牌随机密钥
                    if (this.token == null || this.token.isExpired()) {
                        this.token = generateKey();
                    }
                }
            }
        }

        return this.token;
    }

    public void saveToken(CryptoSession token) {
        // 参数检查.
        if (token == null || token.isExpired()) {
            return;
        }
        synchronized (tokenLock) {
            // 保存令牌.
            String device = token.toCacheString();
            if (!TextUtils.isEmpty(device)) {
                SharedPreferences prefs = PrefsProvider.getInstance().getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("key_tup_token", device);
                editor.commit();
            }

            // The token is installed in memory even when toCacheString is empty and nothing was
            // persisted.
            this.token = token;
        }
    }

    public byte getEncryptType() {
        synchronized (typeLock) {
            // A non-zero value means the type was already loaded in this process, so storage is
            // read only once.
            if (this.encryptType != 0) {
                return this.encryptType;
            }

            SharedPreferences prefs = PrefsProvider.getInstance().getPreferences();

            byte encryptType =
                    (byte)
                            prefs.getInt(
                                    "key_tup_rsa_aes_encrypt_type",
                                    2);

            long lastModify = PrefsProvider.getInstance().getPreferences().getLong(
                    "key_last_modify_tup_encrypt_time", 0);
            // True when the last change is more than 86,400,000 ms old, or when no change was ever
            // recorded, because the default is 0.
            boolean remainUp = ((System.currentTimeMillis() - lastModify)
                    > 24 * 60 * 60 * 1000);
            // A stored 5 becomes 1 and is saved; a stored 1 last changed 25 hours ago becomes 2; a
            // stored 2, or the default when nothing is stored, is kept.
            if (encryptType != 1
                    && encryptType != 2) {
                encryptType = 1;
                saveEncryptType(encryptType);

            } else if (encryptType == 1 && remainUp) {
                encryptType = 2;
                saveEncryptType(encryptType);
            }

            this.encryptType = encryptType;
            return this.encryptType;
        }
    }
}
