/*
 * Decodes Tars fields from a byte array by tag. Each public read calls find, which scans forward
 * from the shared buffer position. It skips fields with smaller tags until it reaches the tag
 * asked for, a larger tag or a struct end. Because the position only moves forward, callers must
 * read fields in rising tag order, and a field already passed cannot be found again. Lists, maps
 * and nested structs are read by recursing through the same read methods. Counts use tag 0, list
 * elements and map keys use tag 0, and map values use tag 1.
 */
package com.teltatra.tup.tars;

import static com.teltatra.tup.tars.TarsOutputStream.*;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what TarsOutputStream writes. Fields are looked up in rising tag order: an absent
 * optional field gives the default (null for objects), an absent required one throws. Lists and
 * maps take their element types from the first element or entry of the template.
 */
public class TarsInputStream {
    private final ByteBuffer in;
    private Charset charset = Charset.forName("UTF-8");
    /**
     * Low nibble of the last head read. find, skipValue and every value reader branch on it, so
     * readHead must run before any of them.
     */
    private int type;

    public TarsInputStream(byte[] bytes) {
        in = ByteBuffer.wrap(bytes);
    }

    public void setServerEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    private int readHead() {
        int b = in.get() & 0xFF;
        type = b & 0x0F;
        int tag = b >> 4;
        // Tag 15 in the high nibble means the real tag is in the next byte, as
        // TarsOutputStream.writeHead writes it. For example, head 0xF2 followed by 0x14 gives tag
        // 20 with type INT.
        return tag == 15 ? in.get() & 0xFF : tag;
    }

    /** Moves past the head of the field with this tag; false, and nothing consumed, if absent. */
    private boolean find(int tag, boolean isRequire) {
        while (in.hasRemaining()) {
            int pos = in.position();
            int headTag = readHead();
            // A struct end or a larger tag means the wanted field is absent. The position is
            // rewound so a later find for a higher tag, or skipToStructEnd, reads this head again.
            // Stopping at STRUCT_END keeps reads inside a nested struct from running past its end.
            if (type == STRUCT_END || headTag > tag) {
                in.position(pos);
                break;
            }
            if (headTag == tag) {
                return true;
            }
            // Fields with smaller tags are passed over whole. For example, asking for tag 4 when
            // tags 1, 2 and 3 come first skips all three.
            skipValue();
        }
        // If the buffer ran out or a larger tag was met, a required field throws. An optional one
        // returns false with the position left at the head that stopped the scan.
        if (isRequire) {
            throw new IllegalStateException("required tag " + tag + " not found");
        }
        return false;
    }

    private void skipValue() {
        switch (type) {
            case BYTE: in.get(); break;
            case SHORT: in.getShort(); break;
            case INT: case FLOAT: in.getInt(); break;
            case LONG: case DOUBLE: in.getLong(); break;
            case STRING1: case STRING4: readStringValue(); break;
            case LIST: case MAP:
                // The element count follows the head as a required int at tag 0. A map stores a
                // key and a value per entry, so 3 entries mean 6 values to skip.
                int fields = type == MAP ? 2 : 1;
                int n = read(0, 0, true) * fields;
                for (int i = 0; i < n; i++) {
                    readHead();
                    skipValue();
                }
                break;
            case SIMPLE_LIST: readBytesValue(); break;
            case STRUCT_BEGIN: skipToStructEnd(); break;
            // Neither type has a payload; ZERO_TAG stands for the number 0.
            case STRUCT_END: case ZERO_TAG: break;
            default: throw new IllegalStateException("bad type " + type);
        }
    }

    private void skipToStructEnd() {
        // Consumes heads and values, including nested structs through skipValue, until it has read
        // a STRUCT_END head. Because find rewinds before a STRUCT_END, this is where that end head
        // is actually consumed.
        do {
            readHead();
            skipValue();
        } while (type != STRUCT_END);
    }

    private long readNumber() {
        switch (type) {
            // Numbers are big-endian and signed, since ByteBuffer defaults to big-endian, and they
            // widen to long. A byte 0xFB reads as -5.
            case ZERO_TAG: return 0;
            case BYTE: return in.get();
            case SHORT: return in.getShort();
            case INT: return in.getInt();
            case LONG: return in.getLong();
            default: throw new IllegalStateException("type " + type + " is no number");
        }
    }

