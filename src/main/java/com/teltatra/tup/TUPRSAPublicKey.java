/*
 * Holds an RSA public key supplied as Base64 X.509 data, together with its MD5 and its bit length,
 * and builds the java.security Key on first use. A null MD5 makes the constructor throw. A parse
 * failure is logged and getKeyInstance returns null, so the next call tries again.
 */
package com.teltatra.tup;

import android.util.Base64;

import com.teltatra.core.utils.LogUtils;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public class TUPRSAPublicKey {
    private final byte[] keyMd5;
    private final byte[] keyBytes;
    private final int keyLength;
    private Key cachedKey = null;

    public TUPRSAPublicKey(String base64Data, byte[] md5, int length) {
        this.keyMd5 = md5;
        this.keyLength = length;
        this.keyBytes = Base64.decode(base64Data.getBytes(), Base64.DEFAULT);
        if (this.keyMd5 == null) {
            throw new IllegalStateException("Illegal key!");
        }
    }

    public Key getKeyInstance() {
        Key cpk;
        byte[] bPublicKeyData;
        if (this.cachedKey != null) {
            cpk = this.cachedKey;
            return cpk;
        } else {
            bPublicKeyData = this.keyBytes;
            if (bPublicKeyData != null && bPublicKeyData.length > 0) {
                try {
                    X509EncodedKeySpec spec = new X509EncodedKeySpec(bPublicKeyData);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    cpk = keyFactory.generatePublic(spec);
                    this.cachedKey = cpk;
                    return cpk;
                } catch (Throwable e) {
                    LogUtils.printStackTrace(e);
                }
            }
            return null;
        }
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    public byte[] getKeyMd5() {
        return this.keyMd5;
    }

    public int getKeySizeByte() {
        // Converts bits to bytes only for a positive multiple of 8: 2048 gives 256, while 2047 or
        // 0 gives -1.
        return this.keyLength > 0 && this.keyLength % 8 == 0 ? this.keyLength / 8 : -1;
    }
}
