/*
 * Resolves a host name to addresses for OkHttp by trying, in order, a shared cache, the resolver
 * that last worked on the current network, and then each configured resolver. It falls back to the
 * system resolver whenever these give no address. Subclasses decide which domains take this path
 * (canUse), which resolver types exist and in what order (resolverTypes), which of them a domain
 * may use (resolverEnable), and the value handed to the cache on save (miniTTLTime). init must run
 * before lookup, since it sets the context and cache that lookup reads. Resolvers are built lazily
 * once, and a per-domain lock stops concurrent lookups of one domain from querying the resolvers
 * twice.
 */
package com.teltatra.nile.dns;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.nile.utils.NileNetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Dns;

public abstract class NileDns {
    /**
     * Resolver type codes returned by resolverTypes and getType; createDnsResolver maps each to a
     * resolver instance, and any other value gives no resolver.
     */
    public final static int TYPE_GOOGLE = 100;
    public final static int TYPE_TENCENT = 101;
    public final static int TYPE_SYSTEM = 102;
    public final static int TYPE_8_8_8_8 = 103;
    public final static int TYPE_8_8_4_4 = 104;

    /**
     * Set once by init under the object's monitor, so repeated init calls do nothing.
     */
    boolean initialized = false;

    public abstract boolean canUse(String domain);

    public abstract List<Integer> resolverTypes();

    // default is the minimum ttl time
    public long miniTTLTime(String domain) {
        // Passed as the third argument to the cache's save after each resolver success; subclasses
        // may override it to vary the value per domain.
        return NileDnsData.MIN_DNS_TTL;
    }

    public abstract boolean resolverEnable(int type, String domain);

    public final static String TAG = "NileDns";
    /**
     * How long, in milliseconds (30 minutes), a resolver that succeeded stays preferred for its
     * network before lookupWithResolvers forgets it.
     */
    public final static int RESOLVER_LOCK_TIME = 30 * 60 * 1000;

    Context context;
    NileCachedDnsResolver cachedResolver;
    /**
     * One lock per domain ever looked up, created on demand and kept for later lookups.
     */
    HashMap<String, ReentrantLock> domainLocks;
    List<NileDnsResolver> dnsResolvers;
    /**
     * Keyed by the network description from NileNetworkUtils; holds the resolver that last
     * returned results on that network. It is synchronized because lookups of different domains
     * write it concurrently.
     */
    Map<String, NileResolverStatus> resolverStatuses;

