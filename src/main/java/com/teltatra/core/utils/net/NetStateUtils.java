/*
 * Reports whether the device has a connected network and sorts it into Wi-Fi, 2G, 3G, 4G or
 * unknown. Each live lookup of the active NetworkInfo goes through the shared ConnectivityManager
 * and stores the result in a static cache. The first live lookup also registers a receiver for
 * connectivity broadcasts, and that receiver refreshes the cache on a background executor, so
 * callers passing fromCache=true get the latest known value without querying the system service.
 * The mode checks run in the order 2G, 3G, 4G, Wi-Fi, and the first match decides the result.
 */
package com.teltatra.core.utils.net;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.teltatra.core.state.CVBroadcastManager;
import com.teltatra.core.state.CVBroadcastReceiver;
import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.utils.LogUtils;

public class NetStateUtils {

    /**
     * Values returned by getNetworkMode; UNKNOWN covers a missing active network as well as any
     * network that none of the checks matches.
     */
    public static final int NETWORK_MODE_UNKNOWN = 0;
    public static final int NETWORK_MODE_WIFI = 1;
    public static final int NETWORK_MODE_2G = 2;
    public static final int NETWORK_MODE_3G = 3;
    public static final int NETWORK_MODE_4G = 4;
    private static ConnectivityManager sConnectivityManager = null;
    /**
     * Last NetworkInfo read, written both by live lookups and by the receiver's background task;
     * it may hold null when no network was active at that read.
     */
    static NetworkInfo cachedNetworkInfo;
    /**
     * Guards the one-time receiver registration in getActiveNetworkInfo; once set to true it is
     * never reset.
     */
    static boolean receiverRegistered = false;

    /**
     * Single receiver instance used for the registration; its needInitialStickyBroadcast returns
     * true.
     */
    private static ConnectivityReceiver sConnectivityReceiver = new ConnectivityReceiver();

    /**
     * True only for a non-null active network that reports itself connected; it always does a live
     * lookup, because the one-argument overload passes fromCache=false.
     */
    public static boolean isNetworkAble(Context context) {
        NetworkInfo activeNetInfo = getActiveNetworkInfo(context);

        return (activeNetInfo != null) && (activeNetInfo.isConnected());
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        return getActiveNetworkInfo(context, false);
    }

    public static int getNetworkMode(Context context) {
        return getNetworkMode(context, false);
    }

