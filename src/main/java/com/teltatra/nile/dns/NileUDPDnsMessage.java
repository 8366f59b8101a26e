/*
 * Builds a recursion-desired A query for one name and turns the matching reply into NileDnsData.
 * parseResponse walks the reply in wire order: header, echoed questions, then answers, keeping
 * only 4-byte A records.
 */
package com.teltatra.nile.dns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes a DNS A query and reads the A records of its answer (RFC 1035).
 */
public class NileUDPDnsMessage {
    private static final int TYPE_A = 1;
    private static final int CLASS_IN = 1;

    public static byte[] buildQuery(String domain, int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // header: id, flags RD, QDCOUNT 1, ANCOUNT, NSCOUNT, ARCOUNT 0
        writeShort(out, id);
        // 0x0100 sets only the RD bit: a standard query asking the server to recurse.
        writeShort(out, 0x0100);
        writeShort(out, 1);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0);
        // Each label becomes a length byte plus its ASCII bytes: "a.bc" gives 1 'a' 2 'b' 'c', and
        // the zero byte below ends the name.
        for (String label : domain.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        writeShort(out, TYPE_A);
        writeShort(out, CLASS_IN);
        return out.toByteArray();
    }

    /**
     * Reads as far as the header counts say, so trailing padding in the buffer is ignored.
     */
    public static NileDnsData[] parseResponse(byte[] response, int id, String domain)
            throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(response);
        try {
            // The id is read unsigned, so it matches only an id in 0..65535, the range buildQuery
            // writes.
            int answerId = buffer.getShort() & 0xffff;
            int flags = buffer.getShort() & 0xffff;
            if (answerId != id) {
                throw new IOException("dns answer id " + answerId + " does not match " + id);
            }
            // 0x8000 is the QR bit that marks a reply; the low four bits are RCODE, which must be
            // 0 for no error.
            if ((flags & 0x8000) == 0 || (flags & 0x000f) != 0) {
                throw new IOException("dns answer flags " + Integer.toHexString(flags));
            }
            int questions = buffer.getShort() & 0xffff;
            int answers = buffer.getShort() & 0xffff;
            buffer.position(12);
            for (int i = 0; i < questions; i++) {
                skipName(buffer);
                buffer.position(buffer.position() + 4);
            }
            List<NileDnsData> records = new ArrayList<>();
            for (int i = 0; i < answers; i++) {
                skipName(buffer);
                int type = buffer.getShort() & 0xffff;
                buffer.getShort();
                long ttl = buffer.getInt() & 0xffffffffL;
                int length = buffer.getShort() & 0xffff;
                if (type == TYPE_A && length == 4) {
                    String ip = (buffer.get() & 0xff) + "." + (buffer.get() & 0xff) + "."
                            + (buffer.get() & 0xff) + "." + (buffer.get() & 0xff);
                    // The TTL is in seconds on the wire and is scaled by 1000 here.
                    records.add(new NileDnsData(domain, ip, ttl * 1000));
                } else {
                    // Non-A records, such as CNAMEs, are skipped by their RDLENGTH.
                    buffer.position(buffer.position() + length);
                }
            }
            return records.toArray(new NileDnsData[0]);
        } catch (RuntimeException e) {
            // Underflow or a bad position throws a RuntimeException, which is reported as an
            // IOException.
            throw new IOException("malformed dns answer", e);
        }
    }

    /**
     * Skips a name: labels ending with a zero byte, or with a 2-byte compression pointer.
     */
    private static void skipName(ByteBuffer buffer) {
        int length;
        while ((length = buffer.get() & 0xff) != 0) {
            // Top two bits set mark a compression pointer; its second byte is read and the name
            // ends there, without following the pointer.
            if ((length & 0xc0) == 0xc0) {
                buffer.get();
                return;
            }
            buffer.position(buffer.position() + length);
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        // write(int) keeps only the low 8 bits, so these two calls write the value big-endian.
        out.write(value >> 8);
        out.write(value);
    }
}
