/*
 * Stateless AES and RSA helpers over the JCE. Every AES entry point goes through aes, which picks
 * ECB or CBC by whether an IV is given. Checked exceptions pass to the caller unchanged.
 */
package com.teltatra.tup.crypto;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES for bodies and headers: without IV (encrypt=12) it is ECB, with IV (encrypt=17) CBC, both
 * PKCS5-padded. RSA wraps the AES key with the transformation the caller names.
 */
public class CryptoUtils {

    /** 16 URL-safe characters; their bytes are the CBC IV. */
    public static String generateIv() {
        // 12 random bytes encode to exactly 16 Base64 characters with no padding, and those ASCII
        // characters give the 16-byte IV that AES-CBC needs.
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static byte[] aes(int mode, byte[] data, Key key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // The key's length, 16, 24 or 32 bytes, sets the AES key size; other lengths fail at init.
        Cipher cipher = Cipher.getInstance(iv == null ? "AES/ECB/PKCS5Padding" : "AES/CBC/PKCS5Padding");
        if (iv == null) {
            // ECB takes no IV, so init must not be given one.
            cipher.init(mode, key);
        } else {
            // CBC needs a 16-byte IV; another length throws InvalidAlgorithmParameterException.
            cipher.init(mode, key, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    public static byte[] aesEncrypt(byte[] data, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return aes(Cipher.ENCRYPT_MODE, data, key, null);
    }

    public static byte[] aesEncryptWithIv(byte[] data, Key key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return aes(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] aesDecrypt(byte[] data, Key key) throws Exception {
        return aes(Cipher.DECRYPT_MODE, data, key, null);
    }

    public static byte[] aesDecryptWithIv(byte[] data, Key key, byte[] iv) throws Exception {
        return aes(Cipher.DECRYPT_MODE, data, key, iv);
    }

    public static byte[] rsaEncrypt(byte[] data, Key publicKey, String transformation) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // RSA only takes input shorter than the key modulus minus the padding overhead; longer
        // data makes doFinal throw.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }
}
