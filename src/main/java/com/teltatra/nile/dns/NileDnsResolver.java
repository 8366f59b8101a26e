/*
 * Contract for one resolution source: lookup returns entries for a domain, canCache says whether
 * NileDns may store them, and getType gives the code that resolverEnable checks.
 */
package com.teltatra.nile.dns;

import android.content.Context;

import java.util.List;

public interface NileDnsResolver {
    /**
     * Connect and read timeout, in milliseconds, used by the HTTP resolvers.
     */
    public final static int DNS_TIMEOUT = 10 * 1000;

    List<NileDnsData> lookup(Context context, String domain);

    boolean canCache();

    int getType();

    String getName();
}
