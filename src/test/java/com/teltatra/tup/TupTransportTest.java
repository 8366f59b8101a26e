/*
 * Runs TUP calls through StandIn against a local TupServer and checks what reaches the server and
 * what the client stores in the PrefsProvider preferences. Each test first calls StandIn.start(),
 * which returns the server, and may then use StandIn.use to point the client at other addresses or
 * another public key. The tests cover four cases: reuse of the stored token, falling back to plain
 * calls when the key cannot be unwrapped, switching to the retry address, and holding calls back
 * after an overload answer.
 */
package com.teltatra.tup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import com.teltatra.remoteconfig.AppStatusResponse;
import com.teltatra.stub.tupserver.TupServer;
import com.teltatra.tup.StandIn.Result;
import com.teltatra.tup.prefs.PrefsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TupTransportTest {

    /**
     * The assertions read the token and the encryption type from this store.
     */
    private static SharedPreferences prefs() {
        return PrefsProvider.getInstance().getPreferences();
    }

    @Test
    public void encryptedZippedCallWithTheServersKeyThenTheTokenIsReused() throws Exception {
        StandIn.start();
        assertNotNull(StandIn.execute(StandIn.appStatus("")));
        // The default "" makes a missing token read as empty, so assertFalse then fails.
        String token = prefs().getString("key_tup_token", "");
        assertFalse(token.isEmpty());
        // A key wrapped again would bring a new token.
        assertNotNull(StandIn.execute(StandIn.appStatus("")));
        assertEquals(token, prefs().getString("key_tup_token", ""));
    }

    @Test
    public void keyTheServerCannotUnwrapIsAnswered702AndTheCallGoesPlain() throws Exception {
        TupServer server = StandIn.start();
        // Like the built-in key: 512 bits given as 1024, with no private half on the server.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(512);
        PublicKey key = generator.generateKeyPair().getPublic();
        // The digest is taken over the X.509 encoding, the same bytes that are passed in Base64.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getEncoded());
        StandIn.use(server.url(), server.url(), new TUPRSAPublicKey(Base64.getEncoder().encodeToString(key.getEncoded()), md5, 1024));
        assertNotNull(StandIn.execute(StandIn.appStatus("")));
        // The test takes type 1 and an empty token together as the sign that the call went out
        // unencrypted.
        assertEquals(1, prefs().getInt("key_tup_rsa_aes_encrypt_type", 0));
        assertEquals("", prefs().getString("key_tup_token", ""));
    }

    @Test
    public void importantCallSwitchesToTheRetryServer() throws Exception {
        TupServer server = StandIn.start();
        int closedPort;
        // Binding port 0 gets a free port from the system, and closing the socket at the end of
        // the block leaves nothing listening there, so a connection to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        StandIn.use("http://127.0.0.1:" + closedPort, server.url(), new TUPRSAPublicKey(server.publicKeyBase64(), server.publicKeyMd5(), 1024));
        TUPRequest request = StandIn.appStatus("").policy(ATUPRequest.Policy.IMPORTANT);
        assertNotNull(StandIn.execute(request));
        // The "url" entry of qualityInfo holds the address that answered, here the retry one.
        assertEquals(server.url(), request.qualityInfo().getString("url"));
    }

    @Test
    public void overloadStatusHoldsTheFunctionBackForRetryTime() throws Exception {
        TupServer server = StandIn.start();
        final AtomicInteger served = new AtomicInteger();
        // Each call is counted and answered with result code -9, a retry time of 60 and an empty
        // response.
        server.route("AppStatusServer", "getAppStatusUpdate", (req, rsp) -> {
            served.incrementAndGet();
            rsp.putStatus("STATUS_RESULT_CODE", "-9");
            rsp.putStatus("RETRY_TIME", "60");
            rsp.put("rsp", new AppStatusResponse());
            return "overloaded";
        });
        assertNotNull(StandIn.execute(StandIn.appStatus("")));
        Result held = new Result();
        // The second call goes through the queue and should end with REQ_POST_NULL without
        // reaching the server, which the count of 1 confirms.
        TUPClientProxy.getInstance().enqueue(StandIn.appStatus("").callback(held));
        assertEquals(TUPStatusCode.REQ_POST_NULL, held.await().code);
        assertEquals(1, served.get());
    }
}
