package com.teltatra.nile.utils;

import android.content.Context;
import android.net.NetworkInfo;

import com.teltatra.core.utils.net.NetStateUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;

public class NileNetworkUtils {
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IPV4 = Pattern.compile("(" + OCTET + "\\.){3}" + OCTET);
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    /**
     * @return type_subtype_extraInfo of the active network, or "" when there is none; DNS answers
     * are cached per this text
     */
    public static String getCurrentNetInfo(Context context) {
        NetworkInfo info = NetStateUtils.getActiveNetworkInfo(context);
        if (info == null) {
            return "";
        }
        return info.getType() + "_" + info.getSubtype() + "_" + info.getExtraInfo();
    }

    /**
     * @return true for an IPv4 or IPv6 literal; a host name is never looked up
     */
    public static boolean isValidateIP(String ip) {
        if (ip == null) {
            return false;
        }
        if (IPV4.matcher(ip).matches()) {
            return true;
        }
        try {
            // a literal made only of hex digits, ':' and '.' is parsed, not resolved
            return IPV6.matcher(ip).matches() && InetAddress.getByName(ip) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }
}
