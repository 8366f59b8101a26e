/*
 * Checks the strategy served by the server. Four events are recorded together: MTT_BLOCKED and
 * MTT_SAMPLED are never received, MTT_REALTIME arrives in an RT_ batch and MTT_PLAIN arrives on
 * the delayed schedule. isPreventEventCode then reports MTT_BLOCKED as prevented and MTT_PLAIN as
 * not.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrategyTest {
    @Test
    public void servedStrategyBlocksSamplesRoutesAndSchedules() throws Exception {
        Reports.start();
        AnalyticManager analytics = AnalyticManager.getInstance();
        for (String name : new String[] {"MTT_BLOCKED", "MTT_SAMPLED", "MTT_REALTIME", "MTT_PLAIN"}) {
            analytics.userBehaviorStatistics(name, null);
        }
        // the realtime list goes at once in its own batch; norDelayUpload=10 sends the rest within 10 s
        Reports.received("MTT_REALTIME");
        assertTrue(Reports.batchOf("MTT_REALTIME").batchId.startsWith("RT_"));
        Reports.received("MTT_PLAIN");
        // These null checks run only after MTT_PLAIN has arrived, so the delayed send has already
        // gone out without the two dropped events.
        assertNull(Reports.batchOf("MTT_BLOCKED"));
        assertNull(Reports.batchOf("MTT_SAMPLED"));
        assertTrue(analytics.isPreventEventCode("MTT_BLOCKED"));
        assertFalse(analytics.isPreventEventCode("MTT_PLAIN"));
    }
}