    private String readStringValue() {
        int len;
        if (type == STRING1) {
            // A STRING1 length is one unsigned byte, so at most 255. A STRING4 length is a 4-byte
            // int.
            len = in.get() & 0xFF;
        } else if (type == STRING4) {
            len = in.getInt();
        } else {
            throw new IllegalStateException("type " + type + " is no string");
        }
        byte[] bytes = new byte[len];
        in.get(bytes);
        return new String(bytes, charset);
    }

    private byte[] readBytesValue() {
        if (type != SIMPLE_LIST) {
            throw new IllegalStateException("type " + type + " is no byte array");
        }
        // The inner head, written as BYTE at tag 0, is read only to move past it. The byte count
        // then follows as an int at tag 0, and then the raw bytes.
        readHead();
        byte[] bytes = new byte[read(0, 0, true)];
        in.get(bytes);
        return bytes;
    }

    private TarsStruct readStructValue(TarsStruct template) {
        if (type != STRUCT_BEGIN) {
            throw new IllegalStateException("type " + type + " is no struct");
        }
        TarsStruct struct = template.newInit();
        // readFrom reads only the tags the struct knows. skipToStructEnd then passes over any
        // remaining fields and consumes the end marker, so unknown fields from the sender do not
        // break decoding.
        struct.readFrom(this);
        skipToStructEnd();
        return struct;
    }

    private Object readValue(Object template) {
        if (template instanceof String) {
            return readStringValue();
        } else if (template instanceof Boolean) {
            // Any nonzero number reads as true.
            return readNumber() != 0;
        } else if (template instanceof Integer) {
            // The long is cast to int, so values wider than 32 bits lose their high bits.
            return (int) readNumber();
        } else if (template instanceof Long) {
            return readNumber();
        } else if (template instanceof byte[]) {
            return readBytesValue();
        } else if (template instanceof TarsStruct) {
            return readStructValue((TarsStruct) template);
        } else if (template instanceof List && type == LIST) {
            Object element = ((List<?>) template).get(0);
            int n = read(0, 0, true);
            ArrayList<Object> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(read(element, 0, true));
            }
            return list;
        } else if (template instanceof Map && type == MAP) {
            Map.Entry<?, ?> entry = ((Map<?, ?>) template).entrySet().iterator().next();
            int n = read(0, 0, true);
            HashMap<Object, Object> map = new HashMap<>();
            for (int i = 0; i < n; i++) {
                Object key = read(entry.getKey(), 0, true);
                // Keys are read at tag 0 and values at tag 1, matching
                // TarsOutputStream.write(Map). A repeated key keeps its last value.
                map.put(key, read(entry.getValue(), 1, true));
            }
            return map;
        }
        throw new IllegalStateException("cannot read type " + type + " as " + template);
    }

    public boolean read(boolean def, int tag, boolean isRequire) {
        return find(tag, isRequire) ? readNumber() != 0 : def;
    }

    public int read(int def, int tag, boolean isRequire) {
        return find(tag, isRequire) ? (int) readNumber() : def;
    }

    public long read(long def, int tag, boolean isRequire) {
        return find(tag, isRequire) ? readNumber() : def;
    }

    public String read(String def, int tag, boolean isRequire) {
        return find(tag, isRequire) ? readStringValue() : def;
    }

    /**
     * The null default means an absent optional string gives null.
     */
    public String readString(int tag, boolean isRequire) {
        return read((String) null, tag, isRequire);
    }

    /**
     * The template only selects this overload; an absent optional field gives null.
     */
    public byte[] read(byte[] template, int tag, boolean isRequire) {
        return find(tag, isRequire) ? readBytesValue() : null;
    }

    public TarsStruct read(TarsStruct template, int tag, boolean isRequire) {
        return find(tag, isRequire) ? readStructValue(template) : null;
    }

    /**
     * The result is an Object, built from the template's runtime type; callers cast it.
     */
    public <T> Object read(T template, int tag, boolean isRequire) {
        return find(tag, isRequire) ? readValue(template) : null;
    }
}
