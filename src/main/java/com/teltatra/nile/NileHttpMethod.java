package com.teltatra.nile;

/**
 * HTTP verbs a NileRequest can use; the constant names are sent to OkHttp as the method.
 */
public enum NileHttpMethod {
    GET, HEAD, DELETE, POST, PUT;

    public static boolean supportBody(NileHttpMethod method) {
        return method == POST || method == PUT;
    }
}
