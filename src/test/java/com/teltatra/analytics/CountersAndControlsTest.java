/*
 * A Robolectric test of held uploads. While pending upload is on and the app leaves, only
 * RECORD_DB_COUNT is expected to arrive, with no counter or held-event batch. After pending upload
 * is turned off and the app leaves again, the counters and the held event are expected in a single
 * batch, both carrying the common parameter.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CountersAndControlsTest {
    @Test
    public void heldCountersAndEventsGoOutWithCommonParamsWhenTheAppLeaves() throws Exception {
        Reports.start();
        AnalyticManager analytics = AnalyticManager.getInstance();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // The event below also sets channel, to "mine". The assertions expect "channel=77" in its
        // record, so the common parameter is expected to take precedence.
        analytics.addCommonParam("channel", "77");
        analytics.setPendingUpload(true);
        // The expected totals are CLICK twice giving 2, LEVEL 5 then 7 keeping the last value 7,
        // and COINS 3 and 4 with the flag true summed to 7.
        analytics.userBehaviorStatistics("CLICK");
        analytics.userBehaviorStatistics("CLICK");
        analytics.userBehaviorStatistics("LEVEL", 5);
        analytics.userBehaviorStatistics("LEVEL", 7);
        analytics.userBehaviorStatistics("COINS", 3, true);
        analytics.userBehaviorStatistics("COINS", 4, true);
        Map<String, String> params = new HashMap<>();
        params.put("channel", "mine");
        params.put("k", "v");
        analytics.userBehaviorStatistics("MTT_HELD", params);
        game.pause().stop();
        // RECORD_DB_COUNT is the one report expected while uploads are held. The two null batches
        // confirm that nothing else went out.
        Reports.received("RECORD_DB_COUNT");
        assertNull(Reports.batchOf("MTT_HELD"));
        assertNull(Reports.batchOf("MTT_STAT_PROTOCOL"));

        analytics.setPendingUpload(false);
        // Restarting and stopping again makes the app leave a second time, now with uploads
        // allowed.
        game.restart().stop();
        String counters = Reports.received("MTT_STAT_PROTOCOL").value;
        assertTrue(counters, counters.contains("CLICK,2;") && counters.contains("LEVEL,7;") && counters.contains("COINS,7;"));
        assertTrue(counters.contains("channel=77"));
        String held = Reports.received("MTT_HELD").value;
        assertTrue(held, held.contains("channel=77") && held.contains("k=v"));
        // Equal batch values show that both records went out together.
        assertEquals(Reports.batchOf("MTT_HELD"), Reports.batchOf("MTT_STAT_PROTOCOL"));
    }
}
