/*
 * Checks that AppStateManager follows started activities. The app stays in the foreground while
 * either of two activities is started, and turns to the background only when the second one stops.
 * The listener ends with exactly two changes, one each way, so starting the second activity and
 * stopping the first change nothing. getStartTimeMs is set once the app is in the foreground.
 */
package com.teltatra.core.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltatra.core.base.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStateManagerTest {
    @Test
    public void reportsForegroundAndBackground() {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        final List<String> changes = new ArrayList<>();
        AppStateManager.getInstance().addStateChangedListener((oldState, newState) -> changes.add(oldState + ">" + newState));

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(AppStateManager.getInstance().isForeground());
        assertTrue(AppStateManager.getInstance().getStartTimeMs() > 0);
        first.pause().stop();
        assertTrue(AppStateManager.getInstance().isForeground());
        second.pause().stop();
        assertFalse(AppStateManager.getInstance().isForeground());
        assertEquals("[2>1, 1>2]", changes.toString());
    }
}
