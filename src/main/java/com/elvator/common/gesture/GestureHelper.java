/*
 * Adapts the shared GestureRecognizer to listeners that take a gesture id and the event.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports gestures on a view to the listener set for their id, with the id (see
 * GestureRecognizer for the ids).
 */
public class GestureHelper extends GestureRecognizer {
    public interface OnGestureListener {
        void onGesture(int gesture, MotionEvent event);
    }

    public GestureHelper(Context context, View view) {
        super(context, view);
    }

    public void setGestureListener(int gesture, OnGestureListener listener) {
        // The wrapper passes the id it was registered under and drops the Gesture, so one listener
        // can serve several ids.
        register(gesture, (event, info) -> listener.onGesture(gesture, event));
    }
}
