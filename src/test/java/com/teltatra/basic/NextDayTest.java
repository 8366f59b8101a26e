/*
 * Drives the basic request scheduler through device moves. Going home, changing day, losing the
 * network and coming back leaves a next-day report pending and the scheduler in state 3. Restoring
 * the network lets the report go, which clears needNextDayReport.
 */
package com.teltatra.basic;

import static org.junit.Assert.assertTrue;

import com.teltatra.basicinfo.guid.GuidManager;

import org.cocos2dx.javascript.GameShell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NextDayTest {
    @Test
    public void comingBackOnANewDaySendsTheBatchAgainAndAFailedOneGoesWhenTheNetworkReturns() throws Exception {
        GameShell.start();
        assertTrue(GameShell.await(() -> GuidManager.getInstance().isValidate()));
        // requestScheduler is a private field of BasicManager, so reflection reads it in order to
        // poll its state field.
        Field field = BasicManager.class.getDeclaredField("requestScheduler");
        field.setAccessible(true);
        BasicRequestScheduler scheduler = (BasicRequestScheduler) field.get(BasicManager.getInstance());
        for (String move : new String[]{"home", "nextday", "offline", "back"}) {
            GameShell.device(move);
        }
        assertTrue(BasicManager.getInstance().needNextDayReport());
        assertTrue(GameShell.await(() -> scheduler.state == 3));
        GameShell.device("online");
        assertTrue(GameShell.await(() -> !BasicManager.getInstance().needNextDayReport()));
    }
}
