package com.vivo.speechsdk.context;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the vivo speech SDK's process context (vendor SDK, not served by any registry): the
 * application context, the SDK-wide values given at SDK start (such as key_sdk_version and
 * key_package), and the main-thread handler that delivers listener callbacks.
 */
public class SpeechContext {
    private final Context context;
    private final Bundle values;
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());

    public SpeechContext(Context context, Bundle values) {
        this.context = context.getApplicationContext();
        this.values = values;
    }

    public Handler getCallbackHandler() {
        return callbackHandler;
    }

    public String getString(String key, String defaultValue) {
        return values.getString(key, defaultValue);
    }

    public Context getContext() {
        return context;
    }
}
