/*
 * Keeps an in-memory DNS cache keyed first by host name and then by a network-info string, each
 * leading to a set of NileDnsData entries. save replaces the entry set for one host and network
 * with clones marked as cached. lookup returns the unexpired entries for the device's current
 * network and prunes expired ones as it goes. findDnsDataByAddress searches the entries of a host
 * under every network for given addresses. Every access to the map happens while holding mLock,
 * and the map itself is created by the first save that gets past its input checks.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class NileCachedDnsResolver implements NileDnsResolver {
    /**
     * Guards mIPAddressCache and every nested map and set. lookup also removes entries, so even
     * reads need the lock.
     */
    private Object mLock = new Object();
    private HashMap<String, HashMap<String, HashSet<NileDnsData>>> mIPAddressCache = null;

    @Override
    public List<NileDnsData> lookup(Context context, String domain) {
        // A fresh list is returned each time: empty when nothing matches, never null.
        List<NileDnsData> dnsDataList = new ArrayList<>();
        synchronized (mLock) {
            if (mIPAddressCache == null) { // 无内存缓存，直接返回
                if (LogUtils.isLogEnable()) {
                    LogUtils.d("NileDns", "getIPAdressFromCache : mIPAddressCache = null, return");
                }
                return dnsDataList;
            }

            if (LogUtils.isLogEnable()) {
                LogUtils.d("NileDns", "getIPAdressFromCache BEGINS check dns: domain = " + domain);
            }
            HashMap<String, HashSet<NileDnsData>> cache = mIPAddressCache.get(domain);
            if (cache == null) {    //  内存缓存中无匹配数据
                if (LogUtils.isLogEnable()) {
                    LogUtils.d("NileDns", "getIPAdressFromCache : cache = null, return");
                }
                return dnsDataList;
            }

            // 根据网络状态，查找缓存
            // 有dns数据，判断是否过期，未过期，表示可用dns.
            HashSet<NileDnsData> hashSet = cache.get(NileNetworkUtils.getCurrentNetInfo(context));
            if (hashSet != null) {
                Iterator<NileDnsData> it = hashSet.iterator();
                while (it.hasNext()) {
                    NileDnsData dns = it.next();
                    if (!dns.isExpired()) {
                        dnsDataList.add(dns);
                    } else {
                        // Removing through the iterator deletes the expired entry from the cache
                        // itself without a ConcurrentModificationException, so later lookups no
                        // longer see it.
                        it.remove();
                    }
                }
            }

            return dnsDataList;
        }
    }

    /**
     * 按网络信息更新域名的dns缓存
     */
    public void save(String host, List<NileDnsData> data, long validPeriod) {

        if (data == null || data.isEmpty() || TextUtils.isEmpty(host)) {
            if (LogUtils.isLogEnable()) {
                LogUtils.d("NileDns", "updateIPAdressCache: data is null or empty, ignore");
            }
            return;
        }

        // The key comes from the first entry with non-empty networkInfo. For example, data [A with
        // empty networkInfo, B with "x", C with "y"] stores all three entries under "x".
        String cacheKey = "";
        // 默认根据服务器端网络状态为缓存条件
        for (int i = 0; i < data.size(); i++) {
            NileDnsData tD = data.get(i);
            if (tD != null && !TextUtils.isEmpty(tD.networkInfo)) {
                cacheKey = tD.networkInfo;
                break;
            }
        }
        // Data without any network info is not cached at all.
        if (TextUtils.isEmpty(cacheKey)) {
            if (LogUtils.isLogEnable()) {
                LogUtils.d("NileDns", "updateIPAdressCache: no available network info, ignore");
            }
            return;
        }

        if (LogUtils.isLogEnable()) {
            LogUtils.d("NileDns", "updateIPAdressCache: cacheKey = " + cacheKey + host);
        }
        synchronized (mLock) {
            if (mIPAddressCache == null) {
                mIPAddressCache = new HashMap<>();
            }

            HashMap<String, HashSet<NileDnsData>> tHosts = mIPAddressCache.get(host);
            if (tHosts == null) {
                tHosts = new HashMap<String, HashSet<NileDnsData>>();
                mIPAddressCache.put(host, tHosts);
            }

            HashSet<NileDnsData> dns = tHosts.get(cacheKey);
            if (dns == null) {
                dns = new HashSet<>();
                tHosts.put(cacheKey, dns);
            }else{
                // An existing set is cleared, so each save replaces, rather than merges, the
                // entries for this host and network.
                dns.clear();
            }
            // If any clone throws, the loop stops and the already cleared set keeps only the
            // entries added so far.
            try {
                for (int i = 0; i < data.size(); i++) {
                    // Each stored entry is a clone, not the caller's object, and is flagged as
                    // cached.
                    NileDnsData dataCopy = data.get(i).clone();
                    dataCopy.isCached = true;
                    // Raises the TTL to at least validPeriod: with validPeriod 600, an entry with
                    // TTL 60 is stored with 600, while an entry with TTL 900 keeps 900.
                    if (dataCopy.getTTL() < validPeriod) {
                        dataCopy.setTTL(validPeriod);
                    }
                    dns.add(dataCopy);
                    if (LogUtils.isLogEnable()) {
                        LogUtils.d("NileDns", "updateIPAdressCache, key=" + cacheKey + host + ", data=" + dataCopy + ", curr ip size=" + tHosts.size());
                    }
                }

            } catch (Exception e) {
                // catch clone()
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Returns null when nothing is cached for the host, but an empty list when the host is known
     * and no address matches. Entries are returned whether expired or not.
     */
    public List<NileDnsData> findDnsDataByAddress(String hostName, List<InetAddress> addresses) {

        synchronized (mLock) {
            if (mIPAddressCache == null) {
                return null;
            }
            HashMap<String, HashSet<NileDnsData>> tHosts = mIPAddressCache.get(hostName);
            if (tHosts == null) {
                return null;
            }

            List<NileDnsData> dataArrayList = new ArrayList<NileDnsData>();
            for (String key : tHosts.keySet()) {
                HashSet<NileDnsData> dataSet = tHosts.get(key);
                if (dataSet != null) {
                    for (NileDnsData dnsData : dataSet) {
                        if (dnsData == null || dnsData.inetAddress == null) {
                            continue;
                        }
                        // List.contains relies on InetAddress.equals, which compares the IP
                        // address bytes.
                        if (addresses.contains(dnsData.inetAddress)) {
                            dataArrayList.add(dnsData);
                        }
                    }
                }
            }

            return dataArrayList;
        }
    }

    @Override
    public boolean canCache() {
        return false;
    }

    @Override
    public String getName() {
        return "CacheResolver";
    }

    @Override
    public int getType() {
        return 0;
    }


}
