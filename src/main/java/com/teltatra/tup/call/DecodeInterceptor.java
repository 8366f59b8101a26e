/*
 * Turns a request object into bytes and the response body back into a list of packets, sitting in
 * the chain above the encryption and gzip stages. intercept encodes the request, lets the later
 * stages send it, and then decodes packets that lie back to back in one body. It decodes each
 * packet from the front of the remaining bytes and cuts those bytes off before the next one. If
 * the first packet fails to decode, decodeWithFallback reuses the encryption stage's state to try
 * decrypting and unzipping the body itself.
 */
package com.teltatra.tup.call;

import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPStatusCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DecodeInterceptor implements TUPInterceptor {
  /**
   * Shared with the encryption stage so the fallback can reuse the session, iv and mode that stage
   * kept for this request.
   */
  EncryptInterceptor encryptInterceptor;

  public DecodeInterceptor(EncryptInterceptor encryptInterceptor) {
    this.encryptInterceptor = encryptInterceptor;
  }

  // Retries decoding when the server sent a processed body without announcing it in the headers.
  boolean decodeWithFallback(RequestBuilder request, TUPResponse response, ResponsePacket responsePacket) {
    if (response == null) {
      return false;
    } else {
      // The fallback runs only when neither the zip header nor the encrypt header is present; with
      // either one set, the method returns false without touching the body.
      String QQZip = response.getHeader("QQ-S-ZIP");
      String QQEncrypt = response.getHeader("QQ-S-Encrypt");
      if (TextUtils.isEmpty(QQZip) && TextUtils.isEmpty(QQEncrypt)) {
        boolean decoded = false;
        // The raw body is kept because decryptBody and decompressResponse both replace the body in
        // place, and the second attempt must restart from the original bytes.
        byte[] body = response.getBody();
        this.encryptInterceptor.decryptResponse(request, response);
        // First attempt: decrypt, then gunzip, and decode only if gunzip succeeded;
        // decompressResponse returns false and leaves the body alone when inflating throws.
        decoded = GzipInterceptor.decompressResponse(response);
        if (decoded) {
          try {
            responsePacket.decode(response.getBody());
            decoded = true;
          } catch (Throwable e) {
            LogUtils.printStackTrace(e);
            decoded = false;
          }
        }

        if (!decoded) {
          // The second try decrypts the body as it came, with no unzip.
          response.setBody(body);
          this.encryptInterceptor.decryptResponse(request, response);

          try {
            responsePacket.decode(response.getBody());
            decoded = true;
          } catch (Throwable e) {
            LogUtils.printStackTrace(e);
          }
        }

        // True means the response body now holds the bytes that decoded, and the caller goes on
        // slicing packets from them.
        return decoded;
      } else {
        return false;
      }
    }
  }

  @Override
  public TUPResponse intercept(Chain chain) throws IOException {
    RequestBuilder request = chain.request();
    request.resetForRetry();
    // Encodes with the client's context data into the body the later stages send; a null result
    // fails with REQ_POST_NULL before any network call.
    byte[] data = request.getRequest().encode(chain.client().config().getContextData());
    if (data == null) {
      throw new TUPException(TUPStatusCode.REQ_POST_NULL, "request data is null");
    } else {
      request.setBody(data);
      TUPResponse response = chain.proceed();
      // Responses with a failed status come back undecoded and with no packets set, so callers
      // must check for success first.
      if (response.isSuccessful()) {
        int packetNum = request.getRequest().getPacketNum();
        byte[] body = response.getBody();
        // A null body, or one under 4 bytes, fails with RSP_DECODE_EXCEPTION; the same 4-byte
        // floor ends the loop below.
        if (body != null && body.length >= 4) {
          List<ResponsePacket> packetList = new ArrayList<>();

          // Reads up to packetNum packets; each pass takes a fresh packet object from the request
          // and decodes it from the front of what is left.
          for(int i = 0; i < packetNum; ++i) {
            ResponsePacket responsePacket = request.getRequest().getResponsePacket();

            ResponsePacket newPacket;
            try {
              responsePacket.decode(body);
            } catch (Throwable e) {
              // Only the first packet gets the fallback; a decode failure on any later packet
              // throws RSP_DECODE_EXCEPTION at once.
              if (i != 0) {
                throw new TUPException(TUPStatusCode.RSP_DECODE_EXCEPTION, e);
              }

              newPacket = request.getRequest().getResponsePacket();
              if (this.decodeWithFallback(request, response, newPacket)) {
                // The fallback rewrote the response body, so the local copy is refreshed before
                // slicing.
                body = response.getBody();
                responsePacket = newPacket;
              } else {
                throw new TUPException(TUPStatusCode.RSP_DECODE_EXCEPTION, e);
              }
            }

            newPacket = responsePacket;
            int realPacketSize = responsePacket.getPacketSize();
            // A negative size stops reading, and that packet is not added.
            if (realPacketSize < 0) {
              break;
            }

            packetList.add(newPacket);

            // Drop the decoded packet from the front of the body.
            try {
              byte[] newBody = null;
              // Example: a 100-byte body and a 40-byte packet leave the 60 bytes from offset 40; a
              // size larger than the body leaves the body unchanged.
              int remain = body.length - realPacketSize;
              if (remain >= 0) {
                newBody = new byte[remain];
                System.arraycopy(body, realPacketSize, newBody, 0, newBody.length);
                body = newBody;
              }
            } catch (OutOfMemoryError e) {
              // Running out of memory while copying the remainder ends the loop and keeps the
              // packets decoded so far.
              LogUtils.printStackTrace(e);
              break;
            }

            if (body == null || body.length < 4) {
              break;
            }
          }

          // Packets are attached even when fewer than packetNum were read.
          response.setPackets(packetList);
          return response;
        } else {
          throw new TUPException(TUPStatusCode.RSP_DECODE_EXCEPTION, "response data error");
        }
      } else {
        return response;
      }
    }
  }
}
