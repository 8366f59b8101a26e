package com.teltatra.tup.call;

import com.teltatra.tup.ATUPRequest;

import java.util.List;

/**
 * Turns decoded packets into a result of type T, then receives either that result or a failure
 * code with its cause.
 */
public interface ResponseTransformer<T> {

    T transform(ATUPRequest request, List<ResponsePacket> packets);

    void onSuccess(ATUPRequest request, T t);

    void onFailure(ATUPRequest request, int err, Throwable throwable);
}
