package com.tencent.common.manifest;

public class Env {
    /**
     * When true, an implementation class that fails to load is only printed and its query gives
     * null; otherwise the failure is thrown.
     */
    public static boolean suppressReflectionException = false;
}
