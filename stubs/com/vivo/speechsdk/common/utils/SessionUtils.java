package com.vivo.speechsdk.common.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the vivo speech SDK's session helpers (vendor SDK, not served by any registry):
 * request ids unique within the process.
 */
public final class SessionUtils {
    private static final AtomicInteger lastId = new AtomicInteger();

    private SessionUtils() {
    }

    public static int generateReqId() {
        return lastId.incrementAndGet();
    }
}
