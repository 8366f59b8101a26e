/*
 * Base class for TUP requests: subclasses encode their packets, report how many they carry and
 * supply the response packet and the transformer that decode replies. The base keeps the dispatch
 * policy, a status code that starts at UNKNOWN_ERROR, a Bundle for quality data and a numeric id.
 */
package com.teltatra.tup;

import android.os.Bundle;

import com.teltatra.tup.call.ResponsePacket;
import com.teltatra.tup.call.ResponseTransformer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ATUPRequest {

    /**
     * The counter is shared by every instance, so ids from the constructor are distinct within the
     * process until the int wraps; requestId(int) can still overwrite them.
     */
    private static AtomicInteger idSource = new AtomicInteger(0);
    /*************************************
     * Priority of Request
     ***************************************/
    Policy priority = Policy.NORMAL;
    int code = TUPStatusCode.UNKNOWN_ERROR;
    private int requestNumber;
    /*************************************
     * Quality info of Request
     ***************************************/
    private Bundle qualityBundle;

    public ATUPRequest() {
        this.qualityBundle = new Bundle();
        this.requestNumber = idSource.getAndIncrement();
    }

    public abstract byte[] encode(List<TUPContextData> list);

    public abstract int getPacketNum();

    public abstract ResponsePacket getResponsePacket();

    public Policy policy() {
        return priority;
    }

    public Bundle qualityInfo() {
        return qualityBundle;
    }

    public int requestId() {
        return this.requestNumber;
    }

    public ATUPRequest requestId(int requestId) {
        this.requestNumber = requestId;
        return this;
    }

    public int responseCode() {
        return this.code;
    }

    public ATUPRequest responseCode(int code) {
        this.code = code;
        return this;
    }

    public abstract ResponseTransformer transformer();

    public enum Policy {
        IMPORTANT,
        USER_FOLLOW,
        NORMAL,
        LOW_PRIORITY
    }
}
