/*
 * Runs NileHttpClient against a MockWebServer that is started fresh for each test. The tests cover
 * request building (query, header, byte, form and multipart bodies), the transform form of
 * request, async enqueue, retries and timeouts, the offline short cut, and response cleanup. Each
 * test enqueues canned responses in the order the client will ask for them, then reads what the
 * server recorded. The number and order of enqueue calls must therefore match the attempts the
 * client makes.
 */
package com.teltatra.nile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.net.NetStateUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NileHttpClientTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and client.
     */
    private final NileHttpClient client = NileHttpClient.newInstance();

    @Before
    public void setUp() throws IOException {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    @Test
    public void buildsExecutesAndTransformsRequests() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        String got = client.request(NileRequest.get(url("/get")).query("q", "a b"),
                response -> response.string());
        assertEquals("got", got);
        // The space in the query value is sent as %20, not +.
        assertEquals("/get?q=a%20b", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setResponseCode(201));
        NileResponse response = client.newCall(NileRequest.post(url("/bytes"))
                .header("X-Id", "7").body(new byte[] {1, 2, 3})).execute();
        assertEquals(201, response.code());
        // execute() returns an open response, and the test closes it before reading the next
        // recorded request.
        response.close();
        RecordedRequest bytes = server.takeRequest();
        assertEquals("7", bytes.getHeader("X-Id"));
        assertEquals(3, bytes.getBody().readByteArray().length);

        server.enqueue(new MockResponse());
        client.request(NileRequest.post(url("/form")).form("k", "v w")).close();
        // Form bodies also encode a space as %20.
        assertEquals("k=v%20w", server.takeRequest().getBody().readUtf8());

        // progress holds the last written count, the last total, and how many calls reported done.
        long[] progress = new long[3];
        server.enqueue(new MockResponse());
        client.request(NileRequest.post(url("/multipart")).form("k", "v")
                .file("f", "hello".getBytes(), "text/plain", "f.txt")
                .progressListener((written, total, done) -> {
                    progress[0] = written;
                    progress[1] = total;
                    progress[2] += done ? 1 : 0;
                })).close();
        RecordedRequest multipart = server.takeRequest();
        String body = multipart.getBody().readUtf8();
        assertTrue(multipart.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("filename=\"f.txt\"") && body.contains("hello"));
        long size = multipart.getBodySize();
        // The listener's last call reports written equal to total, and both equal the bytes the
        // server received. done is reported exactly once.
        assertArrayEquals(new long[] {size, size, 1}, progress);
    }

    /**
     * The callback must run once, on the given executor. onResponse throws after reading the body,
     * and that IOException must not reach onFailure.
     */
    @Test
    public void enqueueCallsBackOnceOnTheExecutor() throws Exception {
        server.enqueue(new MockResponse().setBody("queued"));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        CountDownLatch done = new CountDownLatch(1);
        List<Object> calls = new ArrayList<>();
        Thread caller = Thread.currentThread();
        client.newCall(NileRequest.get(url("/"))).enqueue(executor, new NileCallback() {
            @Override
            public void onFailure(NileCall call, IOException e) {
                calls.add(e);
            }

            @Override
            public void onResponse(NileCall call, NileResponse response) throws IOException {
                calls.add(Thread.currentThread());
                calls.add(response.string());
                done.countDown();
                throw new IOException("callback failed after reading");
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Waiting for the executor to terminate means the callback, and any onFailure it might
        // lead to, has finished before calls is read.
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        // The two entries are the worker thread and the body; a third would be the exception
        // passed to onFailure.
        assertEquals(2, calls.size());
        assertNotSame(caller, calls.get(0));
        assertEquals("queued", calls.get(1));
    }

    @Test
    public void appliesTimeoutsAndRetriesAsAsked() throws Exception {
        List<Integer> retries = new ArrayList<>();
        NileEventListener listener = new NileEventListener() {
            @Override
            public void requestRetry(NileRequest request, int retry) {
                retries.add(retry);
            }
        };
        // This case uses one retry and a 300 ms read timeout. The first attempt is dropped, the
        // retry waits for headers delayed 2 s and times out, and no third attempt follows, so the
        // timeout is thrown.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        try {
            client.request(NileRequest.get(url("/")).withRetryTimes(1)
                    .withReadTimeout(300, TimeUnit.MILLISECONDS));
            fail();
        } catch (SocketTimeoutException expected) {
        }

        // Two attempts are dropped and the third succeeds within two retries, so the listener sees
        // retry numbers 1 and 2.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("third"));
        assertEquals("third", client.request(NileRequest.get(url("/")).withRetryTimes(2)
                .eventListener(listener), response -> response.string()));
        assertEquals(List.of(1, 2), retries);
        // Five requests in all: two from the timeout case and three here.
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void failsAtOnceWithoutNetwork() throws Exception {
        ConnectivityManager manager =
                NetStateUtils.getConnectivityManager(RuntimeEnvironment.getApplication());
        // The current network is kept so it can be put back in finally, whatever the request does.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            client.request(NileRequest.get(url("/")).withRetryTimes(3));
            fail();
        } catch (ConnectException expected) {
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }
        // No request reaches the server, so none of the three retries was tried either.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void closesTheResponseWhenTheTransformerThrows() throws Exception {
        // A separate OkHttpClient is passed in so that its connection pool can be inspected.
        OkHttpClient okClient = new OkHttpClient();
        server.enqueue(new MockResponse().setBody("unread"));
        try {
            NileHttpClient.newInstance(okClient).request(NileRequest.get(url("/")), response -> {
                throw new IOException("bad body");
            });
            fail();
        } catch (IOException expected) {
        }
        // One idle pooled connection shows the response was closed, even though the transformer
        // threw before reading it.
        assertEquals(1, okClient.connectionPool().idleConnectionCount());
    }
}
