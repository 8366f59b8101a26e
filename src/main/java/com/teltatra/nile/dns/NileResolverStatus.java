/*
 * Records which resolver last succeeded on a network and when, by the monotonic clock, for the
 * 30-minute preference in NileDns.
 */
package com.teltatra.nile.dns;

public class NileResolverStatus {
    NileDnsResolver resolver;
    String networkInfo;
    long refreshTime;
}
