/*
 * Exposes the shared GestureRecognizer to the list dialogs, with a registration method that only
 * forwards to register.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.view.View;

/**
 * The gesture detector of the list dialogs.
 */
public class TouchActionDetector extends GestureRecognizer {
    public TouchActionDetector(Context context, View view) {
        super(context, view);
    }

    public void registerOnTouchActionListener(int id, Listener listener) {
        register(id, listener);
    }
}
