package com.teltatra.core.utils.sys;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Detects vendor ROMs from Build fields, system properties and marker packages; results are cached
 * in static flags.
 */
public final class ModelChecker {
    public static boolean isEMUI = false;
    public static boolean isSamsung = false;
    private static boolean mCheckIsEMUIFinished = false;
    private static boolean mIsSamsungCheckFinished = false;
    private static boolean mFlymeCheckFinished = false;
    private static boolean isFlyme = false;
    private static boolean mMIUISCheckFinished = false;
    private static boolean isMIUI = false;

    public static boolean isFlyme() {
        if (!mFlymeCheckFinished) {
            isFlyme = checkFlyme();
        }
        return isFlyme;
    }

    public static boolean isMIUI() {
        if (!mMIUISCheckFinished) {
            isMIUI = checkMIUI();
        }
        return isMIUI;
    }

    public static boolean isEMUI() {
        if (!mCheckIsEMUIFinished) {
            String emuiVersionProp = getSystemProperty("ro.build.version.emui");
            if (!TextUtils.isEmpty(emuiVersionProp)) {
                isEMUI = emuiVersionProp.toLowerCase(Locale.ENGLISH).startsWith("emotionui");
            }
            mCheckIsEMUIFinished = true;
        }
        return isEMUI;
    }

    /**
     * A positive result is cached; a negative one is not, so non-Samsung devices check Build.BRAND
     * on every call.
     */
    public static boolean isSamsung() {
        if (!mIsSamsungCheckFinished) {
            if (!TextUtils.isEmpty(Build.BRAND)
                    && Build.BRAND.toLowerCase().contains("samsung")) {
                isSamsung = true;
                mIsSamsungCheckFinished = true;
            }

        }
        return isSamsung;
    }

    /**
     * Without an application context the check is not marked finished and runs again on the next
     * call. A missing package throws, which leaves the result false.
     */
    private static boolean checkFlyme() {
        boolean isFlyme = Build.ID.trim().toLowerCase().contains("flyme");
        if (isFlyme) {
            mFlymeCheckFinished = true;
        } else {
            Context appContext = com.teltatra.core.base.ContextHolder.getAppContext();
            if (appContext != null) {
                try {
                    isFlyme = appContext.getPackageManager().getPackageInfo(
                            "com.meizu.systemwallpaper", 0) != null;
                } catch (Exception exception) {
                } finally {
                    mFlymeCheckFinished = true;
                }

            }
        }
        return isFlyme;
    }

    /**
     * Reads a hidden system property by reflection; the result is null if the class or method
     * cannot be found.
     */
    public static String getSystemProperty(String property) {
        Class<?> systemPropertiesClass = tryClassForName("android.os.SystemProperties");
        return (String) tryInvoke(tryGetMethod(systemPropertiesClass, "get", String.class),
                null, property);
    }

    /**
     * Similar to Method.invoke(), but wraps an InvocationTargetException in a RuntimeException
     * and returns null on any other failure.
     *
     * @param method   the Method to invoke
     * @param receiver the object to call the method on (null for static methods)
     * @param args     the arguments to the method
     * @return the return value of the invoked Method
     */
    private static <T> T tryInvoke(Method method, Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            // An exception thrown by the invoked method itself is passed on as a RuntimeException,
            // not turned into null.
            throw new RuntimeException(e);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the class with the specified name if it exists, otherwise returns null.
     *
     * @param className the name of the desired class
     * @return the corresponding class, or null if it was not found
     */
    private static Class<?> tryClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    /**
     * Returns the method with the specified name if it exists, otherwise returns null.
     *
     * @param clazz          the Class to find the method in
     * @param name           the name of the desired method
     * @param parameterTypes the parameter types of the desired method
     * @return the corresponding Method, or null if it was not found
     */
    private static Method tryGetMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return clazz.getDeclaredMethod(name, parameterTypes);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Checks Build fields first and falls back to a marker package; as with Flyme, the result is
     * cached only once a context was available or a field matched.
     */
    private static boolean checkMIUI() {
        boolean isMIUI = Build.ID.trim().toLowerCase().contains("miui");
        if (!isMIUI) {
            isMIUI = Build.MANUFACTURER.trim().toLowerCase().contains("xiaomi");
        }
        if (!isMIUI) {
            isMIUI = Build.BRAND.trim().toLowerCase().contains("xiaomi");
        }

        if (!isMIUI) {
            isMIUI = Build.HOST.trim().toLowerCase().contains("miui");
        }

        if (isMIUI) {
            mMIUISCheckFinished = true;
        } else {
            Context appContext = com.teltatra.core.base.ContextHolder.getAppContext();
            if (appContext != null) {
                try {
                    isMIUI = appContext.getPackageManager().getPackageInfo(
                            "com.miui.backup", 0) != null;
                } catch (Exception exception) {
                } finally {
                    mMIUISCheckFinished = true;
                }

            }
        }
        return isMIUI;
    }

}
