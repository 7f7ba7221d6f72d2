package com.vivo.speechsdk.common.utils;

import android.os.Bundle;

/**
 * Stand-in for the vivo speech SDK's bundle helpers (vendor SDK, not served by any registry).
 */
public final class BundleUtils {
    private BundleUtils() {
    }

    /** Copies into target the values of source whose keys target lacks: target's values win. */
    public static void merge(Bundle target, Bundle source) {
        Bundle missing = new Bundle(source);
        for (String key : target.keySet()) {
            missing.remove(key);
        }
        target.putAll(missing);
    }
}
