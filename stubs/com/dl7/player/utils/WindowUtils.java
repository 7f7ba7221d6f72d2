package com.dl7.player.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;

/**
 * Part of the IjkPlayerView stand-in: the player library's window helper.
 */
public class WindowUtils {
    /**
     * The screen's orientation as a request value: landscape or portrait.
     */
    public static int getScreenOrientation(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
}
