/*
 * Reads the display metrics on each call and builds a new Point, so the caller may change it;
 * after a rotation the width and height swap.
 */
package com.elvator.rmbread.face.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * The size of the device's screen.
 */
public class ScreenHelper {
    /**
     * The whole screen in pixels: x its width, y its height, as it is turned now.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
