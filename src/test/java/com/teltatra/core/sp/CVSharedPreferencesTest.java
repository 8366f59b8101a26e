/*
 * Runs one sequence of writes, reads, grouped edits and clearing against each CVSharedPreferences
 * backend: plain SharedPreferences, MMKV, and the content-provider form used outside the main
 * process. Two further tests cover MMKV taking old SharedPreferences values through the provider
 * from another process, and a provider query that gives a type but no default.
 */
package com.teltatra.core.sp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.sys.ThreadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CVSharedPreferencesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ContextHolder.initAppContext(context);
    }

    @After
    public void tearDown() {
        // setIsMainProcess is a process-wide setting, so it is set back to true after each test,
        // whatever that test set it to.
        ThreadUtils.setIsMainProcess(true);
    }

    private static void exercise(CVSharedPreferences sp) {
        sp.setInt("i", 7);
        // 1L << 40 (1,099,511,627,776) doesn't fit an int; its low 32 bits are all zero, so a
        // value cut to an int would read back as 0.
        sp.setLong("l", 1L << 40);
        sp.setFloat("f", 1.5f);
        sp.setBoolean("b", true);
        sp.setString("s", "a");
        assertEquals(7, sp.getInt("i", 0));
        assertEquals(1L << 40, sp.getLong("l", 0));
        assertEquals(1.5f, sp.getFloat("f", 0), 0);
        assertTrue(sp.getBoolean("b", false));
        assertEquals("a", sp.getString("s", null));
        assertEquals(3, sp.getInt("missing", 3));

        // The edits made after breakCommit are checked only once commit has run: "i" must be gone
        // and "s" must be "b".
        sp.breakCommit();
        sp.setString("s", "b");
        sp.remove("i");
        sp.commit();
        assertFalse(sp.contains("i"));
        assertEquals("b", sp.getString("s", null));
        String[] keys = sp.getAllKeys();
        Arrays.sort(keys);
        // The keys left are b, f, l and s, since i was removed; getAllKeys has no set order, hence
        // the sort.
        assertArrayEquals(new String[]{"b", "f", "l", "s"}, keys);
        assertEquals(Boolean.TRUE, sp.getAll().get("b"));

        sp.clear();
        assertEquals(0, sp.getAll().size());
    }

    @Test
    public void plainSharedPreferences() {
        exercise(CVSharedPreferences.buildSimpleSharedPreferences(context, "test_sp"));
    }

    @Test
    public void mmkv() {
        exercise(CVSharedPreferences.buildMMKVPreferences(context, "test_mmkv"));
    }

    @Test
    public void contentProviderInOtherProcess() {
        ThreadUtils.setIsMainProcess(false);
        exercise(CVSharedPreferences.buildContentProviderSharedPreferences(context, "test_cp"));
    }

    @Test
    public void mmkvImportsThroughProviderOnce() {
        context.getSharedPreferences("test_import", Context.MODE_PRIVATE).edit().putString("k", "old").commit();
        ThreadUtils.setIsMainProcess(false);
        // The final true makes the MMKV instance pick up the value written through plain
        // SharedPreferences, reading it through the provider because the process is marked as not
        // the main one.
        CVSharedPreferences sp = CVSharedPreferences.buildMMKVPreferences(context, "test_import", true);
        assertEquals("old", sp.getString("k", null));
        assertTrue(sp.getAllKeys().length > 0);
    }

    @Test
    public void providerReadsANumberWhoseDefaultIsLeftOut() {
        context.getSharedPreferences("test_nodefault", Context.MODE_PRIVATE).edit().putInt("i", 7).commit();
        Uri uri = Uri.withAppendedPath(SharePreferencesProvider.getContentUri(), "test_nodefault");
        // The selection arguments give only the key and its type, with no default value, and the
        // provider must still return 7 in COLUMN_VALUE.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{"i", "int"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(7, cursor.getInt(cursor.getColumnIndex(SharePreferencesProvider.COLUMN_VALUE)));
        }
    }
}
