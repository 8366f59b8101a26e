/*
 * Keeps the process-wide application context plus package and version values in static fields.
 * initAppContext and initVersionInfo fill them and each calls reportProcessInfo; the getters
 * return stored values and, when version fields are unset, fall back once to the PackageManager
 * through parseVersionFromSystem, which needs the context set.
 */
package com.teltatra.core.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.utils.sys.ThreadUtils;
import com.tencent.common.manifest.EventEmiter;

public class ContextHolder {
    private static Context sAppContext;

    private static String sMainVersionName;
    private static String sQUAVersion;
    private static String sPackageName;
    /**
     * -1 marks the version code as unknown and triggers the system fallback in getVersionCode.
     */
    private static int sVersionCode = -1;
    private static String sVersionName;


    /**
     * Set once the fallback has run, so the PackageManager is queried at most once, even if that
     * query failed.
     */
    private static boolean sParseVersionFromSystem;

    public static void initAppContext(Context context) {
        sAppContext = context;
        // Only an Application context is handed to AppStateManager; other Context types skip that
        // setup.
        if (sAppContext instanceof Application) {
            AppStateManager.getInstance()
                    .init((Application) sAppContext);
        }

        reportProcessInfo();
    }

    public static void initVersionInfo(String packageName, int versionCode, String versionName) {
        sPackageName = packageName;
        sVersionCode = versionCode;
        sVersionName = versionName;
        // versionName must split into exactly four dot parts, e.g. 10.3.1.5000 gives main version
        // 10.3 and QUA version 103; otherwise it throws, though package, code and name are already
        // stored. A null versionName throws NullPointerException.
        String[] array = versionName.split("\\.");
        if (array == null || array.length != 4) {
            throw new RuntimeException("VC illegal");
        }
        sMainVersionName = array[0] + "." + array[1];
        sQUAVersion = array[0] + array[1];
        reportProcessInfo();
    }

    /**
     * Called from both inits, so process info goes out once both context and package name are
     * available; any failure, including getPackageName throwing with no context, is swallowed.
     */
    protected static void reportProcessInfo() {
        try {
            String processName = ThreadUtils.getCurrentProcessName(sAppContext);
            String packageName = ContextHolder.getPackageName();
            if (!TextUtils.isEmpty(processName) && !TextUtils.isEmpty(packageName)) {
                EventEmiter.setProcessInfo(processName, packageName);
            }
        } catch (Throwable e) {
        }
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * A package name from initVersionInfo wins; otherwise it is read from the context once and
     * cached.
     */
    public static String getPackageName() {
        if (sPackageName != null) {
            return sPackageName;
        }
        if (sAppContext == null) {
            throw new RuntimeException("sAppContext must be set before getPackageName");
        }
        sPackageName = sAppContext.getPackageName();
        return sPackageName;
    }

    public static int getVersionCode() {
        if (sVersionCode == -1) {
            parseVersionFromSystem();
        }
        return sVersionCode;
    }

    public static String getQUAVersion() {
        if (sQUAVersion == null) {
            parseVersionFromSystem();
        }
        return sQUAVersion;
    }

    public static String getVersionName() {
        if (sVersionName == null) {
            parseVersionFromSystem();
        }
        return sVersionName;
    }

    public static String getMainVersionName() {
        if (sMainVersionName == null) {
            parseVersionFromSystem();
        }
        return sMainVersionName;
    }

    /**
     * Returns without setting the flag when there is no context, so a call after initAppContext
     * can still try. Unlike initVersionInfo, it stores the full versionName into the QUA and main
     * version fields without splitting it.
     */
    private static void parseVersionFromSystem() {
        if (sParseVersionFromSystem || sAppContext == null) {
            return;
        }

        sParseVersionFromSystem = true;
        try {
            PackageInfo info = sAppContext.getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            sVersionCode = info.versionCode;
            sQUAVersion = info.versionName;
            sVersionName = info.versionName;
            sMainVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
