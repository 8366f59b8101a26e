/*
 * Resolves a domain with the platform resolver and wraps each valid address with the minimum
 * 15-second TTL. Unlike the HTTP resolvers, it returns null, not an empty list, when the network
 * changes during the lookup or a null element appears. Failures such as an unknown host are logged
 * and give an empty list.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class NileSystemDnsResolver implements NileDnsResolver {
    @Override
    public List<NileDnsData> lookup(Context context, String domain) {
        List<NileDnsData> dnsValues = new ArrayList<>();

        try {
            String beforeNetworkInfo = NileNetworkUtils.getCurrentNetInfo(context);
            if (LogUtils.isLogEnable()) {
                LogUtils.d(NileDns.TAG, "getIPAdressFromSystemDNS, hostname="+domain);
            }
            InetAddress[] addresses = InetAddress.getAllByName(domain);
            if (addresses == null) return null;
            String afterNetworkInfo = NileNetworkUtils.getCurrentNetInfo(context);
            // A null result is treated by NileDns like an empty one, so the next resolver is
            // tried.
            if (!TextUtils.equals(beforeNetworkInfo, afterNetworkInfo)) {
                if (LogUtils.isLogEnable()) {
                    LogUtils.d(NileDns.TAG, "network has changed, before = " + beforeNetworkInfo + ", ignore these ips");
                }
                return null;
            }
            for (int i = 0; i < addresses.length; i++) {
                InetAddress host = addresses[i];
                if (host == null) return null;

                String ip = host.getHostAddress();
                if (NileNetworkUtils.isValidateIP(ip)) {
                    // The TTL is fixed at the minimum, so these entries expire 15 seconds after
                    // creation.
                    NileDnsData dnsValue = new NileDnsData(domain, ip, NileDnsData.MIN_DNS_TTL);
                    dnsValue.from = getName();
                    dnsValue.inetAddress = host;
                    // The network from before the lookup is recorded, matching the check above.
                    dnsValue.networkInfo = beforeNetworkInfo;
                    dnsValues.add(dnsValue);
                }
            }
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }

        return dnsValues;
    }

    @Override
    public boolean canCache() {
        return true;
    }

    @Override
    public int getType() {
        return NileDns.TYPE_SYSTEM;
    }

    @Override
    public String getName() {
        return "SystemResolver";
    }
}
