/*
 * Resolves the app's version string from the package manager, caches it in a static field, and
 * reports whether it differs from the value last saved in MetaPrefs under APPVER_DENGTA.
 * hasVersionChanged is the public entry point: it calls resolveAppVersion, which reads PackageInfo
 * for the context's own package and normalizes the version name.
 */
package com.teltatra.analytics.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.storage.MetaPrefs;

public class AppVersion {

    /**
     * Empty means not yet resolved; only a dotted version built from a non-blank name is stored
     * here.
     */
    private static String cachedVersion = "";


    private static String getPackageName(Context context) {
        if (context == null) {
            return null;
        }

        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            packageName = "";
        }
        return packageName;
    }

    private synchronized static String resolveAppVersion(Context context) {
        String versionName = "";
        int versionCode = -1;
        String version = "";

        if (!TextUtils.isEmpty(cachedVersion)) {
            return cachedVersion;
        }

        String packageName = getPackageName(context);

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;


            // A blank name yields the bare version code, e.g. "45". That result is not cached, so
            // the next call asks the package manager again.
            if (versionName == null || versionName.trim().length() <= 0) {

                return versionCode + "";
            }

            // Line breaks become spaces and '|' is percent-encoded as %7C, so the result holds no
            // pipe characters.
            version = versionName.trim().replace('\n', ' ').replace('\r', ' ').replace("|", "%7C");


            char[] vs = version.toCharArray();

            int dotCount = 0;
            for (int i = 0; i < vs.length; i++) {
                if (vs[i] == '.') {
                    dotCount++;
                }
            }

            // names with fewer than four parts get the version code appended
            if (dotCount < 3) {
                version = version + "." + versionCode;
            }


            cachedVersion = version;
            return version;

        } catch (Exception e) {
            Logger.logException(e);
        }

        return "";
    }

    public static boolean hasVersionChanged(Context context) {
        if (context == null) {
            return false;
        }

        boolean changed = false;

        try {
            MetaPrefs prefs = MetaPrefs.getInstance(context);
            String old = prefs.getString("APPVER_DENGTA", null);
            String current = resolveAppVersion(context);
            // With no saved value, as on first run, this reports a change and saves the current
            // version, so a later call with the same version returns false.
            if (old == null || !old.equals(current)) {
                changed = true;
                prefs.edit().put("APPVER_DENGTA", current).scheduleCommit();

            }
        } catch (Exception e) {
            Logger.logException(e);
        }


        return changed;
    }
}
