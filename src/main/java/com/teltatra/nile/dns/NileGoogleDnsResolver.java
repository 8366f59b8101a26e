/*
 * Resolves a domain through an HTTP JSON DNS endpoint, keeping only answers whose data field is a
 * valid IP address and taking each answer's TTL. The network description is read before and after
 * the request, and the answers are dropped if it changed, since they may not suit the new network.
 * Any failure is logged and gives the entries added so far, an empty list rather than null, and
 * the connection is closed in every case.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;
import com.teltatra.nile.utils.NileStreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NileGoogleDnsResolver implements NileDnsResolver {
    /**
     * Endpoint prefix; the domain is appended without encoding, and the system property
     * nile.dns.google can replace the prefix.
     */
    private static final String GOOGLE_DNS_SERVICE = "https://dns.google.com/resolve?name=";

    @Override
    public List<NileDnsData> lookup(Context context, String domain) {
        List<NileDnsData> dnsValues = new ArrayList<>();

        HttpURLConnection conn = null;
        try {
            if (LogUtils.isLogEnable()) {
                LogUtils.d("NileDns", "getIPAdressFromGoogleDnsServer, start, domain=" + domain);
            }
            String preNetworkInfo = NileNetworkUtils.getCurrentNetInfo(context);
            conn = (HttpURLConnection) new URL(System.getProperty("nile.dns.google", GOOGLE_DNS_SERVICE) + domain).openConnection();
            conn.setConnectTimeout(DNS_TIMEOUT);
            conn.setReadTimeout(DNS_TIMEOUT);
            conn.setInstanceFollowRedirects(false);
            // Caching is off so every query reaches the server.
            conn.setUseCaches(false);

            conn.connect();

            InputStream is = conn.getInputStream();
            String text = NileStreamUtils.readString(is);
            String curNetworkInfo = NileNetworkUtils.getCurrentNetInfo(context);
            // An answer fetched across a network change is discarded and an empty list returned.
            if (!TextUtils.equals(preNetworkInfo, curNetworkInfo)) {
                if (LogUtils.isLogEnable()) {
                    LogUtils.d("NileDns", "network has changed, before = " + preNetworkInfo + ", ignore these ips");
                }
                return dnsValues;
            }
            JSONObject object = new JSONObject(text);
            // A response with no Answer array throws here, and the catch turns that into an empty
            // result.
            JSONArray answers = object.getJSONArray("Answer");

            for (int i = 0, length = answers.length(); i < length; i++) {
                JSONObject value = answers.getJSONObject(i);
                /*
                 *       {
                 *           "name":"www.sina.com.cn",
                 *           "type":5,
                 *           "TTL":183,
                 *           "data":"jupiter.sina.com.cn."
                 *       },
                 */
                if (value != null && value.has("data")) {
                    String ip = value.getString("data");
                    // Answers like the sample above carry a host name in data; the IP check skips
                    // them.
                    if (NileNetworkUtils.isValidateIP(ip)) {
                        NileDnsData dnsValue = new NileDnsData();
                        dnsValue.domain = domain;
                        dnsValue.ip = ip;
                        dnsValue.from = getName();
                        // The network from before the request is recorded, which NileDns uses to
                        // key the remembered resolver.
                        dnsValue.networkInfo = preNetworkInfo;
                        dnsValue.inetAddress = InetAddress.getByName(ip);
                        // The TTL arrives in seconds; 183 becomes 183000 ms, which setTTL keeps
                        // because it lies within range.
                        if (value.has("TTL")) {
                            // use my custom ttl in millis-seconds, so multi 1000
                            dnsValue.setTTL(value.getInt("TTL") * 1000);
                        }
                        dnsValues.add(dnsValue);
                        if (LogUtils.isLogEnable()) {
                            LogUtils.d("NileDns", "getIPAdressFromGoogleDnsServer, ok, hostname=" + domain + ", value=" + dnsValue);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (LogUtils.isLogEnable()) {
                LogUtils.d("NileDns", "getIPAdressFromGoogleDnsServer, Failed error = " + e.getMessage());
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // If parsing fails partway, the answers already added are still returned.
        return dnsValues;
    }

    @Override
    public boolean canCache() {
        return true;
    }

    @Override
    public int getType() {
        return NileDns.TYPE_GOOGLE;
    }

    @Override
    public String getName() {
        return "GOOGLE";
    }
}
