/*
 * Checks the two direct paths of AnalyticManager. An instant event reaches the server in a batch
 * whose id starts with RT_, and a large-flow event goes alone in a batch whose id starts with LF_.
 * With the server stopped, an instant event is kept in the EventStore instead, where loadRecords
 * returns it by name.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltatra.analytics.dispatch.EventStore;
import com.teltatra.analytics.report.struct.ReportBatch;
import com.teltatra.stub.tupserver.TupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InstantAndLargeFlowTest {
    @Test
    public void instantGoesAtOnceOrIsKeptAndLargeFlowGoesInItsOwnBatch() throws Exception {
        TupServer server = Reports.start();
        AnalyticManager analytics = AnalyticManager.getInstance();
        analytics.instantUserBehaviorStatistics("MTT_INSTANT", Collections.singletonMap("a", "1"));
        analytics.largeFlowUserBehaviorStatistics("MTT_LARGE", Collections.singletonMap("b", "2"));
        assertEquals("a=1", Reports.received("MTT_INSTANT").value);
        assertTrue(Reports.batchOf("MTT_INSTANT").batchId.startsWith("RT_"));
        assertEquals("b=2", Reports.received("MTT_LARGE").value);
        ReportBatch large = Reports.batchOf("MTT_LARGE");
        assertTrue(large.batchId.startsWith("LF_"));
        assertEquals(1, large.events.size());

        // Waiting for RECORD_DB_COUNT before stopping the server means that event is already out,
        // so the count of 1 awaited below is the offline instant event alone.
        Reports.received("RECORD_DB_COUNT");
        server.stop();
        analytics.instantUserBehaviorStatistics("MTT_INSTANT_OFFLINE", null);
        Reports.await(() -> EventStore.countEvents(RuntimeEnvironment.getApplication()) == 1);
        assertEquals("MTT_INSTANT_OFFLINE", EventStore.loadRecords(RuntimeEnvironment.getApplication(), null, 5).get(0).getUserAgent());
    }
}
