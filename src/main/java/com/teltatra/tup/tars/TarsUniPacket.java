/*
 * Builds and parses TUP request and response packets. On the sending side, a caller sets the
 * servant and function names and the request id, puts each parameter, and then calls encode. put
 * encodes every value into its own byte array at tag 0. On the receiving side, decode fills the
 * same fields from raw bytes, and getByClass turns one stored parameter back into a value using a
 * template. encodeName is handed to every nested stream, so it must be set before put, encode or
 * decode to take effect.
 */
package com.teltatra.tup.tars;

import com.teltatra.tup.call.ResponsePacket;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One TUP packet, used for both requests and responses: a 4-byte big-endian length (itself
 * included), then the fields 1 version (3), 2 packet type, 3 message type, 4 request id,
 * 5 servant, 6 function, 7 buffer, 8 timeout, 9 context and 10 status. The buffer is a map from
 * parameter name to the value encoded at tag 0.
 */
public class TarsUniPacket implements ResponsePacket {
    /**
     * One-entry templates that tell TarsInputStream the key and value types when decoding maps.
     * They are never written out.
     */
    private static final Map<String, String> STRING_MAP = Collections.singletonMap("", "");
    private static final Map<String, byte[]> DATA_MAP = Collections.singletonMap("", new byte[0]);

    private String encodeName = "UTF-8";
    private String classNamePrefs = "";
    private int requestId;
    private String servantName;
    private String funcName;
    private Map<String, byte[]> data = new HashMap<>();
    private Map<String, String> context = new HashMap<>();
    private Map<String, String> status = new HashMap<>();
    /**
     * Stays -1 until a decode completes. It then holds the packet's whole length, including the
     * 4-byte prefix.
     */
    private int packetSize = -1;

    public void setEncodeName(String encodeName) {
        this.encodeName = encodeName;
    }

    /** Package of the parameter classes; version 3 packets carry no type names, so it is kept only. */
    public void setProtocolClassNamePrefs(String classNamePrefs) {
        this.classNamePrefs = classNamePrefs;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public void setServantName(String servantName) {
        this.servantName = servantName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public <T> void put(String name, T value) {
        // Null is refused here because TarsOutputStream cannot encode null and would throw later
        // with less context.
        if (name == null || value == null) {
            throw new IllegalArgumentException("put null: " + name + "=" + value);
        }
        TarsOutputStream os = new TarsOutputStream();
        os.setServerEncoding(encodeName);
        // The value is encoded immediately, so changing the object after put does not change what
        // is sent.
        os.write(value, 0);
        data.put(name, os.toByteArray());
    }

    public void putContextData(String key, String value) {
        context.put(key, value);
    }

    /** Sets a status entry, such as STATUS_RESULT_CODE, as servers do on responses. */
    public void putStatus(String key, String value) {
        status.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getByClass(String name, T template) {
        byte[] bytes = data.get(name);
        if (bytes == null) {
            return null;
        }
        TarsInputStream is = new TarsInputStream(bytes);
        is.setServerEncoding(encodeName);
        return (T) is.read(template, 0, true);
    }

    public byte[] encode() {
        TarsOutputStream buffer = new TarsOutputStream();
        buffer.setServerEncoding(encodeName);
        // The parameter map is encoded on its own and then written as a byte array at tag 7. The
        // buffer field is therefore a Tars map nested inside a SIMPLE_LIST.
        buffer.write(data, 0);
        TarsOutputStream os = new TarsOutputStream();
        os.setServerEncoding(encodeName);
        // These are fixed values: version 3, packet type 0 and message type 0 here, with timeout 0
        // at tag 8.
        os.write(3, 1);
        os.write(0, 2);
        os.write(0, 3);
        os.write(requestId, 4);
        // servantName and funcName must be set before encode, because write(String) fails on null.
        os.write(servantName, 5);
        os.write(funcName, 6);
        os.write(buffer.toByteArray(), 7);
        os.write(0, 8);
        os.write(context, 9);
        os.write(status, 10);
        byte[] fields = os.toByteArray();
        // The length prefix counts itself. For example, 40 bytes of fields give a prefix of 44 and
        // a 44-byte array.
        return ByteBuffer.allocate(fields.length + 4).putInt(fields.length + 4).put(fields).array();
    }

    /** Decodes the packet at the start of body, which may hold more packets after it. */
    @Override
    @SuppressWarnings("unchecked")
    public void decode(byte[] body) {
        // The size is read big-endian from the first 4 bytes. A body shorter than 4 bytes throws
        // BufferUnderflowException.
        int size = ByteBuffer.wrap(body).getInt();
        // The size must cover its own prefix and fit within body. Any bytes after size are
        // ignored.
        if (size < 4 || size > body.length) {
            throw new IllegalStateException("bad packet size " + size + " of " + body.length);
        }
        TarsInputStream is = new TarsInputStream(Arrays.copyOfRange(body, 4, size));
        is.setServerEncoding(encodeName);
        // Fields 1 to 3 are skipped by find as it seeks tag 4. Tag 8 is likewise skipped on the
        // way to tag 9.
        requestId = is.read(0, 4, true);
        servantName = is.readString(5, true);
        funcName = is.readString(6, true);
        // The buffer at tag 7 is required. Its bytes are decoded as a separate stream holding the
        // map at tag 0.
        TarsInputStream buffer = new TarsInputStream(is.read(new byte[0], 7, true));
        buffer.setServerEncoding(encodeName);
        data = (Map<String, byte[]>) buffer.read(DATA_MAP, 0, true);
        // context and status are optional, and absent ones become empty maps, so the getters never
        // see null maps.
        Object map = is.read(STRING_MAP, 9, false);
        context = map == null ? new HashMap<>() : (Map<String, String>) map;
        map = is.read(STRING_MAP, 10, false);
        status = map == null ? new HashMap<>() : (Map<String, String>) map;
        // Set last, so packetSize stays -1 if any earlier step throws.
        packetSize = size;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    @Override
    public String getServantName() {
        return servantName;
    }

    @Override
    public String getFuncName() {
        return funcName;
    }

    @Override
    public int getIntStatus(String key, int defValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing key also returns defValue.
            return Integer.parseInt(status.get(key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public int getPacketSize() {
        return packetSize;
    }
}
