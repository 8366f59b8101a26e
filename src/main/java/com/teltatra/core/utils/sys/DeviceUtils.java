/*
 * Reads device identity, carrier and hardware facts, keeping most results in static fields. The
 * Android ID, brand, total RAM and data-partition size are computed once and then served from
 * those fields, including the empty-string or zero fallback after a failed lookup, so a failure is
 * not retried. MCC and MNC are read fresh on each call, first from the resource configuration and
 * then from the TelephonyManager operator string; the SIM country comes from TelephonyManager
 * alone. Errors are logged and become empty or zero results instead of exceptions.
 */
package com.teltatra.core.utils.sys;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DeviceUtils {
    private static String BRAND = null;
    private static String ANDROID_ID = null;
    /**
     * -1 means not yet computed for both memory fields; any computed value, including 0 after a
     * failure, is kept.
     */
    private static float ROMMemory = -1;
    private static int RAMMemory = -1;
    private static String GOOGLE_AD_ID = null;

    public static String getAndroidId(Context context) {
        if (ANDROID_ID != null) {
            return ANDROID_ID;
        }

        // A null context caches an empty id for good, so a later call with a valid context still
        // returns the empty string.
        if (context == null) {
            ANDROID_ID = "";
            return "";
        }

        String id = "";
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Lower-cased, with null mapped to empty; if the lookup throws, id stays empty.
            id = id == null ? "" : id.toLowerCase();
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
        }

        ANDROID_ID = id;
        return ANDROID_ID;
    }

    public static String getBrand() {
        if (BRAND != null) {
            return BRAND;
        }

        String b = "";
        try {
            b = Build.BRAND;
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
        }
        BRAND = b;
        return BRAND;
    }

    public static String getMNC(Context context) {
        String mnc = "";
        Configuration configuration = context.getResources().getConfiguration();
        int mncFromConfig = configuration.mnc;
        // A configuration MNC of 0 means undefined, so the code falls back to the telephony
        // operator string.
        if (mncFromConfig != 0) {
            mnc = mncFromConfig + "";
            return mnc;
        }

        TelephonyManager tm = getTelephonyManager(context);
        if (tm == null) {
            return mnc;
        }

        try {
            String networkOperator = tm.getNetworkOperator();
            if (TextUtils.isEmpty(networkOperator)) {
                return mnc;
            } else {
                // The operator string is the MCC followed by the MNC, so everything after the
                // first three characters is the MNC; for example "310260" gives "260".
                mnc = networkOperator.substring(3);
            }
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
        }

        return mnc;
    }

    public static String getMCC(Context context) {
        String mcc = "";
        // The configuration comes from the application context held by ContextHolder, not from the
        // context argument, which is used only for the TelephonyManager fallback.
        Configuration configuration =
                com.teltatra.core.base.ContextHolder.getAppContext().getResources().getConfiguration();
        int mccFromConfig = configuration.mcc;
        if (mccFromConfig != 0) {
            mcc = mccFromConfig + "";
            return mcc;
        }

        TelephonyManager tm = getTelephonyManager(context);
        if (tm == null) {
            return mcc;
        }

        try {
            String networkOperator = tm.getNetworkOperator();
            if (TextUtils.isEmpty(networkOperator)) {
                return mcc;
            } else {
                // The first three characters of the operator string are the MCC; "310260" gives
                // "310".
                mcc = networkOperator.substring(0, 3);
            }
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
        }

        return mcc;
    }

    /**
     * Get iso country code equivalent for the SIM provider's country code
     * */
    public static String getSimCountryIso(Context context) {
        String simCountryIso = "";
        try {
            TelephonyManager tm = getTelephonyManager(context);
            if (tm != null) {
                simCountryIso = tm.getSimCountryIso();
            }
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
        }

        return simCountryIso;
    }

    /**
     * Returns null for a null context or when the service lookup throws, and each caller checks
     * for null.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        try {
            return (context != null) ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
            return null;
        }
    }

    // in MB
    public static int getTotalRAMMemory() {
        // Scans /proc/meminfo for the MemTotal line, takes the number before its "k" unit and
        // divides by 1024; for example "MemTotal: 3882784 kB" gives 3791 MB.
        if (RAMMemory != -1) {
            return RAMMemory;
        }

        int totalMemory = 0;
        BufferedReader reader = null;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            reader = new BufferedReader(fr, 8192);

            String line = "";
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf("MemTotal:");
                if (-1 == index) {
                    continue;
                }
                String memory = line.substring(index + "MemTotal:".length()).trim();
                if (!TextUtils.isEmpty(memory) && memory.contains("k")) {
                    memory = memory.substring(0, memory.indexOf("k")).trim();
                    totalMemory = Integer.parseInt(memory) / 1024;
                }

                // Stops after the first MemTotal line whether or not it parsed, leaving 0 when no
                // "k" unit is present.
                break;
            }
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        } catch (Throwable t) {
            // A malformed number throws NumberFormatException, which lands here, so the result
            // stays 0 and is cached.
            LogUtils.printStackTrace(t);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        RAMMemory = totalMemory;
        return RAMMemory;
    }

    /**
     * Total size of the data partition in MB, from the block count times the block size.
     */
    public static float getROMMemory() {
        if (ROMMemory != -1) {
            return ROMMemory;
        }

        float s = 0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());

            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();

            // The long product is divided down to MB before the float conversion, so the result is
            // always a whole number; for example 15,000,000 blocks of 4096 bytes is 61,440,000,000
            // bytes, which gives 58593 MB.
            s = totalBlocks * blockSize / 1024 / 1024;
        } catch (Throwable t) {
            LogUtils.printStackTrace(t);
        }

        ROMMemory = s;
        return ROMMemory;
    }

}
