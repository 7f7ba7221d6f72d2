package b.c.a.i;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Part of the IjkPlayerView stand-in: the player library's window helper, under the name the
 * player screen calls it by.
 */
public class h {
    /**
     * The screen's orientation as a request value: 0 landscape, 1 portrait.
     */
    public static int a(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels ? 0 : 1;
    }
}
