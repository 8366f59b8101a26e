/*
 * Turns a struct into its bare field bytes and back, with no struct begin or end markers and no
 * packet header.
 */
package com.teltatra.tup.tars;

/**
 * Bare struct encoding, with no packet around it, for keeping structs as bytes.
 */
public class TarsUtils {

    public static byte[] jce2Bytes(TarsStruct struct) {
        TarsOutputStream os = new TarsOutputStream();
        struct.writeTo(os);
        return os.toByteArray();
    }

    public static <T extends TarsStruct> T parseRawData(Class<T> cls, byte[] data) {
        try {
            // Unlike TarsStruct.newInit, this does not call setAccessible. A no-argument
            // constructor that cannot be accessed from here therefore fails, wrapped as
            // IllegalStateException.
            T struct = cls.getDeclaredConstructor().newInstance();
            struct.readFrom(new TarsInputStream(data));
            return struct;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls.getName(), e);
        }
    }
}
