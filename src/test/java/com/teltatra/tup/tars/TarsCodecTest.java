/*
 * Writes values of several widths and kinds under tags 0 to 5 and 16, then reads them back in tag
 * order. The first reader never asks for tag 4, so it must step over the byte array. The optional
 * read of the absent tag 6 gives null. A second reader jumps straight to tag 4, and a required
 * read of tag 9 throws IllegalStateException.
 */
package com.teltatra.tup.tars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.teltatra.remoteconfig.ConfigEntry;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class TarsCodecTest {

    @Test
    public void valuesOfEveryWidthRoundTripAndSkippedTagsAreSteppedOver() {
        ConfigEntry entry = new ConfigEntry();
        entry.key = "k";
        entry.enabled = false;
        ArrayList<ConfigEntry> entries = new ArrayList<>(Collections.singletonList(entry));
        // The 300 characters are more than a single byte can count.
        String longText = new String(new char[300]).replace('\0', 'x');
        TarsOutputStream os = new TarsOutputStream();
        // -1L << 40 is -1099511627776, a value that needs more than 32 bits.
        os.write(-1L << 40, 0);
        os.write(300, 1);
        os.write(-2, 2);
        os.write(longText, 3);
        os.write(new byte[]{1, 2}, 4);
        os.write(entries, 5);
        os.write(Collections.singletonMap("a", "b"), 16);

        TarsInputStream is = new TarsInputStream(os.toByteArray());
        assertEquals(-1L << 40, is.read(0L, 0, true));
        assertEquals(300, is.read(0, 1, true));
        assertEquals(-2, is.read(0, 2, true));
        assertEquals(longText, is.readString(3, true));
        // The list that is passed in acts as a prototype that tells the reader which element type
        // to decode.
        ArrayList<?> list = (ArrayList<?>) is.read(entries, 5, true);
        assertEquals("k", ((ConfigEntry) list.get(0)).key);
        assertEquals(false, ((ConfigEntry) list.get(0)).enabled);
        assertNull(is.read(new byte[0], 6, false));
        assertEquals("b", ((Map<?, ?>) is.read(Collections.singletonMap("", ""), 16, true)).get("a"));

        TarsInputStream again = new TarsInputStream(os.toByteArray());
        assertArrayEquals(new byte[]{1, 2}, again.read(new byte[0], 4, true));
        assertThrows(IllegalStateException.class, () -> again.read(0, 9, true));
    }
}
