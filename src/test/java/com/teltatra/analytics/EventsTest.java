/*
 * Checks the normal path of an event: it is recorded through AnalyticManager, kept in the
 * database, then sent to the TupServer on its schedule. It arrives with its one parameter joined
 * as "level=3", a count of 0, and a batch id of three underscore-separated numbers.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltatra.analytics.report.struct.EventRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    @Test
    public void eventGoesThroughTheDatabaseToTheServerOnItsSchedule() throws Exception {
        Reports.start();
        AnalyticManager.getInstance().userBehaviorStatistics("MTT_GAME_START", Collections.singletonMap("level", "3"));
        EventRecord sent = Reports.received("MTT_GAME_START");
        assertEquals("level=3", sent.value);
        assertEquals(0, sent.count);
        // a database batch is named after its newest row id
        assertTrue(Reports.batchOf("MTT_GAME_START").batchId.matches("\\d+_\\d+_\\d+"));
    }
}
