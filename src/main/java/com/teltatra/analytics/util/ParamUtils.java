/*
 * Static helpers for checking and bounding event names and parameter maps, plus small parsing,
 * date, set and Java-serialization helpers. The name and map helpers share rules: characters must
 * be printable ASCII 32–126, names are cut to 128 chars and keys to 64. Values are cut to 1024
 * chars, or, when they contain ';', to 10240 chars and then back to the last ';'. buildQueryString
 * joins pairs as key=value with '&' and escapes '|', '&' and '=' as %7C, %26 and %3D so the pairs
 * stay separable. Parse and serialization errors are logged and turned into null or a default
 * instead of being thrown.
 */
package com.teltatra.analytics.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ParamUtils {

    public static boolean isAsciiPrintable(String str) {
        // Scans from the end; an empty string returns true and a null string throws.
        char c;
        int sz = str.length();
        for (int i = sz - 1; i >= 0; i--) {
            c = str.charAt(i);
            if (c < 32 || c >= 127) {
                return false;
            }
        }
        return true;
    }

    public static long futureTime(long timeout) {
        Date date = new Date();
        long localTime = date.getTime();
        // Current epoch milliseconds plus timeout; e.g. a timeout of 5000 gives a moment five
        // seconds ahead.
        return localTime + timeout;
    }

    public static String currentDateString() {
        String strTime = "";
        // A new formatter is built per call; if formatting throws, "" is returned.
        try {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date now = new Date();
            strTime = sdf.format(now);
        } catch (Throwable e) {
            Logger.logException(e);
        }

        return strTime;
    }

    /**
     * 替换所有| 为_
     */
    public static String sanitizeEventName(String eventName) {
        // Order matters: pipes become underscores, then the name is trimmed, rejected if empty or
        // non-printable, and only then cut. E.g. " a|b " gives "a_b"; null or empty input gives
        // null.
        String name = null;
        if (TextUtils.isEmpty(eventName)) {
            return name;
        }
        name = eventName.replace('|', '_').trim();
        if (name.length() == 0) {
            if (Logger.isLogEnabled()) {
                Logger.logError("[core] eventName is invalid!! eventName length == 0!");
            }
            return null;
        }
        if (!isAsciiPrintable(name)) {
            if (Logger.isLogEnabled()) {
                Logger.logError("[core] eventName should be ASCII code in 32-126! eventName:"
                        + eventName);
            }
            return null;
        }
        if (name.length() > 128) {
            if (Logger.isLogEnabled()) {
                Logger.logWarning("[core] eventName length should be less than 128! eventName:"
                        + eventName);
            }
            // A 130-char name keeps its first 128 chars.
            name = name.substring(0, 128);
        }
        return name;
    }

    public static String buildQueryString(Map<String, String> param) {
        // Returns "" for a null map; more than 50 keys only triggers a warning.
        String ret = "";
        if (param == null) {
            return ret;
        }
        Set<String> keySet = param.keySet();
        if (keySet == null) {
            return ret;
        }
        if (keySet.size() > 50 && Logger.isLogEnabled()) {
            Logger.logWarning("[core] map size should <= 50!");
        }
        StringBuffer sb = new StringBuffer();
        for (String k : keySet) {
            int len = k.trim().length();
            // Printability is checked on the untrimmed key, and the length on the trimmed one;
            // blank or non-printable keys are skipped entirely.
            if (len <= 0 || !isAsciiPrintable(k)) {
                if (Logger.isLogEnabled()) {
                    Logger.logWarning("[core] '%s' should be ASCII code in 32-126!", k);
                }
                continue;
            }

            String key = k.trim();
            // The cut applies to the trimmed key. Escaping runs afterwards and can make the key
            // longer, since each '&' becomes three chars.
            if (len > 64) {
                key = key.substring(0, 64);
            }

            key = key.replace("|", "%7C");
            key = key.replace("&", "%26");
            key = key.replace("=", "%3D");

            // Each pair gets a leading '&'; the first one is removed when ret is built.
            sb.append("&");
            sb.append(key);
            sb.append("=");

            String v = param.get(k);
            if (v == null) {
                // A null value leaves "key=" with nothing after it.
                continue;
            }
            v = v.trim();
            if (v.contains(";")) {
                // E.g. a 10,300-char value whose last ';' within the first 10,240 chars sits at
                // index 10,000 keeps 10,000 chars, and that ';' is dropped too. A value without
                // ';' keeps 1024.
                if (v.length() > 10240) {
                    v = v.substring(0, 10240);
                    int end = v.lastIndexOf(";");
                    if (end >= 0) {
                        v = v.substring(0, end);
                    }
                }
            } else {
                if (v.length() > 1024) {
                    v = v.substring(0, 1024);
                }
            }
            // Line breaks become spaces after cutting, so the length is unchanged.
            v = v.replace('\n', ' ');
            v = v.replace('\r', ' ');
            v = v.replace("|", "%7C");
            v = v.replace("&", "%26");
            v = v.replace("=", "%3D");

            sb.append(v);
        }
        if (sb.length() > 0) {
            ret = sb.substring(1);
        }
        // 强制释放sb
        sb.setLength(0);
        return ret;
    }

    public static Map<String, String> truncateMap(Map<String, String> param) {
        // Applies the same value cuts into a new map without trimming or escaping; empty or null
        // keys are dropped, null values kept, and the input map is left as it is.
        Map<String, String> mapContainer = new HashMap<>();
        if (param != null) {
            Iterator<Entry<String, String>> it = param.entrySet().iterator();
            String key = null;
            while (it.hasNext()) {
                Entry<String, String> temp = it.next();
                if (temp != null) {
                    key = temp.getKey();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    String value = temp.getValue();
                    if (null != value && value.contains(";")) {
                        if (value.length() > 10240) {
                            value = value.substring(0, 10240);
                            int end = value.lastIndexOf(";");
                            if (end >= 0) {
                                value = value.substring(0, end);
                            }
                        }
                    } else {
                        if (null != value && value.length() > 1024) {
                            value = value.substring(0, 1024);
                        }
                    }
                    mapContainer.put(temp.getKey(), value);
                }
            }
        }
        return mapContainer;
    }

    public static boolean parseBoolean(String val, boolean def) {
        boolean bRet = def;
        try {
            if (val != null) {
                // Only "y" or "n", in any case, change the result; e.g. "Y" gives true, while
                // "yes" gives def.
                if (val.toLowerCase().equals("y")) {
                    bRet = true;
                } else if (val.toLowerCase().equals("n")) {
                    bRet = false;
                }
            }
        } catch (Throwable er) {
            Logger.logException(er);
        }
        return bRet;
    }


    public static int parseInt(String val, int def, int minRange, int maxRange) {
        Integer nRet = def;
        if (val == null) {
            return nRet;
        }

        try {
            nRet = Integer.valueOf(val);
            // Both bounds are inclusive; e.g. "15" with range 0..10 returns def, and so does a
            // non-numeric string through the Exception branch.
            if (nRet < minRange || nRet > maxRange) {
                nRet = def;
            }
        } catch (Exception e) {
            nRet = def;
        } catch (Throwable e) {
            Logger.logException(e);
            nRet = def;
        }

        return nRet;
    }

    public static byte[] serialize(Object obj) {
        // Null or non-Serializable objects give null without attempting to write.
        if (obj == null || !Serializable.class.isInstance(obj)) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(baos);
            out.writeObject(obj);
            out.flush();
            // Returns the standard Java serialization bytes; on error null is returned after
            // logging, and both streams are closed in finally.
            return (baos.toByteArray());
        } catch (Throwable e) {
            Logger.logException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }

            try {
                baos.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    public static HashSet<String> toHashSet(ArrayList<String> array) {
        HashSet<String> hashSet = null;
        int count = array == null ? 0 : array.size();
        // A null or empty list yields null, not an empty set.
        if (array != null && count > 0) {
            hashSet = new HashSet<String>(count);

            for (String item : array) {
                hashSet.add(item);
            }
        }

        return hashSet;
    }

    public static Object deserialize(byte[] buf) {
        Object object = null;
        if (buf == null || 0 > buf.length) {
            return object;
        }
        ObjectInputStream oi = null;
        ByteArrayInputStream bi = new ByteArrayInputStream(buf);
        try {
            oi = new ObjectInputStream(bi);
            // Reads one object with Java serialization; any failure is logged and leaves the
            // result null.
            object = oi.readObject();
        } catch (Throwable e) {
            Logger.logException(e);
        } finally {
            if (oi != null) {
                try {
                    oi.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }

            try {
                bi.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
        return object;
    }
}
