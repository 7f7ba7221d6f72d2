package com.elvator.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Sound effects and facts about the other apps of the suite.
 */
public class EffectPlayer {
    /**
     * The version code of an installed package, or 0 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
