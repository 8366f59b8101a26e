/*
 * Drives NetStateUtils through Robolectric's shadow ConnectivityManager. Each step swaps the
 * active NetworkInfo and then checks isNetworkAble and getNetworkMode. Plain getNetworkMode calls
 * follow the new network at once. Calls that pass true keep returning the earlier answer until a
 * CONNECTIVITY_ACTION broadcast has been delivered and the work it starts has run.
 */
package com.teltatra.core.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.threadpool.CVExecutorSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetStateUtilsTest {
    /**
     * Builds a connected, available NetworkInfo of the given type and subtype. The subtype is what
     * separates the mobile cases: EDGE gives 2G and UMTS gives 3G.
     */
    private static NetworkInfo network(int type, int subType) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void connectivityAndModeFollowTheActiveNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.initAppContext(app);
        ConnectivityManager cm = NetStateUtils.getConnectivityManager(app);

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        assertTrue(NetStateUtils.isNetworkAble(app));
        assertEquals(NetStateUtils.NETWORK_MODE_WIFI, NetStateUtils.getNetworkMode(app));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(NetStateUtils.NETWORK_MODE_2G, NetStateUtils.getNetworkMode(app));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
        assertEquals(NetStateUtils.NETWORK_MODE_3G, NetStateUtils.getNetworkMode(app));

        // The cached answer is refreshed by the connectivity broadcast.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        // The active network is already LTE, yet the answer stays at the 3G from the last read.
        assertEquals(NetStateUtils.NETWORK_MODE_3G, NetStateUtils.getNetworkMode(app, true));
        // Pending work on the main looper and the short-task looper runs before the broadcast is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(CVExecutorSupplier.getLooperForRunShortTime()).idle();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast. The no-op background task and the 100 ms
        // sleep then give any refresh it started time to finish before the 4G check.
        shadowOf(Looper.getMainLooper()).idle();
        CVExecutorSupplier.forBackgroundTasks().submit(() -> { }).get();
        Thread.sleep(100);
        assertEquals(NetStateUtils.NETWORK_MODE_4G, NetStateUtils.getNetworkMode(app, true));

        // With no active network, the mode falls back to UNKNOWN.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetStateUtils.isNetworkAble(app));
        assertEquals(NetStateUtils.NETWORK_MODE_UNKNOWN, NetStateUtils.getNetworkMode(app));
    }
}
