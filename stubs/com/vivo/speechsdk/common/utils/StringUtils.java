package com.vivo.speechsdk.common.utils;

/**
 * Stand-in for the vivo speech SDK's string helpers (vendor SDK, not served by any registry).
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
