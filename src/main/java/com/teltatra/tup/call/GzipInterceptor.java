/*
 * Compresses outgoing request bodies with gzip and inflates responses whose zip header says gzip.
 * One shared instance serves every chain and keeps no per-request state. The static
 * decompressResponse is also called directly by the decode stage for its fallback.
 */
package com.teltatra.tup.call;

import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPStatusCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipInterceptor implements TUPInterceptor {
  private static volatile GzipInterceptor instance;

  private GzipInterceptor() {
  }

  /**
   * Double-checked locking over the volatile field creates the instance only once across threads.
   */
  public static GzipInterceptor getInstance() {
    if (instance == null) {
      synchronized(GzipInterceptor.class) {
        if (instance == null) {
          instance = new GzipInterceptor();
        }
      }
    }

    return instance;
  }

  /**
   * If anything fails, the body and headers stay as they were and the request goes out
   * uncompressed; the zip header is only added together with the compressed body.
   */
  private static void compressRequest(RequestBuilder request) {
    byte[] gzipBytes = null;
    ByteArrayOutputStream bos = null;

    try {
      bos = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(bos);
      gos.write(request.getBody());
      gos.finish();
      gos.close();
      gzipBytes = bos.toByteArray();
    } catch (Throwable e) {
      LogUtils.printStackTrace(e);
    } finally {
      try {
        if (bos != null) {
          bos.close();
        }
      } catch (Throwable e) {
        LogUtils.printStackTrace(e);
      }

    }

    if (gzipBytes != null) {
      request.setBody(gzipBytes);
      request.addHeader("QQ-S-ZIP", "gzip");
    }

  }

  /**
   * Replaces the body with the inflated bytes and returns true only when the whole stream reads.
   * On any error, including a null or non-gzip body, the body is kept and false is returned.
   */
  public static boolean decompressResponse(TUPResponse response) {
    ByteArrayInputStream bais = null;
    GZIPInputStream gis = null;
    ByteArrayOutputStream bos = null;

    boolean success;
    try {
      bais = new ByteArrayInputStream(response.getBody());
      gis = new GZIPInputStream(bais);
      byte[] buffer = new byte[1024];
      bos = new ByteArrayOutputStream();

      int n;
      while((n = gis.read(buffer, 0, buffer.length)) != -1) {
        bos.write(buffer, 0, n);
      }

      response.setBody(bos.toByteArray());
      return true;
    } catch (Throwable e) {
      LogUtils.printStackTrace(e);
      success = false;
    } finally {
      try {
        if (bos != null) {
          bos.flush();
          bos.close();
        }

        if (gis != null) {
          gis.close();
        }

        if (bais != null) {
          bais.close();
        }
      } catch (Throwable e) {
        LogUtils.printStackTrace(e);
      }

    }

    return success;
  }

  @Override
  public TUPResponse intercept(Chain chain) throws IOException {
    RequestBuilder request = chain.request();
    compressRequest(request);
    TUPResponse response = chain.proceed();
    String gzipType = response.getHeader("QQ-S-ZIP");
    // Unzipping is tried only for successful responses whose zip header is gzip, ignoring case and
    // surrounding spaces; if it fails, RSP_UNZIP_EXCEPTION is thrown, and every other response
    // passes through untouched.
    if (response.isSuccessful() && !TextUtils.isEmpty(gzipType) && "gzip".equalsIgnoreCase(gzipType.trim().toLowerCase()) && !decompressResponse(response)) {
      throw new TUPException(TUPStatusCode.RSP_UNZIP_EXCEPTION, "unzip failed");
    } else {
      return response;
    }
  }
}
