/*
 * Encodes Tars fields into an in-memory buffer; toByteArray returns everything written so far.
 * Each typed write emits a head byte and then the payload. write(Object) dispatches on the runtime
 * type, so collections and maps recurse through it for each element. The type codes below are
 * shared with TarsInputStream through a static import, so both sides must keep the same numbering.
 */
package com.teltatra.tup.tars;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

/**
 * Writes Tars fields: a head byte (tag in the high nibble, type in the low one; tags from 15 up
 * take a second byte), then the value. Integers take the smallest form that holds them. Null
 * values throw, so a struct with a missing required field fails to encode.
 */
public class TarsOutputStream {
    /**
     * Type codes stored in the low nibble of each head byte.
     */
    static final int BYTE = 0;
    static final int SHORT = 1;
    static final int INT = 2;
    static final int LONG = 3;
    static final int FLOAT = 4;
    static final int DOUBLE = 5;
    static final int STRING1 = 6;
    static final int STRING4 = 7;
    static final int MAP = 8;
    static final int LIST = 9;
    static final int STRUCT_BEGIN = 10;
    static final int STRUCT_END = 11;
    static final int ZERO_TAG = 12;
    static final int SIMPLE_LIST = 13;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Charset charset = Charset.forName("UTF-8");

    public void setServerEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void writeHead(int type, int tag) {
        if (tag < 15) {
            // For example, tag 4 with type INT becomes the single byte 0x42.
            out.write((tag << 4) | type);
        } else {
            out.write(0xF0 | type);
            // ByteArrayOutputStream.write keeps only the low 8 bits, so tags must stay below 256.
            out.write(tag);
        }
    }

    /**
     * Writes the lowest bytes of v, most significant first. For example, 300 in 2 bytes gives 0x01
     * 0x2C.
     */
    private void writeRaw(long v, int bytes) {
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
            out.write((int) (v >> shift));
        }
    }

    public void write(boolean b, int tag) {
        write(b ? 1 : 0, tag);
    }

    public void write(int n, int tag) {
        write((long) n, tag);
    }

    public void write(long n, int tag) {
        // Zero takes only a head byte and no payload.
        if (n == 0) {
            writeHead(ZERO_TAG, tag);
        } else if (n >= Byte.MIN_VALUE && n <= Byte.MAX_VALUE) {
            writeHead(BYTE, tag);
            writeRaw(n, 1);
        } else if (n >= Short.MIN_VALUE && n <= Short.MAX_VALUE) {
            writeHead(SHORT, tag);
            writeRaw(n, 2);
        } else if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
            writeHead(INT, tag);
            writeRaw(n, 4);
        } else {
            writeHead(LONG, tag);
            writeRaw(n, 8);
        }
    }

    public void write(String s, int tag) {
        byte[] bytes = s.getBytes(charset);
        // The length counts encoded bytes, not characters, so a multi-byte charset can push a
        // shorter string past 255 and into the 4-byte length form.
        if (bytes.length > 255) {
            writeHead(STRING4, tag);
            writeRaw(bytes.length, 4);
        } else {
            writeHead(STRING1, tag);
            writeRaw(bytes.length, 1);
        }
        out.write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int tag) {
        writeHead(SIMPLE_LIST, tag);
        // The inner BYTE head at tag 0 marks the element type; TarsInputStream reads it and
        // discards it. The length goes through write(int) and so takes its smallest form.
        writeHead(BYTE, 0);
        write(bytes.length, 0);
        out.write(bytes, 0, bytes.length);
    }

    public void write(TarsStruct struct, int tag) {
        writeHead(STRUCT_BEGIN, tag);
        struct.writeTo(this);
        // The end marker closes the struct. Readers rely on it to skip fields they do not know and
        // to stop scans for nested fields.
        writeHead(STRUCT_END, 0);
    }

    public void write(Collection<?> list, int tag) {
        writeHead(LIST, tag);
        // The count is written at tag 0 and each item also at tag 0, which is how TarsInputStream
        // reads a list back.
        write(list.size(), 0);
        for (Object item : list) {
            write(item, 0);
        }
    }

    public void write(Map<?, ?> map, int tag) {
        writeHead(MAP, tag);
        write(map.size(), 0);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            write(entry.getKey(), 0);
            // Keys are written at tag 0 and values at tag 1. Entries follow the map's iteration
            // order, so a HashMap gives no fixed byte order.
            write(entry.getValue(), 1);
        }
    }

    public void write(Object o, int tag) {
        if (o instanceof String) {
            write((String) o, tag);
        } else if (o instanceof Boolean) {
            write(((Boolean) o).booleanValue(), tag);
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte || o instanceof Long) {
            write(((Number) o).longValue(), tag);
        } else if (o instanceof byte[]) {
            write((byte[]) o, tag);
        } else if (o instanceof TarsStruct) {
            write((TarsStruct) o, tag);
        } else if (o instanceof Collection) {
            write((Collection<?>) o, tag);
        } else if (o instanceof Map) {
            write((Map<?, ?>) o, tag);
        } else {
            throw new IllegalArgumentException("cannot write " + o + " at tag " + tag);
        }
    }
}
