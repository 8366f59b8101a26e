/*
 * Checks unit timing. onUnitTimeStart sets the current unit name and scene, and onUnitTimeStop
 * with the same key clears the name and sends the visit as MTT_STAT_UNIT_TIME_NEW and
 * MTT_STAT_UNIT_TIME_V1. Sending the activity to the background then reports the foreground total
 * as STAT_TOTAL_UNIT_TIME, with STAT_TOTAL_UNIT_TIME_V1 going in an LF_ batch.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UnitTimeTest {
    @Test
    public void visitAndForegroundTotalAreSent() throws Exception {
        Reports.start();
        AnalyticManager analytics = AnalyticManager.getInstance();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        analytics.onUnitTimeStart("lobby", "LOBBY", "main");
        assertEquals("LOBBY", analytics.getCurrentUnitName());
        assertEquals("main", analytics.getCurrentUnitScene());
        // The 2200 ms advance of the main looper clock must give use_time=3, so the reported
        // seconds are not 2.2 cut down to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        analytics.onUnitTimeStop("lobby");
        assertEquals("", analytics.getCurrentUnitName());
        String visit = Reports.received("MTT_STAT_UNIT_TIME_NEW").value;
        assertTrue(visit, visit.contains("unit=LOBBY") && visit.contains("scene=main") && visit.contains("use_time=3"));
        assertTrue(Reports.received("MTT_STAT_UNIT_TIME_V1").value.contains("unit=LOBBY"));

        game.pause().stop();
        assertTrue(Reports.received("STAT_TOTAL_UNIT_TIME").value.contains("use_time=3"));
        assertTrue(Reports.batchOf("STAT_TOTAL_UNIT_TIME_V1").batchId.startsWith("LF_"));
    }
}