    public NileDns() {
        domainLocks = new HashMap<>();
        resolverStatuses = Collections.synchronizedMap(new HashMap<>());
    }

    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        this.context = ContextHolder.getAppContext();
        cachedResolver = new NileCachedDnsResolver();
    }

    /**
     * Built on the first call from resolverTypes, in that order, dropping types that
     * createDnsResolver rejects, so the list may be empty. Later calls return the same list, so
     * resolverTypes is not consulted again.
     */
    private synchronized List<NileDnsResolver> getDnsResolvers() {
        if (dnsResolvers != null)
            return dnsResolvers;
        dnsResolvers = new ArrayList<>();
        List<Integer> types = resolverTypes();
        for (int type : types) {
            NileDnsResolver resolver = createDnsResolver(type);
            if (resolver != null)
                dnsResolvers.add(resolver);
        }
        return dnsResolvers;
    }

    private NileDnsResolver createDnsResolver(int type) {
        switch (type) {
            case TYPE_GOOGLE:
                return new NileGoogleDnsResolver();
            case TYPE_TENCENT:
                return new NileTencentDnsResolver();
            case TYPE_SYSTEM:
                return new NileSystemDnsResolver();
            case TYPE_8_8_8_8:
                // The server address comes from the system property when set; if it cannot be
                // turned into an address, the exception is swallowed and no resolver is made for
                // this type.
                try {
                    return new NileUDPDnsResolver(InetAddress.getByName(System.getProperty("nile.dns.udp1", "8.8.8.8")), type);
                } catch (UnknownHostException e) {
                }
                break;
            case TYPE_8_8_4_4:
                try {
                    return new NileUDPDnsResolver(InetAddress.getByName(System.getProperty("nile.dns.udp2", "8.8.4.4")), type);
                } catch (UnknownHostException e) {
                }
                break;
        }
        return null;
    }

    /**
     * Null or empty names fail at once; domains refused by canUse go straight to the system
     * resolver without touching the cache.
     */
    public List<InetAddress> lookup(String domain) throws UnknownHostException {
        if (TextUtils.isEmpty(domain)) {
            throw new UnknownHostException(domain);
        }

        if (!canUse(domain)) {
            return Dns.SYSTEM.lookup(domain);
        }

        List<NileDnsData> dnsValues = null;
        if (cachedResolver != null) {
            dnsValues = cachedResolver.lookup(context, domain);
        }

        if (dnsValues == null || dnsValues.size() <= 0) {
            List<NileDnsResolver> resolvers = getDnsResolvers();
            if (resolvers != null && resolvers.size() > 0) {
                ReentrantLock lock = getLockForDomain(domain);
                // Whether tryLock succeeds or the thread waits in lock, it ends up holding the
                // lock; a second lookup of the same domain waits here until the first finishes.
                if (!lock.tryLock())
                    lock.lock();
                try {
                    // lock acquired, check the cache again
                    if (cachedResolver != null) {
                        // The thread that held the lock before may have just filled the cache, so
                        // checking again avoids a second network query.
                        dnsValues = cachedResolver.lookup(context, domain);
                    }
                    if (dnsValues == null || dnsValues.size() <= 0) {
                        dnsValues = lookupWithResolvers(domain, resolvers);
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
        // A null result, for example when no resolver is configured and the cache missed, goes to
        // the system resolver.
        if (dnsValues == null) {
            return Dns.SYSTEM.lookup(domain);
        }
        List<InetAddress> addresses = new ArrayList<>();
        for (NileDnsData dnsData : dnsValues) {
            if (dnsData.inetAddress != null)
                addresses.add(dnsData.inetAddress);
        }
        // Entries without an InetAddress are skipped; if none remain, the system resolver answers.
        if (addresses.size() > 0)
            return addresses;
        return Dns.SYSTEM.lookup(domain);
    }

    /**
     * Returns the first non-empty result, or else the last result obtained, which may be empty or
     * null. Example: with types [TYPE_TENCENT, TYPE_SYSTEM] and nothing remembered, an empty
     * answer from the first resolver moves on to the system resolver, whose result is returned and
     * whose instance is remembered for its network.
     */
    List<NileDnsData> lookupWithResolvers(String domain, List<NileDnsResolver> resolvers) {
        List<NileDnsData> dnsValues = null;

        //Set cache resovler firstly
        String netinfo = NileNetworkUtils.getCurrentNetInfo(context);
        NileResolverStatus resolverStatus = resolverStatuses.get(netinfo);

        // Keep the last working resolver for this network for up to 30 minutes, while it is enabled.
        if (resolverStatus == null
                || SystemClock.elapsedRealtime() - resolverStatus.refreshTime > RESOLVER_LOCK_TIME) {
            // A missing or stale entry is dropped, so the loop below starts from the head of the
            // list.
            resolverStatuses.remove(netinfo);
        } else if (resolverEnable(resolverStatus.resolver.getType(), domain)) {
            try {
                NileDnsResolver cachedResolver = resolverStatus.resolver;
                dnsValues = cachedResolver.lookup(context, domain);
                if (dnsValues != null && dnsValues.size() > 0) {
                    if (cachedResolver.canCache()) {
                        // Only results from resolvers that allow caching are stored.
                        this.cachedResolver.save(domain, dnsValues, miniTTLTime(domain));
                    }
                    return dnsValues;
                }
            } catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
        }

        //No cache, so get dns use others resolvers
        for (NileDnsResolver resolver : resolvers) {
            try {
                if (!resolverEnable(resolver.getType(), domain)) {
                    continue;
                }
                dnsValues = resolver.lookup(context, domain);
                if (dnsValues != null && dnsValues.size() > 0) {
                    NileDnsData dnsValue = dnsValues.get(0);
                    NileResolverStatus resolverState = new NileResolverStatus();
                    resolverState.resolver = resolver;
                    // Keyed by the network recorded in the first result, which the HTTP and system
                    // resolvers set to the network seen before their query.
                    resolverState.networkInfo = dnsValue.networkInfo;
                    resolverState.refreshTime = SystemClock.elapsedRealtime();
                    this.resolverStatuses.put(dnsValue.networkInfo, resolverState);
                    if (resolver.canCache()) {
                        this.cachedResolver.save(domain, dnsValues, miniTTLTime(domain));
                    }
                    // Stops at the first resolver that returns anything; a resolver that throws is
                    // logged and the next one is tried.
                    break;
                }
            } catch (Throwable e) {
                LogUtils.printStackTrace(e);
            }
        }
        return dnsValues;
    }

    /**
     * Synchronized so two threads asking for a new domain at the same time get the same lock
     * instance.
     */
    private synchronized ReentrantLock getLockForDomain(String domain) {
        ReentrantLock lock = domainLocks.get(domain);
        if (lock == null) {
            lock = new ReentrantLock();
            domainLocks.put(domain, lock);
        }
        return lock;
    }

    /**
     * Returns null for a null domain, a null or empty address list, or before init; otherwise the
     * cache does the match.
     */
    public List<NileDnsData> findDnsDataByAddress(String domain, List<InetAddress> addressees) {
        if (domain == null || addressees == null || addressees.size() == 0)
            return null;

        if (cachedResolver != null) {
            return cachedResolver.findDnsDataByAddress(domain, addressees);
        }
        return null;
    }
}
