package com.elvator.support;

/**
 * Debug logging.
 */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
