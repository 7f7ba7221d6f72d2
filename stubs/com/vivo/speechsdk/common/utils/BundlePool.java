package com.vivo.speechsdk.common.utils;

import android.os.Bundle;

/**
 * Stand-in for the vivo speech SDK's bundle pool (vendor SDK, not served by any registry). Nothing
 * hands bundles back to the pool, so each one is new.
 */
public final class BundlePool {
    private static final BundlePool instance = new BundlePool();

    public static BundlePool getInstance() {
        return instance;
    }

    public Bundle obtain() {
        return new Bundle();
    }
}
