/*
 * Adapts the shared GestureRecognizer to the magnifier's per-id actions.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The gesture detector of the magnifier, with an action per gesture id.
 */
public class GestureLibrary extends GestureRecognizer {
    public interface TouchActionPerformer {
        void onTouchActionPerformed(MotionEvent e, GestureRecognizer.Gesture ges);
    }

    public GestureLibrary(Context context, View view) {
        super(context, view);
    }

    public void setFeatureEnabled(boolean enabled) {
        // When off, a left swipe without an action no longer goes back.
        defaultsEnabled = enabled;
    }

    public void setAction(int id, TouchActionPerformer performer) {
        // The method reference fits because both interfaces take the event and a Gesture.
        register(id, performer::onTouchActionPerformed);
    }
}
