/*
 * Checks that event times are shifted by the launch-time offset in DeviceInfo and that a server
 * response resets it. With the offset set to minus one day (86,400,000 ms), the first event is
 * stamped more than a day minus 60 s behind now. After the response, the offset is within 60 s of
 * zero and the next event is stamped near now.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertTrue;

import com.teltatra.analytics.device.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {
    @Test
    public void responseTimeSetsTheOffsetOfEventTimes() throws Exception {
        Reports.start();
        long day = 86_400_000L;
        DeviceInfo.getInstance().setLaunchTime(-day);
        AnalyticManager.getInstance().instantUserBehaviorStatistics("MTT_FIRST", null);
        assertTrue(Reports.received("MTT_FIRST").timestamp < System.currentTimeMillis() - day + 60_000);
        Reports.await(() -> Math.abs(DeviceInfo.getInstance().getLaunchTime()) < 60_000);
        AnalyticManager.getInstance().instantUserBehaviorStatistics("MTT_SECOND", null);
        assertTrue(Math.abs(Reports.received("MTT_SECOND").timestamp - System.currentTimeMillis()) < 60_000);
    }
}
