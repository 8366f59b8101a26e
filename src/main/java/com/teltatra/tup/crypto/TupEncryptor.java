/*
 * Encrypts one request's body and marked headers with the shared session key and decrypts its
 * response. prepareRequest must run first: it takes the session and mode from the key manager and
 * encrypts with a fresh iv. It adds URL parameters that either name the session token or carry the
 * key wrapped with RSA. The iv, parameters and mode it keeps are what processResponse and
 * decryptBody use later. Mode 2 encrypts with an explicit iv and other modes without one, and
 * failures reported by the server can downgrade the mode or clear the token.
 */
package com.teltatra.tup.crypto;

import android.text.TextUtils;

import com.teltatra.core.utils.ByteUtils;
import com.teltatra.core.utils.HexUtils;
import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.TUPHeader;
import com.teltatra.tup.TUPRSAPublicKey;
import com.teltatra.tup.TUPStatusCode;
import com.teltatra.tup.call.RequestBuilder;
import com.teltatra.tup.call.TUPException;
import com.teltatra.tup.call.TUPResponse;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TupEncryptor {
  private CryptoSession session;
  /**
   * iv, urlParams and encryptType stay null, null and 0 when preparation fell back to plain
   * sending; the decryption paths read them.
   */
  private String iv;
  private String urlParams;
  private byte encryptType;

  public TupEncryptor() {
  }

  // Type 2 is sent as encrypt=17, anything else as encrypt=12.
  private String buildUrlParams(TUPRSAPublicKey rsaPublicKey, CryptoSession token, byte type, String iv) throws Exception {
    String tk = token.getToken();
    // A session with a token skips RSA entirely: the parameters carry only the token, the iv and
    // the mode, and the iv is sent whatever the mode.
    if (!TextUtils.isEmpty(tk)) {
      return "tk=" + tk + "&iv=" + iv + "&encrypt=" + (type == 2 ? "17" : "12");
    }

    // Without a token, the key bytes are RSA-wrapped and sent as hex, together with the key
    // length, the hex of getKeyMd5 and v=3.
    byte[] keyData = rsaEncrypt(rsaPublicKey, token.getKeyBytes(), type);
    if (keyData == null || rsaPublicKey == null || rsaPublicKey.getKeyMd5() == null) {
      throw new Exception("fail to build url params");
    }
    // Mode 2 needs a 16-character iv, which is also appended as the last parameter.
    if (type == 2 && (TextUtils.isEmpty(iv) || iv.length() != 16)) {
      throw new Exception("fail to build url params");
    }

    StringBuilder params = new StringBuilder();
    params.append("encrypt").append("=").append(type == 2 ? "17" : "12").append("&");
    params.append("qbkey").append("=").append(ByteUtils.byteToHexString(keyData)).append("&");
    params.append("len").append("=").append(rsaPublicKey.getKeyLength()).append("&");
    params.append("id").append("=").append(ByteUtils.byteToHexString(rsaPublicKey.getKeyMd5())).append("&");
    params.append("v").append("=").append("3");
    if (type == 2) {
      params.append("&").append("iv").append("=").append(iv);
    }
    return params.toString();
  }

  /**
   * Headers marked for encryption have their value encrypted with the body's key, mode and iv and
   * stored as hex; a value declared as hex is decoded first. Other headers with a non-empty value
   * get their encrypted value cleared, so the network stage sends the plain value.
   */
  private void encryptHeaders(RequestBuilder request, CryptoSession key, byte type, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    HashMap<String, TUPHeader> headers = request.getHeaders();
    if (headers != null) {
      Iterator<Map.Entry<String, TUPHeader>> iterator = headers.entrySet().iterator();

      while (iterator.hasNext()) {
        Map.Entry<String, TUPHeader> entry = iterator.next();
        TUPHeader header = entry.getValue();
        String value = null;
        if (header != null && header.encrypt() && !TextUtils.isEmpty(header.value())) {
          byte[] valBytes = header.valueType() == TUPHeader.VALUE_TYPE_HEX_STRING ? HexUtils.hexStr2Bytes(header.value()) : header.value().getBytes();
          byte[] encryptedVal = aesEncrypt(key, type, valBytes, iv);
          value = HexUtils.bytes2HexStr(encryptedVal);
          header.setEncryptValue(value);
        } else if (header != null && !TextUtils.isEmpty(header.value())) {
          header.setEncryptValue(value);
        }
      }
    }

  }

  private void decryptResponse(TUPResponse response) {
    // Decrypts only when the encrypt header is 12 (mode 1) or 17 (mode 2), the same values
    // buildUrlParams sends; any other value, or a null body, leaves the response untouched.
    String qqs = response.getHeader("QQ-S-Encrypt");
    if (qqs != null) {
      int encryptType = -1;
      String headerVal = qqs.trim().toLowerCase();
      if ("12".equalsIgnoreCase(headerVal)) {
        encryptType = 1;
      } else if ("17".equalsIgnoreCase(headerVal)) {
        encryptType = 2;
      }

      if (encryptType != -1) {
        byte[] bodyBytes = response.getBody();
        if (bodyBytes != null) {
          // A recognized encrypt header with no session is treated as an error, not passed
          // through.
          if (this.session == null) {
            throw new TUPException(TUPStatusCode.RSP_DECRYPT_EXCEPTION, "decrypt failed!");
          } else {
            byte[] decryptBytes = null;

            try {
              if (encryptType == 1) {
                decryptBytes = CryptoUtils.aesDecrypt(bodyBytes, this.session.getKey());
              } else if (encryptType == 2 && !TextUtils.isEmpty(this.iv)) {
                decryptBytes = CryptoUtils.aesDecryptWithIv(bodyBytes, this.session.getKey(), iv.getBytes());
              }
            } catch (Throwable e) {
              LogUtils.printStackTrace(e);
              // When the request was sent with a token, a decryption failure also clears that
              // token in the key manager.
              if (!TextUtils.isEmpty(this.urlParams) && this.urlParams.startsWith("tk=")) {
                CryptoKeyManager.getInstance().clearToken(this.session);
              }
            }

            if (decryptBytes == null) {
              throw new TUPException(TUPStatusCode.RSP_DECRYPT_EXCEPTION, "decrypt failed!");
            } else {
              response.setBody(decryptBytes);
            }
          }
        }
      }
    }
  }

  private byte[] aesEncrypt(CryptoSession key, byte type, byte[] body, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    return type == 2 ? CryptoUtils.aesEncryptWithIv(body, key.getKey(), iv) : CryptoUtils.aesEncrypt(body, key.getKey());
  }

  private byte[] rsaEncrypt(TUPRSAPublicKey rsaPublicKey, byte[] source, byte type) throws Exception {
    if (source == null) {
      throw new IllegalArgumentException("param must not be null");
    } else {
      Key key = null;
      int realKeyLen = -1;
      if (rsaPublicKey != null) {
        key = rsaPublicKey.getKeyInstance();
        realKeyLen = rsaPublicKey.getKeySizeByte();
      }
      if (key == null || realKeyLen <= 0) {
        throw new Exception("fail to get key inst, key inst is null ?" + (key == null) + ", keyLen = " + realKeyLen);
      } else {
        byte[] dataToEncrypt = source;
        // Raw RSA without padding needs the input left-padded with zeros to the key size.
        if (type == 1 && source.length < realKeyLen) {
          // Example: a 16-byte key and a 128-byte modulus give a 128-byte array of zeros with the
          // key copied in at offset 112.
          byte[] sourceTemp = new byte[realKeyLen];
          System.arraycopy(source, 0, sourceTemp, sourceTemp.length - source.length, source.length);
          dataToEncrypt = sourceTemp;
        }

        // Mode 2 uses OAEP padding; every other mode uses raw RSA.
        return CryptoUtils.rsaEncrypt(dataToEncrypt, key, type == 2 ? "RSA/ECB/OAEPWithSHA1AndMGF1Padding" : "RSA/ECB/NoPadding");
      }
    }
  }

  public void prepareRequest(RequestBuilder request, TUPRSAPublicKey rsaPublicKey) {
    String iv = null;
    // The session is read once and kept for the response, so decryption uses the same key that
    // encrypted the request.
    this.session = CryptoKeyManager.getInstance().getToken();
    byte type = CryptoKeyManager.getInstance().getEncryptType();
    byte[] cryptedBody = null;

    try {
      // Every request gets a new iv, and its string bytes serve as the AES iv for both the body
      // and the headers.
      iv = CryptoUtils.generateIv();
      byte[] ivBytes = iv.getBytes();
      // Any encryption error, including a missing session, leaves cryptedBody null and leads to
      // the plain path below.
      cryptedBody = this.aesEncrypt(this.session, type, request.getBody(), ivBytes);
      this.encryptHeaders(request, this.session, type, ivBytes);
    } catch (Throwable e) {
      LogUtils.printStackTrace(e);
      cryptedBody = null;
    }

    String urlParam = null;
    if (cryptedBody != null) {
      try {
        urlParam = this.buildUrlParams(rsaPublicKey, this.session, type, iv);
      } catch (Exception e) {
        LogUtils.printStackTrace(e);
        CryptoKeyManager.getInstance().downgradeEncryptType();
      } catch (Throwable e) {
        LogUtils.printStackTrace(e);
      }
    }

    // Body and URL parameters change only together, so an encrypted body is never sent without its
    // parameters.
    if (!TextUtils.isEmpty(urlParam)) {
      request.setBody(cryptedBody);
      request.addUrlParams(urlParam);
      this.iv = iv;
      this.urlParams = urlParam;
      this.encryptType = type;
    } else {
      // Encryption failed: send plain headers.
      this.iv = null;
      this.urlParams = null;
      this.encryptType = 0;
      HashMap<String, TUPHeader> headers = request.getHeaders();
      if (headers != null) {
        Iterator<Map.Entry<String, TUPHeader>> iterator = headers.entrySet().iterator();

        while (iterator.hasNext()) {
          Map.Entry<String, TUPHeader> entry = iterator.next();
          TUPHeader header = entry.getValue();
          if (header != null) {
            header.setEncryptValue(null);
          }
        }
      }
    }

  }

  public void processResponse(RequestBuilder request, TUPResponse response) {
    // Token and maxage are applied before the status is checked, so any response can refresh the
    // session, and a refreshed session is saved through the key manager.
    String token = response.getHeader("tk");
    String tokenTimeout = response.getHeader("maxage");
    if (!TextUtils.isEmpty(tokenTimeout) && !TextUtils.isEmpty(token) && this.session != null && this.session.refreshExpiry(token, tokenTimeout)) {
      CryptoKeyManager.getInstance().saveToken(this.session);
    }

    if (response.isSuccessful()) {
      this.decryptResponse(response);
    } else {
      int statusCode = response.getStatusCode();
      // Statuses 700 to 702 clear the session's token, and 702 also downgrades the mode when mode
      // 2 was used.
      if (statusCode >= 700 && statusCode <= 702) {
        if (this.encryptType == 2 && statusCode == 702) {
          CryptoKeyManager.getInstance().downgradeEncryptType();
        }

        CryptoKeyManager.getInstance().clearToken(this.session);
      }
    }

  }

  /**
   * Used by the decode fallback. Unlike decryptResponse it ignores headers and picks the mode kept
   * by prepareRequest, and on failure it logs and leaves the body as it was. After the plain path,
   * encryptType is 0 and iv is null, so nothing is decrypted.
   */
  public void decryptBody(RequestBuilder request, TUPResponse response) {
    if (this.session != null && response != null && response.getBody() != null) {
      byte[] decryptBytes = null;

      try {
        if (this.encryptType == 1) {
          decryptBytes = CryptoUtils.aesDecrypt(response.getBody(), this.session.getKey());
        } else if (!TextUtils.isEmpty(this.iv)) {
          decryptBytes = CryptoUtils.aesDecryptWithIv(response.getBody(), this.session.getKey(), iv.getBytes());
        }

        if (decryptBytes != null) {
          response.setBody(decryptBytes);
        }
      } catch (Throwable e) {
        LogUtils.printStackTrace(e);
      }
    }

  }
}
