package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltatra.basicinfo.guid.GuidManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
    @Test
    public void scriptCallsAnswerFromTheAppAndRecordToAnalytics() throws Exception {
        GameShell.start();
        assertTrue(GameShell.await(() -> GuidManager.getInstance().isValidate() && "true".equals(JavaInter.getAdvStatus("inter"))));
        assertEquals(GuidManager.getInstance().getGuidString(), JavaInter.getMachineUID(""));
        // The answer is two runs of digits joined by '*'.
        assertTrue(JavaInter.getScreenInfo("").matches("\\d+\\*\\d+"));
        JavaInter.showLog("hello");
        // Index 0 expects "hello" to be the first script log of the run.
        assertEquals("hello", ShadowLog.getLogsForTag("script").get(0).msg);
        JavaInter.addRecord("level_end,level=3");
        assertTrue(GameShell.await(() -> GameShell.events("level_end").contains("level=3")));
    }
}
