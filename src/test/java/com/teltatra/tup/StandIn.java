package com.teltatra.tup;

import static org.junit.Assert.assertTrue;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.remoteconfig.AppStatusResponse;
import com.teltatra.remoteconfig.ConfigData;
import com.teltatra.stub.tupserver.TupServer;
import com.teltatra.tup.crypto.CryptoKeyManager;
import com.teltatra.tup.tars.TarsStruct;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Starts the TUP stand-in and points the client at it through a TUPServerConfig, as a library caller does. */
public final class StandIn {

    public static TupServer start() throws Exception {
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        // The key manager keeps the last test's session and type in memory.
        Field instance = CryptoKeyManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TupServer server = new TupServer(0, new File("stubs/com/teltatra/stub/tupserver")).start();
        use(server.url(), server.url(), new TUPRSAPublicKey(server.publicKeyBase64(), server.publicKeyMd5(), 1024));
        return server;
    }

    public static void use(final String url, final String retryUrl, final TUPRSAPublicKey key) {
        TUPClientProxy.getInstance().setServerConfig(new TUPServerConfig() {
            @Override
            public TUPRSAPublicKey getRsaPublicKey() {
                return key;
            }

            @Override
            public TUPServer getServer(int environment, ATUPRequest request) {
                return new TUPServer().server(url).retryServer(retryUrl);
            }
        });
    }

    /** A sync call, made off the main thread as its callers do (the headers read the GAID). */
    static Object execute(ATUPRequest request) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(() -> TUPClientProxy.getInstance().newCall(request).execute()).get();
        } finally {
            thread.shutdown();
        }
    }

    /** The remote config request, sent with the config version the client holds. */
    static TUPRequest appStatus(String version) {
        ConfigData data = new ConfigData();
        data.extra = version;
        return new TUPRequest("AppStatusServer", "getAppStatusUpdate").reqStruct(data).rspStruct(new AppStatusResponse());
    }

    static final class Result implements TUPResponseCallback {
        final CountDownLatch done = new CountDownLatch(1);
        TarsStruct response;
        int code;

        @Override
        public void onResponse(TUPRequest request, TarsStruct response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onFailure(TUPRequest request, int code, Throwable t) {
            this.code = code;
            done.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue(done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }
}
