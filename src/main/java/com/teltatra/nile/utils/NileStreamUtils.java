/*
 * Read-all helpers built on Okio. Only the File overload closes what it opens, so readers and
 * input streams stay open for the caller to close.
 */
package com.teltatra.nile.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import okio.BufferedSource;
import okio.Okio;

public class NileStreamUtils {

    public static byte[] readBytes(File file) throws IOException {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readByteArray();
        }
    }

    /**
     * Reads all characters and encodes them as UTF-8.
     */
    public static byte[] readBytes(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) != -1; ) {
            builder.append(buffer, 0, n);
        }
        // Text is re-encoded as UTF-8 whatever charset the reader decoded with, so the bytes may
        // differ from the source's.
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        return Okio.buffer(Okio.source(in)).readByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        // The bytes are assumed to be UTF-8.
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
