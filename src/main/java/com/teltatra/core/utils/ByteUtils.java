package com.teltatra.core.utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public final class ByteUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtils() {
    }

    /**
     * Lower-case hex, two characters a byte; null gives "".
     */
    public static String byteToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[data[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Lenient: a character that is not a hex digit counts as 0 and an odd last character is
     * dropped, so any text gives an array and never an exception. Null gives an empty array.
     */
    public static byte[] hexStringToByte(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            out[i] = (byte) ((Math.max(hi, 0) << 4) | Math.max(lo, 0));
        }
        return out;
    }

    public static byte[] mergeByteData(byte[] first, byte[] second) {
        return comByte(first, second);
    }

    /**
     * Concatenates; a null part counts as empty.
     */
    public static byte[] comByte(byte[] first, byte[] second) {
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] mergeListByteData(List<byte[]> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (list != null) {
            for (byte[] data : list) {
                if (data != null) {
                    out.write(data, 0, data.length);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * count -1 takes everything from begin to the end.
     */
    public static byte[] subByte(byte[] src, int begin, int count) {
        int end = count == -1 ? src.length : begin + count;
        return Arrays.copyOfRange(src, begin, end);
    }

    public static boolean isEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
