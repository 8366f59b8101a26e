/*
 * Exercises NileDns lookups against local servers. One MockWebServer answers the /resolve and /d
 * resolver paths and also serves the resolved hosts, and a UDP socket thread answers each DNS
 * query. The test's NileDns subclass offers four resolver types in a fixed order and enables only
 * those in the enabled set. Each test fills that set before looking anything up. setUp points the
 * resolvers at the local servers through nile.dns.* system properties and installs the subclass
 * with NileHttpClient.setDns. tearDown reinstalls NileDefaultDns and clears the same properties.
 */
package com.teltatra.nile.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.SystemClock;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.nile.NileEventListener;
import com.teltatra.nile.NileHttpClient;
import com.teltatra.nile.NileRequest;
import com.teltatra.nile.NileResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NileDnsTest {
    private final MockWebServer server = new MockWebServer();
    private DatagramSocket udp;
    /**
     * resolverEnable reads this set. It is null until a test sets it, so it must be set before the
     * first lookup.
     */
    private Set<Integer> enabled;
    private final NileDns dns = new NileDns() {
        @Override
        public boolean canUse(String domain) {
            return true;
        }

        @Override
        public List<Integer> resolverTypes() {
            return Arrays.asList(TYPE_GOOGLE, TYPE_TENCENT, TYPE_8_8_8_8, TYPE_SYSTEM);
        }

        @Override
        public boolean resolverEnable(int type, String domain) {
            return enabled.contains(type);
        }
    };

    /**
     * DoH (/resolve), HTTPDNS (/d) and the hosts they resolve to 127.0.0.1 share one server.
     */
    @Before
    public void setUp() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // fallback.test fails on the /resolve path with a 500, so the next enabled
                // resolver has to answer.
                if (path.startsWith("/resolve?name=fallback")) {
                    return new MockResponse().setResponseCode(500);
                } else if (path.startsWith("/resolve")) {
                    return new MockResponse().setBody("{\"Answer\":[{\"type\":5,\"TTL\":60,"
                            + "\"data\":\"alias.test.\"},{\"type\":1,\"TTL\":60,\"data\":\"127.0.0.1\"}]}");
                } else if (path.startsWith("/d?dn=")) {
                    // The /d path answers with two addresses separated by a semicolon.
                    return new MockResponse().setBody("127.0.0.1;127.0.0.2");
                }
                // Any other path is a request to a resolved host.
                return new MockResponse().setBody("hello");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new Thread(this::answerUdp).start();
        // The resolver endpoints end in a query parameter, and the domain is appended after it, as
        // the dispatcher's /resolve?name=fallback check shows.
        System.setProperty("nile.dns.google", server.url("/resolve?name=").toString());
        System.setProperty("nile.dns.tencent", server.url("/d?dn=").toString());
        System.setProperty("nile.dns.udp1", "127.0.0.1");
        System.setProperty("nile.dns.udp.port", String.valueOf(udp.getLocalPort()));
        ContextHolder.initAppContext(RuntimeEnvironment.getApplication());
        NileHttpClient.setDns(dns);
    }

    @After
    public void tearDown() throws IOException {
        NileHttpClient.setDns(new NileDefaultDns());
        for (String key : new String[] {"google", "tencent", "udp1", "udp.port"}) {
            System.clearProperty("nile.dns." + key);
        }
        udp.close();
        server.shutdown();
    }

    /**
     * Serves until tearDown closes the socket, which makes receive throw and ends the loop.
     */
    private void answerUdp() {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                udp.receive(query);
                // The answer is built from the buffer before the next receive reuses it, then sent
                // back to the query's sender.
                byte[] answer = answer(buffer, query.getLength());
                udp.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            }
        } catch (IOException closed) {
        }
    }

    /**
     * The query with QR, RD and RA set and two answers that point at its question: a CNAME, then
     * an A record 127.0.0.1 with TTL 60 s.
     */
    private static byte[] answer(byte[] query, int length) {
        // length + 33 leaves room for the two appended records: 12 + 5 bytes for the first and 12
        // + 4 for the second. The absolute putShort calls patch the copied header without moving
        // the position, so the records follow the question.
        ByteBuffer answer = ByteBuffer.allocate(length + 33).put(query, 0, length);
        answer.putShort(2, (short) 0x8180).putShort(6, (short) 2);
        answer.putShort((short) 0xc00c).putShort((short) 5).putShort((short) 1).putInt(60)
                .putShort((short) 5).put(new byte[] {1, 'a', 1, 'b', 0});
        answer.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60)
                .putShort((short) 4).put(new byte[] {127, 0, 0, 1});
        return answer.array();
    }

    @Test
    public void eachOfferedResolverAnswersWhenEnabled() throws Exception {
        NileHttpClient client = NileHttpClient.newInstance();
        String[] from = new String[1];
        NileEventListener listener = new NileEventListener() {
            @Override
            public void connectStart(NileRequest request, InetSocketAddress address,
                    NileDnsData dnsData) {
                from[0] = dnsData.from;
            }
        };
        // Each case enables one resolver and expects that resolver's from label on the address
        // used to connect. localhost goes through TYPE_SYSTEM.
        Object[][] cases = {{"doh.test", NileDns.TYPE_GOOGLE, "GOOGLE"},
                {"httpdns.test", NileDns.TYPE_TENCENT, "TENCENT"},
                {"udp.test", NileDns.TYPE_8_8_8_8, "UDPResolver_127.0.0.1"},
                {"localhost", NileDns.TYPE_SYSTEM, "SystemResolver"}};
        for (Object[] test : cases) {
            enabled = Set.of((Integer) test[1]);
            NileResponse response = client.request(NileRequest.get(
                    "http://" + test[0] + ":" + server.getPort() + "/").eventListener(listener));
            assertEquals("hello", response.string());
            response.close();
            assertEquals(test[2], from[0]);
        }
    }

    @Test
    public void cachesForTheTtlAndFallsBackOnFailure() throws Exception {
        // TYPE_GOOGLE fails with a 500 for fallback.test, so the two TYPE_TENCENT addresses are
        // returned, after two server requests.
        enabled = Set.of(NileDns.TYPE_GOOGLE, NileDns.TYPE_TENCENT);
        List<InetAddress> first = dns.lookup("fallback.test");
        assertEquals(2, first.size());
        assertEquals("TENCENT", dns.findDnsDataByAddress("fallback.test", first).get(0).from);
        assertEquals(2, server.getRequestCount());
        // The second lookup returns the same InetAddress instance and makes no request, so it came
        // from the cache.
        assertSame(first.get(0), dns.lookup("fallback.test").get(0));
        assertEquals(2, server.getRequestCount());
        // Once 60 s of SystemClock time has passed, the entry is no longer served and one more
        // request reaches the server.
        SystemClock.sleep(60 * 1000);
        dns.lookup("fallback.test");
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void udpAnswerMustMatchTheQuery() throws IOException {
        byte[] query = NileUDPDnsMessage.buildQuery("udp.test", 7);
        // Zero padding to 1500 bytes checks that bytes after the records are ignored.
        byte[] padded = Arrays.copyOf(answer(query, query.length), 1500);
        NileDnsData[] records = NileUDPDnsMessage.parseResponse(padded, 7, "udp.test");
        // Only one record comes back from the two answers, and its 60 s TTL is reported in
        // milliseconds.
        assertEquals(1, records.length);
        assertEquals("127.0.0.1", records[0].ip);
        assertEquals(60 * 1000, records[0].getTTL());
        // Parsing throws when the second argument differs from the one the query was built with,
        // or when the unanswered query itself is parsed.
        assertThrows(IOException.class, () -> NileUDPDnsMessage.parseResponse(padded, 8, "udp.test"));
        assertThrows(IOException.class, () -> NileUDPDnsMessage.parseResponse(query, 7, "udp.test"));
    }
}
