/*
 * Exposes the shared GestureRecognizer to the camera screen; its two methods switch the default
 * left-swipe back action and bind listeners, both by forwarding to the base.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.view.View;

/**
 * The gesture detector of the camera screen.
 */
public class GestureController extends GestureRecognizer {
    public GestureController(Context context, View view) {
        super(context, view);
    }

    public void setDefaultHandling(boolean enabled) {
        defaultsEnabled = enabled;
    }

    public void registerGesture(int id, Listener listener) {
        register(id, listener);
    }
}
