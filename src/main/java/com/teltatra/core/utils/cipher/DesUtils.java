/*
 * Single-DES and triple-DES helpers over the JCE that catch every exception, log its stack trace
 * and return null, so callers must check for null.
 */
package com.teltatra.core.utils.cipher;

import com.teltatra.core.utils.LogUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public final class DesUtils {
    /**
     * Key for data kept on this device only.
     */
    public static final byte[] MTT_KEY = {0x46, 0x17, 0x4d, 0x06, 0x3b, 0x2F, 0x67, 0x5D};

    private DesUtils() {
    }

    /**
     * DES/ECB/PKCS5Padding. mode 1 encrypts, 0 decrypts; null on failure.
     */
    public static byte[] DesEncrypt(byte[] key, byte[] data, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // Only 1 encrypts; any other value, including Cipher.DECRYPT_MODE (2), decrypts.
            // DESKeySpec reads the first 8 key bytes and throws for fewer, which ends in null.
            cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * DESede/ECB/NoPadding with a 24-byte key; cipherMode is Cipher.ENCRYPT_MODE or
     * Cipher.DECRYPT_MODE. Null on failure.
     */
    public static byte[] Des3Encrypt(byte[] key, byte[] data, int cipherMode) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            // With NoPadding, data whose length is not a multiple of 8 makes doFinal throw, and
            // the result is null.
            cipher.init(cipherMode,
                    SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }
}
