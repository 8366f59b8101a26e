/*
 * Sends TUP requests through TUPClientProxy to the TupServer started by StandIn.start. The tests
 * cover async enqueue with a Result callback, a sync execute made on another thread, and a
 * TUPMultiRequest batch. Result.await waits up to 30 s and fails the test if no callback arrives.
 */
package com.teltatra.tup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltatra.remoteconfig.AppStatusResponse;
import com.teltatra.stub.tupserver.TupServer;
import com.teltatra.tup.StandIn.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TupClientTest {

    @Test
    public void asyncCallEndsInOnResponseAndInOnFailureWhenTheServerIsDown() throws Exception {
        TupServer server = StandIn.start();
        Result result = new Result();
        // enqueue returns before the response arrives; Result counts down in either onResponse or
        // onFailure.
        TUPClientProxy.getInstance().enqueue(StandIn.appStatus("").callback(result));
        AppStatusResponse response = (AppStatusResponse) result.await().response;
        assertEquals("open_self_network_detect_service", response.items.get(0).key);
        assertTrue(response.items.get(0).enabled);

        // With the server stopped, the same request ends in onFailure with NET_CONNECT_EXCEPTION.
        server.stop();
        Result down = new Result();
        TUPClientProxy.getInstance().enqueue(StandIn.appStatus("").callback(down));
        assertEquals(TUPStatusCode.NET_CONNECT_EXCEPTION, down.await().code);
    }

    @Test
    public void syncCallReturnsTheDecodedResponse() throws Exception {
        StandIn.start();
        AppStatusResponse response = (AppStatusResponse) StandIn.execute(StandIn.appStatus(""));
        assertEquals(0, response.resultCode);
        assertEquals(1, response.items.size());
    }

    @Test
    public void batchSendsSeveralRequestsInOneCallAndHandsEachItsResponse() throws Exception {
        StandIn.start();
        // The version the server returns is read first, so one batch entry can send an outdated
        // version and the other the current one.
        String version = ((AppStatusResponse) StandIn.execute(StandIn.appStatus(""))).version;
        Result stale = new Result();
        Result current = new Result();
        final CountDownLatch observed = new CountDownLatch(1);
        TUPMultiRequest batch = new TUPMultiRequest("")
                .addRequest(StandIn.appStatus("old").callback(stale))
                .addRequest(StandIn.appStatus(version).callback(current))
                .observer(new TUPMultiRequestObserver() {
                    @Override
                    public void onSuccess(TUPMultiRequest request) {
                        observed.countDown();
                    }

                    @Override
                    public void onFailure(TUPMultiRequest request, int code, Throwable t) {
                    }
                });
        TUPClientProxy.getInstance().enqueue(batch);
        // The batch observer's onSuccess is awaited before the per-request callbacks are read.
        assertTrue(observed.await(30, TimeUnit.SECONDS));
        // The outdated version gets the single item back, while the current one gets null items.
        assertEquals(1, ((AppStatusResponse) stale.await().response).items.size());
        assertNull(((AppStatusResponse) current.await().response).items);
    }
}
