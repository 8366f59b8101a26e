/*
 * Checks whether the internet can actually be reached, not just whether a network is attached.
 * isNetworkReachable first asks NetStateUtils for a live connected network, then makes one
 * blocking HTTP request in the chosen mode: either a POST that must answer 204 No Content, or a
 * GET that must answer 200 with a body starting with a fixed validation text. Both requests turn
 * off redirects and caching and add a timestamp parameter, so a redirect or a stored reply does
 * not count as reachable. Any exception yields false, and because the calls block, they belong off
 * the main thread.
 */
package com.teltatra.core.utils.net;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkConnectivityDetector {

  public static final int DETECT_MODE_GOOGLE204 = 1;
  public static final int DETECT_MODE_AKAMAI_FILE = 2;

  private static final String NETWORK_DETECT_URL = "http://clients3.google.com/generate_204?t=";
  private static final String NETWORK_DETECT_AKAMAI_FILE_URL = "http://cdn.example/network-detection/204.txt?t=";
  /**
   * Expected leading bytes of the file response; its 12-byte length sets how many bytes are read
   * and compared.
   */
  private static final byte[] NETWORK_DETECT_VALIDATION = "Hello World!".getBytes();

  /**
   * Any mode other than DETECT_MODE_AKAMAI_FILE falls back to the Google 204 check.
   */
  public static boolean isNetworkReachable(final int detectMode) {

    // Skips the HTTP request entirely when no connected network is reported.
    if (!NetStateUtils.isNetworkAble(ContextHolder.getAppContext())) {
      return false;
    }

    if (detectMode == DETECT_MODE_AKAMAI_FILE) {
      return checkNetworkConnectivityByFile();
    } else {
      return checkNetworkConnectivityByGoogle();
    }

  }

  private static boolean checkNetworkConnectivityByGoogle() {
    HttpURLConnection uc = null;
    InputStream is = null;
    try {
      // Appending the current time in milliseconds makes each URL distinct, so an intermediate
      // cache cannot answer with a stored reply.
      URL url = new URL(NETWORK_DETECT_URL + System.currentTimeMillis());
      uc = (HttpURLConnection) url.openConnection();
      uc.setInstanceFollowRedirects(false);
      // Connecting and reading each time out after 5000 ms, so a dead network fails in bounded
      // time instead of hanging.
      uc.setConnectTimeout(5000);
      uc.setReadTimeout(5000);
      uc.setUseCaches(false);
      uc.setRequestMethod("POST");
      uc.setRequestProperty( "Connection", "close" );
      uc.setRequestProperty("Cache-Control", "no-cache");
      uc.connect();
      is = uc.getInputStream();
      // Only 204 counts as reachable; a redirect, a 200 or an error status returns false, and
      // error statuses that make getInputStream throw end in the catch block with false.
      int networkCode = uc.getResponseCode();
      if (networkCode == HttpURLConnection.HTTP_NO_CONTENT) {
        return true;
      } else {
        return false;
      }
    } catch (Throwable t) {
      LogUtils.printStackTrace(t);
      return false;
    } finally {

      // Closing the stream and disconnecting are each guarded, so a cleanup failure never replaces
      // the result already chosen.
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }

      if (uc != null) {
        try {
          uc.disconnect();
        } catch (Exception e) {
        }
      }
    }
  }

  private static boolean checkNetworkConnectivityByFile() {
    HttpURLConnection uc = null;
    InputStream is = null;
    try {
      URL url = new URL(NETWORK_DETECT_AKAMAI_FILE_URL + System.currentTimeMillis());
      uc = (HttpURLConnection) url.openConnection();
      uc.setInstanceFollowRedirects(false);
      uc.setConnectTimeout(5000);
      uc.setReadTimeout(5000);
      uc.setUseCaches(false);
      uc.setRequestMethod("GET");
      uc.setRequestProperty( "Connection", "close" );
      uc.setRequestProperty("Cache-Control", "no-cache");
      uc.connect();
      is = uc.getInputStream();
      int networkCode = uc.getResponseCode();
      // Requires 200 and a single read that fills the 12-byte buffer; a short read, say 5 bytes,
      // returns false even if the remaining bytes would have matched.
      if (networkCode == HttpURLConnection.HTTP_OK) {
        byte[] b = new byte[NETWORK_DETECT_VALIDATION.length];
        int readBytes = is.read(b);
        if (readBytes != b.length) {
          return false;
        }
        return ByteUtils.isEqual(b, NETWORK_DETECT_VALIDATION);
      } else {
        return false;
      }
    } catch (Throwable t) {
      LogUtils.printStackTrace(t);
      return false;
    } finally {

      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }

      if (uc != null) {
        try {
          uc.disconnect();
        } catch (Exception e) {
        }
      }
    }
  }

}
