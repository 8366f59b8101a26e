/*
 * Runs the offline path. With the server stopped, events are held and then flushed into the
 * EventStore, and going to the background takes them out of the event count while one failed batch
 * stays behind. Once the server is back and the activity returns and stops again, the batch is
 * delivered and the store empties.
 */
package com.teltatra.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.teltatra.analytics.core.config.RemoteConfigManager;
import com.teltatra.analytics.dispatch.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Collections;

// a plain Application: the game's would send its own requests when the activity starts
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Test
    public void withoutServerEventsAreKeptAndTheFailedBatchIsSentLater() throws Exception {
        // Starting and then stopping the server leaves AppStateManager initialised but makes every
        // request fail.
        Reports.start().stop();
        final Context app = RuntimeEnvironment.getApplication();
        final AnalyticManager analytics = AnalyticManager.getInstance();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        analytics.userBehaviorStatistics("MTT_OFFLINE", Collections.singletonMap("k", "v"));
        // no strategy: the held events are released all the same
        Reports.await(() -> {
            // flushObjects(true) is called on every poll, so held events keep being pushed into
            // the store until it has two rows, MTT_OFFLINE among them.
            analytics.flushObjects(true);
            return EventStore.countEvents(app) == 2;
        });
        assertEquals(null, RemoteConfigManager.getInstance(app).getConfig());
        game.pause().stop();
        // After the move to the background countEvents is empty, while countAll still finds one
        // entry, the failed batch.
        Reports.await(() -> EventStore.countEvents(app) == 0 && EventStore.countAll(app) == 1);

        Reports.start();
        // This second trip to the background, now with the server up, is what must resend the
        // batch.
        game.restart().stop();
        assertEquals("k=v", Reports.received("MTT_OFFLINE").value);
        Reports.await(() -> EventStore.countAll(app) == 0);
    }
}
