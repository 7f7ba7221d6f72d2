/*
 * Exposes the shared recognizer to the video player, with setters for the left-swipe default and
 * for drag reporting. It also declares GestureInfo, through which listeners read a gesture's start
 * and end y.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.view.View;

/**
 * The gesture detector of the video player.
 */
public class TouchGestureDetector extends GestureRecognizer {
    /**
     * What a gesture covered, see GestureRecognizer.Gesture.
     */
    public interface GestureInfo {
        float getStart();

        float getEnd();
    }

    public TouchGestureDetector(Context context, View view) {
        super(context, view);
    }

    public void setDefaultGesturesEnabled(boolean enabled) {
        defaultsEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setGestureListener(int id, Listener listener) {
        register(id, listener);
    }
}
