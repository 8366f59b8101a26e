/*
 * Tests Implementation, which builds or fetches an instance of a named class and hands it out from
 * query. Query arguments can be filtered by patterns. NEW calls the constructor and GET calls
 * getInstance. A class that cannot be found throws, unless Env.suppressReflectionException is set,
 * in which case query gives null.
 */
package com.tencent.common.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.common.manifest.annotation.CreateMethod;

import org.junit.Test;

public class ImplementationTest {
    public static class Made {
        /**
         * The counter is static, so it counts constructions made by every test in the JVM.
         */
        static int created;

        public Made() {
            created++;
        }
    }

    public static class Single {
        static final Single INSTANCE = new Single();

        public static Single getInstance() {
            return INSTANCE;
        }
    }

    @Test
    public void createsOnceAndOnlyForArgumentsPassingAFilter() {
        Implementation impl = new Implementation(getClass(), "IMade", CreateMethod.NEW, Made.class.getName(),
                new String[]{"exact", "game.*", "ab?", "*.end"}, null);
        assertTrue(impl.preload());
        assertEquals(Made.class.getName(), impl.describe());
        Object made = impl.query();
        assertNotNull(made);
        for (String arg : new String[]{"exact", "game.", "game.start", "abc", "x.y.end"}) {
            // Each accepted argument has an example: "game." matches "game.*" because '*' can
            // match nothing, "abc" matches "ab?", and "x.y.end" matches "*.end".
            assertSame(arg, made, impl.query(arg));
        }
        for (String arg : new String[]{"exactly", "gamex", "abcd", "ab", "x.endx"}) {
            // "ab" and "abcd" fail because '?' stands for exactly one character, "gamex" fails
            // because the '.' must appear literally, and "exactly" fails because the match is
            // exact.
            assertNull(arg, impl.query(arg));
        }
        // One construction after the bare query and five accepted ones shows that the instance is
        // cached.
        assertEquals(1, Made.created);
        assertSame(Single.INSTANCE, new Implementation(getClass(), "ISingle", CreateMethod.GET, Single.class.getName()).query());
    }

    @Test
    public void missingClassThrowsUnlessSuppressed() {
        try {
            new Implementation(getClass(), "IMissing", CreateMethod.NEW, "no.such.Impl").query();
            fail();
        } catch (RuntimeException expected) {
        }
        // The flag is static, so the finally block resets it for the tests that follow.
        Env.suppressReflectionException = true;
        try {
            assertNull(new Implementation(getClass(), "IMissing", CreateMethod.NEW, "no.such.Impl").query());
        } finally {
            Env.suppressReflectionException = false;
        }
    }

    @Test
    public void anEmptyPredicateRejectsOtherArguments() {
        // A pattern list holding only "" does not accept "game".
        assertNull(new Implementation(getClass(), "IMade", CreateMethod.NEW, Made.class.getName(),
                new String[]{""}, null).query("game"));
    }
}
