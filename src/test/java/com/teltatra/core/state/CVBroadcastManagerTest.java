/*
 * Checks that CVBroadcastManager registers one real receiver with the context for all of its
 * CVBroadcastReceivers, and passes each intent only to those whose filter holds the action.
 * Registration and delivery go through loopers, so each step is followed by settle before
 * receivers are counted or intents sent. A registration refused with SecurityException must be
 * made again when a later registration changes the set.
 */
package com.teltatra.core.state;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CVBroadcastManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own list; receivers append
     * entries as name:action.
     */
    private final List<String> received = new ArrayList<>();

    private CVBroadcastReceiver receiver(final String name, final String... actions) {
        CVBroadcastReceiver r = new CVBroadcastReceiver() {
            @Override
            public void onReceive(Intent intent) {
                received.add(name + ":" + intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        CVBroadcastManager.getInstance().registerReceiver(r, filter);
        return r;
    }

    /**
     * Idles the main looper, then the looper from getLooperForRunShortTime, then the main one
     * again, so work handed between the two loopers has run before the test goes on.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(CVExecutorSupplier.getLooperForRunShortTime()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        settle();
    }

    @Test
    public void receiversShareOneRealReceiverAndGetTheirOwnActions() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.initAppContext(app);
        receiver("one", "test.A");
        CVBroadcastReceiver two = receiver("two", "test.A", "test.B");
        settle();
        // Two CV receivers share a single receiver registered with the application.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

        send("test.A");
        send("test.B");
        // test.A reaches both receivers in the order they were registered, and test.B reaches only
        // two.
        assertEquals("[one:test.A, two:test.A, two:test.B]", received.toString());

        CVBroadcastManager.getInstance().unregisterReceiver(two);
        settle();
        received.clear();
        send("test.A");
        send("test.B");
        assertEquals("[one:test.A]", received.toString());
        // The real receiver stays registered after two is removed, since one still needs test.A.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void aReceiverRegisteredAgainGetsTheActionsOfItsNewFilter() {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        CVBroadcastReceiver r = receiver("r", "test.C");
        settle();
        // Registering the same receiver again with another filter must make it receive test.D.
        CVBroadcastManager.getInstance().registerReceiver(r, new IntentFilter("test.D"));
        settle();
        send("test.D");
        assertEquals("[r:test.D]", received.toString());
    }

    @Test
    public void aRefusedRegistrationIsMadeAgainWithTheNextChange() {
        final Application app = RuntimeEnvironment.getApplication();
        final boolean[] refuse = {true};
        // This context refuses every registration with SecurityException while refuse[0] is true.
        ContextHolder.initAppContext(new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver r, IntentFilter filter) {
                if (refuse[0]) {
                    throw new SecurityException("no export flag");
                }
                return super.registerReceiver(r, filter);
            }
        });
        receiver("e", "test.E");
        settle();
        refuse[0] = false;
        // Adding a receiver for another action changes the set, and the manager then registers
        // again with test.E included, so the action that was refused before is now delivered.
        receiver("on", Intent.ACTION_SCREEN_ON);
        settle();
        send("test.E");
        // The application goes back into ContextHolder before the assertion, so it is restored
        // even when the assertion fails.
        ContextHolder.initAppContext(app);
        assertEquals("[e:test.E]", received.toString());
    }
}
