/*
 * Exposes the shared GestureRecognizer to the voice dialog; registerGesture binds a listener to a
 * gesture id by forwarding to register.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.view.View;

/**
 * The gesture detector of the voice dialog.
 */
public class TouchGestureHandler extends GestureRecognizer {
    public TouchGestureHandler(Context context, View view) {
        super(context, view);
    }

    public void registerGesture(int id, Listener listener) {
        register(id, listener);
    }
}
