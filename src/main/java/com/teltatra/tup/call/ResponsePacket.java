package com.teltatra.tup.call;

/**
 * A decoded response unit: decode fills it from raw bytes, after which ids, names and status
 * values can be read.
 */
public interface ResponsePacket {
    void decode(byte[] body);

    int getRequestId();

    String getServantName();

    String getFuncName();

    int getIntStatus(String key, int defValue);

    int getPacketSize();
}
