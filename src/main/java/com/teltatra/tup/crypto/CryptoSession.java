/*
 * Holds one symmetric session: the raw key bytes, a server-issued token and an expiry in epoch
 * milliseconds. The AES key object is built lazily from the bytes. Token and expiry are refreshed
 * from response headers, and the session serializes for caching only while it is usable.
 */
package com.teltatra.tup.crypto;

import android.text.TextUtils;

import com.teltatra.core.utils.HexUtils;
import com.teltatra.core.utils.LogUtils;

import java.security.Key;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

public class CryptoSession {
  /**
   * A session whose expiry lies more than 30 days from now, in either direction, counts as
   * expired.
   */
  private static final long SESSION_TTL_MS;
  private boolean invalid = false;
  private final byte[] keyBytes;
  private Key key = null;
  private String token;
  public long expireTime;

  public CryptoSession(byte[] keyBytes, String token, long expireTime) {
    this.keyBytes = keyBytes;
    this.token = token;
    this.expireTime = expireTime;
  }

  /**
   * maxage is a lifetime in milliseconds added to now; for example, 3600000 expires one hour
   * ahead. The token is replaced even when the age fails to parse or is not positive, and false is
   * returned in that case.
   */
  public boolean refreshExpiry(String token, String expireTimeStr) {
    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expireTimeStr)) {
      this.token = token;

      try {
        long maxAge = Long.parseLong(expireTimeStr);
        if (maxAge > 0L) {
          this.expireTime = System.currentTimeMillis() + maxAge;
          return true;
        }
      } catch (Exception e) {
        LogUtils.printStackTrace(e);
      }

      return false;
    } else {
      return false;
    }
  }

  public byte[] getKeyBytes() {
    return this.keyBytes;
  }

  public Key getKey() {
    if (this.key != null) {
      return this.key;
    } else {
      try {
        if (this.keyBytes != null) {
          // Once built, the key is cached; with null key bytes it stays null on every call.
          this.key = new SecretKeySpec(this.keyBytes, "AES");
        }
      } catch (Exception e) {
        LogUtils.printStackTrace(e);
      }

      return this.key;
    }
  }

  // Serialized as "hexKey;token;expireTime", or null when not worth caching.
  public String toCacheString() {
    return this.keyBytes != null && this.keyBytes.length > 0 && !this.isExpired() && this.expireTime > 0L && !TextUtils.isEmpty(this.token) ? HexUtils.bytes2HexStr(this.keyBytes) + ";" + this.token + ";" + this.expireTime : null;
  }

  public String getToken() {
    return this.token;
  }

  // Expired one minute early, or when the expiry lies implausibly far from now.
  public boolean isExpired() {
    if (this.invalid) {
      return true;
    } else {
      if (this.expireTime > 0L) {
        long now = System.currentTimeMillis();
        // Example: with expireTime 1,000,000, the session is expired from 940,001 on. An expiry of
        // zero or less never expires unless invalidate is called.
        if (now > this.expireTime - 60000L || Math.abs(this.expireTime - now) > SESSION_TTL_MS) {
          return true;
        }
      }

      return false;
    }
  }

  public void invalidate() {
    this.invalid = true;
  }

  static {
    SESSION_TTL_MS = TimeUnit.DAYS.toMillis(30L);
  }
}
