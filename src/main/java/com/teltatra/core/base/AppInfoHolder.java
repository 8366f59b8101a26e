/*
 * Holds one process-wide provider through which code asks for app values keyed by AppInfoId; until
 * init registers a provider getAppInfo returns an empty string, and a later init replaces the
 * earlier provider.
 */
package com.teltatra.core.base;

public class AppInfoHolder {

    private static AppInfoHolder.IAppInfoProvider sAppInfoProvider = null;

    public static void init(AppInfoHolder.IAppInfoProvider infoProvider) {
        sAppInfoProvider = infoProvider;
    }

    public static String getAppInfo(AppInfoHolder.AppInfoId id) {
        if (null == sAppInfoProvider) {
            return "";
        }
        return sAppInfoProvider.getAppInfo(id);
    }

    public interface IAppInfoProvider {

        String getAppInfo(AppInfoHolder.AppInfoId id);

    }

    public enum AppInfoId {
        APP_INFO_UA,
        APP_INFO_QUA,
        APP_INFO_GUID,
        APP_INFO_GAID
    }
}
