/*
 * Thin static wrappers over android.util.Log.d, with a one-argument form that always logs under
 * the fixed tag "support".
 */
package com.elvator.support;

/**
 * Debug logging.
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * Logs under the library's own tag, for callers that name none.
     */
    public static void d(String msg) {
        d("support", msg);
    }
}
