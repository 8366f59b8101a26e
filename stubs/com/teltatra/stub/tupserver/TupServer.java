// Stand-in for the TUP backend that the client posts to: an HTTP server on 127.0.0.1 that
// unwraps, unzips and decodes the Tars packets as the client sends them, routes each by servant
// and function to a handler, and prints one line per call.
package com.teltatra.stub.tupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.nile.utils.NileStreamUtils;
import com.teltatra.tup.tars.TarsUniPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TupServer {

    /** Answers one servant/function. */
    public interface Handler {
        /** Reads the request from req, puts the response (and any status) into rsp, and returns the request's main fields for the log. */
        String handle(TarsUniPacket req, TarsUniPacket rsp) throws Exception;
    }

    private final HttpServer http;
    private final KeyPair keys = newKeyPair();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> tokens = new ConcurrentHashMap<>();

    /** Port 0 picks a free one; dataDir holds the handlers' data files. */
    public TupServer(int port, File dataDir) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        route("AppStatusServer", "getAppStatusUpdate", new AppStatusHandler(new File(dataDir, "app_status.properties")));
        route("loginNew", "doLogin", new LoginHandler());
        route("TUPConfigServer", "getServerDomainConfig", new DomainConfigHandler(url()));
        route("AnalyticReport", "clientReport", new AnalyticReportHandler.ClientReport());
        route("AnalyticReport", "getClientStrategy", new AnalyticReportHandler.Strategy(new File(dataDir, "analytic_strategy.properties")));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8800;
        TupServer server = new TupServer(port, new File(args.length > 1 ? args[1] : "stubs/com/teltatra/stub/tupserver")).start();
        System.out.println("TUP stand-in at " + server.url());
        System.out.println("RSA public key (X.509, base64): " + server.publicKeyBase64());
        System.out.println("key MD5: " + ByteUtils.byteToHexString(server.publicKeyMd5()) + ", length 1024");
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public TupServer route(String servant, String func, Handler handler) {
        routes.put(servant + "/" + func, handler);
        return this;
    }

    public TupServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public byte[] publicKeyMd5() {
        try {
            return MessageDigest.getInstance("MD5").digest(keys.getPublic().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            String token = query.get("tk");
            byte[] key = token != null ? tokens.get(token) : query.containsKey("qbkey") ? unwrapKey(query) : null;
            if (key == null && (token != null || query.containsKey("qbkey"))) {
                System.out.println("[tup stand-in] " + (token != null ? "700 unknown token" : "702 cannot unwrap the key"));
                reply(exchange, token != null ? 700 : 702, new byte[0]);
                return;
            }
            byte[] iv = "17".equals(query.get("encrypt")) ? query.get("iv").getBytes("UTF-8") : null;
            byte[] body = NileStreamUtils.readBytes(exchange.getRequestBody());
            if (key != null) {
                body = aes(Cipher.DECRYPT_MODE, body, key, iv);
            }
            boolean zip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("QQ-S-ZIP"));
            if (zip) {
                body = NileStreamUtils.readBytes(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (body.length >= 4) {
                TarsUniPacket req = new TarsUniPacket();
                req.decode(body);
                body = Arrays.copyOfRange(body, req.getPacketSize(), body.length);
                out.write(answer(req, key == null ? "plain" : "encrypt=" + query.get("encrypt") + (token != null ? " tk" : " qbkey")));
            }
            byte[] rsp = out.toByteArray();
            if (zip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(rsp);
                }
                rsp = zipped.toByteArray();
                exchange.getResponseHeaders().set("QQ-S-ZIP", "gzip");
            }
            if (key != null) {
                rsp = aes(Cipher.ENCRYPT_MODE, rsp, key, iv);
                exchange.getResponseHeaders().set("QQ-S-Encrypt", query.get("encrypt"));
                if (token == null) {
                    byte[] random = new byte[12];
                    new SecureRandom().nextBytes(random);
                    token = Base64.getUrlEncoder().encodeToString(random);
                    tokens.put(token, key);
                    exchange.getResponseHeaders().set("tk", token);
                    exchange.getResponseHeaders().set("maxage", "3600000");
                }
            }
            reply(exchange, 200, rsp);
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private byte[] answer(TarsUniPacket req, String transport) throws Exception {
        TarsUniPacket rsp = new TarsUniPacket();
        rsp.setRequestId(req.getRequestId());
        rsp.setServantName(req.getServantName());
        rsp.setFuncName(req.getFuncName());
        rsp.putStatus("STATUS_RESULT_CODE", "0");
        Handler handler = routes.get(req.getServantName() + "/" + req.getFuncName());
        String fields = "no handler";
        if (handler == null) {
            rsp.putStatus("STATUS_RESULT_CODE", "-1");
        } else {
            fields = handler.handle(req, rsp);
        }
        System.out.println("[tup stand-in] " + req.getServantName() + "/" + req.getFuncName() + " id=" + req.getRequestId() + " (" + transport + ") " + fields);
        return rsp.encode();
    }

    /** The AES key from qbkey, if it was wrapped with this server's public key; else null. */
    private byte[] unwrapKey(Map<String, String> query) {
        try {
            if (!ByteUtils.byteToHexString(publicKeyMd5()).equalsIgnoreCase(query.get("id"))) {
                return null;
            }
            boolean oaep = "17".equals(query.get("encrypt"));
            Cipher cipher = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA1AndMGF1Padding" : "RSA/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] key = cipher.doFinal(ByteUtils.hexStringToByte(query.get("qbkey")));
            return oaep ? key : Arrays.copyOfRange(key, key.length - 16, key.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(iv == null ? "AES/ECB/PKCS5Padding" : "AES/CBC/PKCS5Padding");
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, "AES"));
        } else {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
