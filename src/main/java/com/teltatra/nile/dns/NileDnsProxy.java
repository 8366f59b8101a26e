/*
 * Adapts a NileDns to OkHttp's Dns interface, forwarding every lookup to the current delegate and
 * calling its init whenever one is set, so it is ready before the first lookup.
 */
package com.teltatra.nile.dns;

import com.teltatra.core.utils.AssertUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public final class NileDnsProxy implements Dns {
    private NileDns mDns;

    public NileDnsProxy(NileDns mDns) {
        AssertUtils.notNull(mDns, "NileDns config must not be null.");
        this.mDns = mDns;
        this.mDns.init();
    }

    /**
     * Later lookups use the new delegate; init returns early for one that is already initialized.
     */
    public void setDns(NileDns dns) {
        AssertUtils.notNull(dns, "NileDns config must not be null.");
        this.mDns = dns;
        this.mDns.init();
    }

    public NileDns getDns() {
        return mDns;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        return mDns.lookup(host);
    }
}
