/*
 * Exposes the shared GestureRecognizer to the scanner screen under its own listener type and
 * default-action switch.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The gesture detector of the scanner screen, with a listener per gesture id.
 */
public class TouchGestureHelper extends GestureRecognizer {
    public interface OnTouchActionListener {
        void onTouchActionPerformed(MotionEvent eventObject, TouchGestureDetector.GestureInfo gesture);
    }

    public TouchGestureHelper(Context context, View view) {
        super(context, view);
    }

    public void setDefaultActionsEnabled(boolean enabled) {
        defaultsEnabled = enabled;
    }

    public void registerAction(int id, OnTouchActionListener listener) {
        // The method reference adapts the listener; Gesture implements GestureInfo, so the same
        // start and end y arrive.
        register(id, listener::onTouchActionPerformed);
    }
}
