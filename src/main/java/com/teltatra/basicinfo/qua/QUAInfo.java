/*
 * Builds and caches one ampersand-joined key=value string describing the app, its channels, the
 * device, screen, OS and locale. getQUA returns the cached string or builds it through
 * generateQUA, which appends each field with appendInfo after the device helpers strip and
 * re-encode their values. Package and version values come from ContextHolder, so its context or
 * version info must be set before the first build. resetQUA drops the cache so the next getQUA
 * rebuilds from current values.
 */
package com.teltatra.basicinfo.qua;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.teltatra.basicinfo.channel.ChannelInfo;
import com.teltatra.basicinfo.locale.LocaleInfoManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.sys.DeviceUtils;

public class QUAInfo {

    /**
     * Null until the first getQUA and again after resetQUA.
     */
    private static String sQUA;

    public static String getQUA() {
        if (!TextUtils.isEmpty(sQUA)) {
            return sQUA;
        }
        sQUA = generateQUA();
        return sQUA;
    }

    public static void resetQUA() {
        sQUA = null;
    }

    /**
     * Fields always appear in this fixed order, starting with QV=3, e.g.
     * QV=3&PL=ADR&PR=PHX&PP=..., and each later field gets its & from appendInfo. CHID and ACID
     * fall back to 0 when the channel is empty.
     */
    private static String generateQUA() {
        StringBuilder sb = new StringBuilder();
        sb.append("QV");
        sb.append("=");
        sb.append("3");

        appendInfo(sb, "PL", "ADR");

        appendInfo(sb, "PR", "PHX");

        // PP 是产品部分
        appendInfo(sb, "PP", ContextHolder.getPackageName());
        appendInfo(sb, "PPVN", ContextHolder.getVersionName());
        appendInfo(sb, "PPVC", "" + ContextHolder.getVersionCode());

        // CO 渠道部分
        appendInfo(sb, "CO", "SYS");
        String chid = ChannelInfo.getCurrentChannel();
        appendInfo(sb, "CHID", TextUtils.isEmpty(chid) ? "0" : chid);
        String acid = ChannelInfo.getActiveChannel();
        appendInfo(sb, "ACID", TextUtils.isEmpty(acid) ? "0" : acid);

        // 设备部分
        String mo = getModelName();
        if (!TextUtils.isEmpty(mo)) {
            appendInfo(sb, "MO", mo);
        }
        String dn = getDevicesName();
        if (!TextUtils.isEmpty(dn)) {
            appendInfo(sb, "DN", dn);
        }
        String bn = getBrandName();
        if (!TextUtils.isEmpty(bn)) {
            appendInfo(sb, "BN", bn);
        }
        // Example: a display 1080 wide and 2400 high gives 1080*2400; if the display lookup
        // throws, both sides are 0, giving 0*0.
        String rl = getDeviceWidth() + "*" + getDeviceHeight();
        appendInfo(sb, "RL", rl);

        // OS 是手机操作部分
        String os = getOSVersion();
        if (!TextUtils.isEmpty(os)) {
            appendInfo(sb, "OS", os);
        }

        // API字段
        appendInfo(sb, "API", "" + Build.VERSION.SDK_INT);

        // Country and language codes are appended as returned, without the character stripping
        // used for device fields.
        String ctry = LocaleInfoManager.getInstance().getCountryCode();
        appendInfo(sb, "CTRY", ctry);

        String lang = LocaleInfoManager.getInstance().getLanguageCode();
        appendInfo(sb, "LNG", lang);
        return sb.toString();
    }

    /**
     * Appends &key=value with no escaping of either part.
     */
    private static void appendInfo(StringBuilder sb, String key, String value) {
        sb.append("&");
        sb.append(key);
        sb.append("=");
        sb.append(value);
    }

    private static String getModelName() {
        // Removes spaces, |, /, _ and & from the model, then pads one space on each side, e.g.
        // "Pixel 7_Pro" becomes " Pixel7Pro ".
        return formatString(" " + Build.MODEL.replaceAll("[ |\\/|\\_|\\&|\\|]", "") + " ");
    }

    private static String getDevicesName() {
        return formatString(
                " " + Build.DEVICE.replaceAll("[ |\\/|\\_|\\&|\\|]", "") + " "
        );
    }

    /**
     * Unlike model and device, an empty brand returns "" without padding, which lets generateQUA
     * omit BN.
     */
    private static String getBrandName() {
        String brandName = DeviceUtils.getBrand();
        if (TextUtils.isEmpty(brandName)) {
            return "";
        }
        return formatString(" " + brandName.replaceAll("[ |\\/|\\_|\\&|\\|]", "") + " ");
    }

    private static String getOSVersion() {
        return formatString(Build.VERSION.RELEASE);
    }

    /**
     * Reinterprets the UTF-8 bytes as ISO-8859-1 characters: ASCII text is unchanged, while each
     * non-ASCII character becomes one character per UTF-8 byte, e.g. é turns into two. On an
     * encoding exception the input is returned as is.
     */
    private static String formatString(String originString) {
        if (TextUtils.isEmpty(originString)) {
            return originString;
        }
        try {
            originString = new String(originString.getBytes("UTF-8"), "ISO8859-1");
        } catch (Exception e) {
        }
        return originString;
    }
    
    /**
     * Any failure, such as a missing app context or window service, yields 0 instead of an
     * exception.
     */
    private static int getDeviceWidth() {
        try {
            WindowManager windowManager = (WindowManager) ContextHolder.getAppContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getDefaultDisplay().getWidth();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int getDeviceHeight() {
        try {
            WindowManager windowManager = (WindowManager) ContextHolder.getAppContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            return windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            return 0;
        }
    }

}
