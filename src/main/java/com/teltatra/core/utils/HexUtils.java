/*
 * Thin aliases for the ByteUtils hex conversion, so null and malformed input behave exactly as
 * they do there.
 */
package com.teltatra.core.utils;

public final class HexUtils {
    private HexUtils() {
    }

    public static String bytes2HexStr(byte[] data) {
        return ByteUtils.byteToHexString(data);
    }

    public static byte[] hexStr2Bytes(String hex) {
        return ByteUtils.hexStringToByte(hex);
    }
}
