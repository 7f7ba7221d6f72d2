/*
 * Adds to the shared GestureRecognizer one call that sets drag handling and the long-press time
 * together, and a spoken notice for a gesture that is switched off.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.view.View;

import com.elvator.common.MessageHelper;

/**
 * The gesture detector of the main screens. Subclasses may refuse a gesture in onGesture before
 * its listener runs.
 */
public class GestureHandler extends GestureRecognizer {
    public GestureHandler(Context context, View view) {
        super(context, view);
    }

    /**
     * Turns drags (ids 22, 25, 26, 27) on or off and sets how long a press must be held before it
     * is a long press (23), in ms.
     */
    public void configure(boolean dragEnabled, int longPressTimeout) {
        // With drags off, slow moves stay swipes and explore is not reported, while long press
        // still is.
        this.dragEnabled = dragEnabled;
        this.longPressTimeout = longPressTimeout;
    }

    /**
     * Tells the user that a gesture is switched off, e.g. "上滑手势已关闭".
     */
    public static void promptGestureUnavailable(Context context, int key) {
        // Ids 1 to 4, the one-finger swipes, each get their own name; any other key gets a generic
        // word.
        String name = key == 1 ? "上滑" : key == 2 ? "下滑" : key == 3 ? "左滑" : key == 4 ? "右滑" : "此";
        MessageHelper.getInstance().speak(name + "手势已关闭");
    }
}
