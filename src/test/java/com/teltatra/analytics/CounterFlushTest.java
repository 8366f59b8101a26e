/*
 * A Robolectric test that taps one counter event 254 times and then sends the app to the
 * background. It expects two MTT_STAT_PROTOCOL records, counting 251 and 3 in that order, which
 * sum to the 254 taps.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;

import com.teltatra.analytics.report.struct.EventRecord;
import com.teltatra.core.threadpool.CoreHandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CounterFlushTest {
    /**
     * A looper runs posted tasks in order. Waiting for an empty task posted after the event means
     * anything the call had already posted to that looper has run before the next tap.
     */
    private static void tap() throws InterruptedException {
        AnalyticManager.getInstance().userBehaviorStatistics("TAP");
        CountDownLatch done = new CountDownLatch(1);
        new Handler(CoreHandlerThread.getInstance().getLooper()).post(done::countDown);
        done.await();
    }

    @Test
    public void countsPastTheLimitFlushOnceThenCollectAgain() throws Exception {
        Reports.start();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        for (int i = 0; i < 254; i++) {
            tap();
        }
        // Pausing and stopping the only activity sends the app to the background, which the test
        // expects to send out the remaining count.
        game.pause().stop();
        // Waits until exactly two counter records have arrived before reading them.
        Reports.await(() -> Reports.all("MTT_STAT_PROTOCOL").size() == 2);
        List<String> sent = new ArrayList<>();
        for (EventRecord event : Reports.all("MTT_STAT_PROTOCOL")) {
            sent.add(event.value);
        }
        assertEquals("[protocal=TAP,251;, protocal=TAP,3;]", sent.toString());
    }
}
