/*
 * Mutable holder pairing a request's connect timeout with its read timeout.
 */
package com.teltatra.tup.policy;

public final class TUPTimeout {

    public int connectTimeout;
    public int readTimeout;
}