    /**
     * With fromCache true, a non-null cached NetworkInfo is reused; otherwise the system is
     * queried. Example: a mobile network with subtype LTE fails is2GMode, fails is3GMode because
     * LTE is excluded there, then matches is4GMode and yields NETWORK_MODE_4G.
     */
    public static int getNetworkMode(Context context, boolean fromCache) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context, fromCache);
        if (activeNetworkInfo == null) {
            return NETWORK_MODE_UNKNOWN;
        }

        // Order matters: is3GMode returns true for any mobile subtype it does not list, so the 2G
        // check must come first, and 4G is reachable only because is3GMode excludes LTE.
        if (is2GMode(activeNetworkInfo)) {
            return NETWORK_MODE_2G;
        } else if (is3GMode(activeNetworkInfo)) {
            return NETWORK_MODE_3G;
        } else if (is4GMode(activeNetworkInfo)) {
            return NETWORK_MODE_4G;
        } else if (isOnWifi(activeNetworkInfo)) {
            return NETWORK_MODE_WIFI;
        } else {
            return NETWORK_MODE_UNKNOWN;
        }
    }

    /**
     * A cache hit returns before the null check on ctx, so a cached value is served even for a
     * null context; an empty cache falls through to a live query.
     */
    private static NetworkInfo getActiveNetworkInfo(Context ctx, boolean fromCache) {
        if (fromCache && cachedNetworkInfo != null) {
            return cachedNetworkInfo;
        }

        NetworkInfo netInfo = null;
        if (ctx == null) {
            return null;
        }

        // Errors from the system service are logged and leave netInfo null, which callers treat as
        // no network.
        try {
            ConnectivityManager cm = getConnectivityManager(ctx);
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }
        } catch (Throwable e) {
            LogUtils.printStackTrace(e);
        }

        // Overwritten even with null, so an empty or failed lookup clears the previous cached
        // value.
        cachedNetworkInfo = netInfo;

        // Registration waits for the first live lookup; after that the receiver keeps the cache
        // current.
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            CVBroadcastManager.getInstance().registerReceiver(sConnectivityReceiver, intentFilter);
            receiverRegistered = true;
        }

        return netInfo;
    }

    /**
     * Lazily obtains the connectivity service with double-checked locking on the
     * ConnectivityManager class object; later calls return the stored instance without taking the
     * lock. On failure it logs and returns null without storing anything, so the next call tries
     * again.
     */
    public static ConnectivityManager getConnectivityManager(Context context) {
        if (sConnectivityManager != null) {
            return sConnectivityManager;
        }

        synchronized (ConnectivityManager.class) {
            if (sConnectivityManager == null) {
                try {
                    // The service is fetched from the application context, so the static field
                    // holds an instance tied to that context rather than to the caller's.
                    sConnectivityManager =
                            (ConnectivityManager)
                                    context.getApplicationContext()
                                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch (Throwable e) {
                    LogUtils.printStackTrace(e);
                    return null;
                }
            }
        }
        return sConnectivityManager;
    }

    private static boolean isOnWifi(NetworkInfo activeNetworkInfo) {
        return (activeNetworkInfo != null)
                && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True only for a mobile network whose subtype is GPRS, EDGE, CDMA, 1xRTT, iDEN or GSM; Wi-Fi
     * and every other connection type give false.
     */
    private static boolean is2GMode(NetworkInfo activeNetworkInfo) {
        if (activeNetworkInfo == null) {
            return false;
        }

        int type = activeNetworkInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            // 如果是 wifi，直接返回 false
            return false;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // NETWORK_TYPE_GSM:    16
            // NETWORK_TYPE_IDEN:   11
            // NETWORK_TYPE_GPRS:   1
            // NETWORK_TYPE_EDGE:   2
            // NETWORK_TYPE_CDMA:   4
            // NETWORK_TYPE_1xRTT:  7
            // NETWORK_TYPE_UMTS:   3
            // NETWORK_TYPE_HSDPA:  8
            // NETWORK_TYPE_HSUPA:  9
            // NETWORK_TYPE_HSPA:("H" in Android Status Bar) : 10
            // NETWORK_TYPE_EVDO_0: 5
            // NETWORK_TYPE_EVDO_A: 6
            // NETWORK_TYPE_EVDO_B: 12
            int subType = activeNetworkInfo.getSubtype();

            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Works by exclusion: a mobile network counts as 3G unless its subtype is one of the 2G types
     * or LTE, so any subtype not named in the switch, for example UMTS or HSPA, returns true.
     */
    private static boolean is3GMode(NetworkInfo activeNetworkInfo) {
        if (activeNetworkInfo == null) {
            return false;
        }

        int type = activeNetworkInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            // 如果是 wifi，直接返回 false
            return false;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // NETWORK_TYPE_GSM:    16
            // NETWORK_TYPE_IDEN:   11
            // NETWORK_TYPE_GPRS:   1
            // NETWORK_TYPE_EDGE:   2
            // NETWORK_TYPE_CDMA:   4
            // NETWORK_TYPE_1xRTT:  7
            // NETWORK_TYPE_UMTS:   3
            // NETWORK_TYPE_HSDPA:  8
            // NETWORK_TYPE_HSUPA:  9
            // NETWORK_TYPE_HSPA:("H" in Android Status Bar) : 10
            // NETWORK_TYPE_EVDO_0: 5
            // NETWORK_TYPE_EVDO_A: 6
            // NETWORK_TYPE_EVDO_B: 12
            int subType = activeNetworkInfo.getSubtype();

            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return false;
                default:
                    return true;
            }
        }

        return false;
    }

    /**
     * True only for a mobile network with subtype LTE; every other subtype and every non-mobile
     * type give false.
     */
    private static boolean is4GMode(NetworkInfo activeNetworkInfo) {
        if (activeNetworkInfo == null) {
            return false;
        }

        int type = activeNetworkInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            // 如果是 wifi，直接返回 false
            return false;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // NETWORK_TYPE_GSM:    16
            // NETWORK_TYPE_IDEN:   11
            // NETWORK_TYPE_GPRS:   1
            // NETWORK_TYPE_EDGE:   2
            // NETWORK_TYPE_CDMA:   4
            // NETWORK_TYPE_1xRTT:  7
            // NETWORK_TYPE_UMTS:   3
            // NETWORK_TYPE_HSDPA:  8
            // NETWORK_TYPE_HSUPA:  9
            // NETWORK_TYPE_HSPA:("H" in Android Status Bar) : 10
            // NETWORK_TYPE_EVDO_0: 5
            // NETWORK_TYPE_EVDO_A: 6
            // NETWORK_TYPE_EVDO_B: 12
            // NETWORK_TYPE_LTE:    13
            int subType = activeNetworkInfo.getSubtype();

            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Refreshes the static cache on each connectivity broadcast; onReceive only checks the action
     * and hands the system query to a background task.
     */
    static class ConnectivityReceiver extends CVBroadcastReceiver {

        @Override
        public void onReceive(Intent intent) {
            Context ctx = com.teltatra.core.base.ContextHolder.getAppContext();
            // Drops the broadcast when no application context is available yet or the intent is
            // missing.
            if (ctx == null || intent == null) {
                return;
            }

            String intentAction = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
                // The query runs off the receiving thread, and the cache changes only when the
                // task finishes, so a read made right after a broadcast can still see the old
                // value.
                CVExecutorSupplier.forBackgroundTasks()
                        .execute(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        ConnectivityManager cm =
                                                NetStateUtils.getConnectivityManager(
                                                        com.teltatra.core.base.ContextHolder
                                                                .getAppContext());

                                        NetworkInfo netInfo = null;
                                        // Exceptions are swallowed and leave null, which then
                                        // replaces the cached value.
                                        try {
                                            if (cm != null) {
                                                netInfo = cm.getActiveNetworkInfo();
                                            }
                                        } catch (Exception e) {
                                        }

                                        cachedNetworkInfo = netInfo;
                                    }
                                });
            }
        }

        @Override
        public boolean needInitialStickyBroadcast() {
            return true;
        }
    }
}
