/*
 * Fetches remote config from the TupServer started by StandIn.start. It checks that the served
 * item becomes readable once the change listener has been told of its key.
 */
package com.teltatra.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltatra.tup.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private static final String KEY = "open_self_network_detect_service";

    @Test
    public void fetchStoresTheServedItemsAndTheChangeBroadcastClearsTheCache() throws Exception {
        StandIn.start();
        RemoteConfig config = RemoteConfig.getInstance();
        assertFalse(config.getConfigEnable(KEY, false));

        final CountDownLatch changed = new CountDownLatch(1);
        OnRemoteConfigChangeListener listener = key -> {
            if (KEY.equals(key)) {
                changed.countDown();
            }
        };
        config.registerOnRemoteConfigChangeListener(listener);
        config.fetchAndActivate(true);
        // Waits up to 300 rounds of 100 ms, about 30 s, idling the main looper each round so
        // notifications posted there are delivered.
        for (int i = 0; i < 300 && !changed.await(100, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, changed.getCount());
        assertTrue(config.getConfigEnable(KEY, false));
        // The item is stored with empty params, so the "none" default is not returned.
        assertEquals("", config.getConfigParams(KEY, "none"));
        assertTrue(config.getAllConfigKeys().contains(KEY));
    }
}
