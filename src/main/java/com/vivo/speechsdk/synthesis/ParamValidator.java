/*
 * Refuses a synthesizer's init bundle or merged speak request with a code before any engine work
 * starts. Both checks share isCloud, which treats engine modes 1 and 5 as cloud. A missing app id,
 * text or speaker gives ERROR_PARAMS. A cloud mode without a connected network gives
 * ERROR_NO_NETWORK. Anything else gives 0.
 */
package com.vivo.speechsdk.synthesis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Checks a synthesizer's parameters before any engine work starts, so that a request that cannot
 * succeed is refused with a code instead of failing later inside an engine. 0 means valid.
 */
public final class ParamValidator {
    /** A value the request needs is missing. */
    public static final int ERROR_PARAMS = 30003;
    /** A cloud engine was asked to speak without a network. */
    public static final int ERROR_NO_NETWORK = 30004;

    private ParamValidator() {
    }

    /** The cloud engines (online 1, mixer 5) know their caller by its app id. */
    public static int checkInitParams(Bundle params, Context context) {
        // The mode defaults to 1 when the bundle has no key_engine_mode, so a bundle without a
        // mode counts as cloud and must carry an app id.
        if (isCloud(params.getInt("key_engine_mode", 1)) && TextUtils.isEmpty(params.getString("key_appid"))) {
            return ERROR_PARAMS;
        }
        return 0;
    }

    /**
     * Every request needs a text and a voice: a pre-synthesized task is matched to the next request
     * by both. params is the request merged with the init values.
     */
    public static int checkSpeakParams(Bundle params, int engineMode, Context context) {
        // Text and speaker are checked before the network, so a request lacking text returns
        // ERROR_PARAMS even when the device is offline.
        if (TextUtils.isEmpty(params.getString("key_text")) || TextUtils.isEmpty(params.getString("key_speaker"))) {
            return ERROR_PARAMS;
        }
        if (isCloud(engineMode)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager counts the same as no active network, so the result is
            // ERROR_NO_NETWORK rather than a NullPointerException.
            NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return ERROR_NO_NETWORK;
            }
        }
        return 0;
    }

    private static boolean isCloud(int engineMode) {
        return engineMode == 1 || engineMode == 5;
    }
}
