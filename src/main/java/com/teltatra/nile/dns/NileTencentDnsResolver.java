/*
 * Resolves a domain through a plain-text HTTP DNS endpoint whose body is a semicolon-separated
 * list of addresses. Like the JSON resolver, it compares the network before and after the request
 * and drops the answer if it changed, returns an empty list on any failure, and closes the
 * connection in every case. Entries keep NileDnsData's default one-minute TTL, since the response
 * carries none.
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

public class NileTencentDnsResolver implements NileDnsResolver {
    private static final String TENCENT_DNS_SERVER_PUBLIC = "http://119.29.29.29/d?dn=";

    @Override
    public List<NileDnsData> lookup(Context context, String domain) {
        List<NileDnsData> dnsValues = new ArrayList<>();

        HttpURLConnection conn = null;
        try {
            String preNetworkInfo = NileNetworkUtils.getCurrentNetInfo(context);
            // The domain is appended without encoding to the prefix, which the system property
            // nile.dns.tencent can replace.
            conn = (HttpURLConnection) new URL(System.getProperty("nile.dns.tencent", TENCENT_DNS_SERVER_PUBLIC) + domain).openConnection();
            conn.setRequestProperty("User-Agent", "Tencent QQBrowser X5");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setConnectTimeout(DNS_TIMEOUT);
            conn.setReadTimeout(DNS_TIMEOUT);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.connect();

            InputStream is = conn.getInputStream();
            String content = NileStreamUtils.readString(is);

            String curNetworkInfo = NileNetworkUtils.getCurrentNetInfo(context);
            if (!TextUtils.equals(preNetworkInfo, curNetworkInfo)) {
                if (LogUtils.isLogEnable()) {
                    LogUtils.d("NileDns", "network has changed, before = " + preNetworkInfo + ", ignore these ips");
                }
                return dnsValues;
            }
            String[] ips = content.split(";");
            for (int i = 0; i < ips.length; i++) {
                if (NileNetworkUtils.isValidateIP(ips[i])) {
                    NileDnsData dnsValue = new NileDnsData();
                    dnsValue.domain = domain;
                    dnsValue.ip = ips[i];
                    dnsValue.from = getName();
                    // The network from before the request is recorded, which NileDns uses to key
                    // the remembered resolver.
                    dnsValue.networkInfo = preNetworkInfo;
                    dnsValue.inetAddress = InetAddress.getByName(ips[i]);
                    dnsValues.add(dnsValue);
                    if (LogUtils.isLogEnable()) {
                        LogUtils.d("NileDns", "getIPAdressFromTencentDnsServer, ok, hostname=" + domain + ", value=" + dnsValue);
                    }
                }
            }

        } catch (Throwable e) {
            if (LogUtils.isLogEnable()) {
                LogUtils.d("NileDns", "getIPAdressFromTencentDnsServer, Failed error = " + e.getMessage());
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The result is empty rather than null when nothing valid was found.
        return dnsValues;
    }

    @Override
    public boolean canCache() {
        return true;
    }

    @Override
    public int getType() {
        return NileDns.TYPE_TENCENT;
    }

    @Override
    public String getName() {
        return "TENCENT";
    }
}
