/*
 * Answers questions about the running process and thread: the current process name looked up
 * through ActivityManager, whether this process is the app's main process, whether the caller is
 * on the main looper's thread, and a text dump of the main thread's stack. The process name is
 * kept in a static field once a lookup succeeds. isMainProcess stores its verdict through
 * setIsMainProcess, so after the first answer no lookup runs again unless setIsMainProcess is
 * called with a new value.
 */
package com.teltatra.core.utils.sys;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.AssertUtils;
import com.teltatra.core.utils.LogUtils;

public class ThreadUtils {
    /**
     * Becomes true once setIsMainProcess has run, whether it was called directly or by
     * isMainProcess; from then on sIsMainProcess is returned without any lookup.
     */
    private static boolean sHaveSetMainProcess = false;
    private static boolean sIsMainProcess = false;

    /**
     * Cache for getCurrentProcessName. The empty string means no successful lookup yet, so a
     * failed lookup is tried again on the next call.
     */
    private static String mCurrentProcessName = "";


    /**
     * 获取当前进程名
     *
     * @return 返回进程名
     */
    public static String getCurrentProcessName(Context context) {
        AssertUtils.notNull(context, "Context must be not null!");
        if (!TextUtils.isEmpty(mCurrentProcessName)) {
            return mCurrentProcessName;
        }
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return "";
            }
            if (null == activityManager.getRunningAppProcesses()) {
                return "";
            }
            // Scans the running processes for the one whose pid equals this process's pid; if none
            // matches, control falls through to return an empty string and nothing is cached.
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    mCurrentProcessName = appProcess.processName;
                    return mCurrentProcessName;
                }
            }
        } catch (Throwable e) {
            // Any failure from the system service is only logged, and the caller gets an empty
            // string.
            LogUtils.printStackTrace(e);
        }
        return "";
    }


    /**
     * @return 返回进程名，带冒号的则把冒号改成下划线
     */
    public static String getCurrentProcessNameIgnoreColon(Context context) {
        String currentProcessName = ThreadUtils.getCurrentProcessName(context);
        if (TextUtils.isEmpty(currentProcessName)) {
            return "";
        }
        // For example, a process named app:push becomes app_push.
        return currentProcessName.replace(":", "_");
    }

    /**
     * 设置当前进程是否为主进程，设置后 isMainProcess 直接返回该值
     */
    public static void setIsMainProcess(boolean isMainProcess) {
        sIsMainProcess = isMainProcess;
        sHaveSetMainProcess = true;
    }

    /**
     * 判断当前进程是否为本应用的主进程
     *
     * @param context ApplicationContext
     */
    public static boolean isMainProcess(Context context) {
        if (sHaveSetMainProcess) {
            return sIsMainProcess;
        }
        String pkgName;
        String currentProcessName = ThreadUtils.getCurrentProcessName(context);
        // An unknown process name returns false without caching, so a later call can still look it
        // up.
        if (TextUtils.isEmpty(currentProcessName)) {
            return false;
        }
        pkgName = ContextHolder.getPackageName();
        // The main process is the one whose name equals the package name, ignoring case; a
        // secondary process such as pkg:remote does not match.
        boolean isMain = (TextUtils.isEmpty(pkgName) && TextUtils
                .isEmpty(currentProcessName))
                || (pkgName != null && pkgName.equalsIgnoreCase(
                currentProcessName));
        // Caches the verdict so later calls return it directly.
        setIsMainProcess(isMain);

        return isMain;
    }


    public static boolean isMainThread() {
        // myLooper is null on a thread that never prepared a looper, so such a thread counts as
        // not main.
        Looper mainLooper = Looper.myLooper();
        return null != mainLooper && mainLooper == Looper.getMainLooper();
    }

    public static String getMainThreadStackTrace() {
        // Reads the main thread's stack from whatever thread calls this; the result is only a
        // snapshot of that moment.
        Thread mainThread = Looper.getMainLooper().getThread();
        if (null == mainThread) {
            return null;
        }
        StackTraceElement[] stackTrace = mainThread.getStackTrace();
        if (null == stackTrace) {
            return null;
        }

        // Output is a header line followed by one frame per line, each ended by CRLF, with the
        // innermost frame first, in the order getStackTrace returns them.
        StringBuilder trace = new StringBuilder();
        trace.append("-------------- stack trace start --------------\r\n");
        for (StackTraceElement traceElement : stackTrace) {
            trace.append(traceElement.toString()).append("\r\n");
        }

        return trace.toString();
    }
}
