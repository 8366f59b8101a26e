/*
 * Holds one resolved address for a domain, with its source, the network it was fetched on, and an
 * expiry computed from creation time and a clamped TTL. Equality and hashing use only ip and
 * domain, so the same address from two resolvers counts as one entry.
 */
package com.teltatra.nile.dns;

import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetAddress;

public class NileDnsData {
    public String domain;
    public String ip;
    public String from;
    public InetAddress inetAddress;
    /**
     * Taken from the monotonic clock at construction, the same clock isExpired reads, so
     * wall-clock changes do not move the expiry.
     */
    private long refreshTime = SystemClock.elapsedRealtime();
    private long TTL = 60*1000; // default is 1 min
    public String networkInfo = "";
    public int failTimes = 0;
    public boolean isCached = false;
    public static final long MIN_DNS_TTL = 15 * 1000;
    public static final long MAX_DNS_TTL = 30 * 60 * 1000; // max value 30min

    public NileDnsData() {

    }

    public NileDnsData(String domain, String ip, long ttl) {
        this.domain = domain;
        this.ip = ip;
        setTTL(ttl);
    }

    /**
     * TTL is in milliseconds and kept between 15 seconds and 30 minutes; for example 5000 becomes
     * 15000, and 3600000 becomes 1800000.
     */
    public void setTTL(long ttl) {
        // clamp ttl between MIN_DNS_TTL and MAX_DNS_TTL
        if (ttl <= MIN_DNS_TTL) {
            this.TTL = MIN_DNS_TTL;
        } else if (ttl >= MAX_DNS_TTL) {
            this.TTL = MAX_DNS_TTL;
        } else {
            this.TTL = ttl;
        }
    }

    public long getTTL() {
        return this.TTL;
    }

    /**
     * With the default one-minute TTL, an entry created at clock value 100000 is expired from
     * 160000 on.
     */
    public boolean isExpired() {
        return SystemClock.elapsedRealtime() >= (refreshTime + TTL);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");
        builder.append("domain=").append(domain).append(", ip=").append(ip)
                .append(", from=").append(from).append(", TTL=").append(TTL)
                .append(", expired=").append(isExpired()).append(", netInfo=").append(networkInfo)
                .append(", failTimes=").append(failTimes);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public NileDnsData clone() {
        NileDnsData dnsData = new NileDnsData();
        dnsData.domain = this.domain;
        dnsData.ip = this.ip;
        dnsData.refreshTime = this.refreshTime;
        dnsData.TTL = this.TTL;
        dnsData.networkInfo = this.networkInfo;
        dnsData.from = this.from;
        dnsData.inetAddress = this.inetAddress;
        return dnsData;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NileDnsData) {
            NileDnsData dnsData = (NileDnsData) o;
            return TextUtils.equals(ip, dnsData.ip) && TextUtils.equals(domain, dnsData.domain);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XOR of the two field hashes, with null or empty taken as zero, so objects that are equal
        // under equals hash alike.
        return (TextUtils.isEmpty(ip) ? 0 : ip.hashCode()) ^ (TextUtils.isEmpty(domain) ? 0 : domain.hashCode());
    }
}
