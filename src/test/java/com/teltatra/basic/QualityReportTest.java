/*
 * Checks that each named call of the basic batch started by GameShell.start produces an
 * MTT_WUP_WATCH event whose value names the call as request_type, with request_result=1.
 */
package com.teltatra.basic;

import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.GameShell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualityReportTest {
    @Test
    public void eachCallOfTheBasicBatchIsReportedAsMttWupWatch() throws Exception {
        GameShell.start();
        for (String call : new String[]{"loginNew/doLogin", "TUPConfigServer/getServerDomainConfig"}) {
            // Each call is awaited on its own, so the order in which the two arrive doesn't
            // matter.
            assertTrue(GameShell.await(() -> GameShell.events("MTT_WUP_WATCH").stream().anyMatch(value ->
                    value.contains("request_type=" + call) && value.contains("request_result=1"))));
        }
    }
}
