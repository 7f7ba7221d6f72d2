package com.elvator.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * What this app can rely on from its surroundings on the device: the speech app, which speaks for
 * it and keeps the user's choices of how screens are driven, and the device's keys.
 */
public class PluginChecker {
    private static final PluginChecker instance = new PluginChecker();

    private boolean speakAppMissing;

    public static PluginChecker getInstance() {
        return instance;
    }

    /**
     * Set when the speech app is found not to be installed.
     */
    public void setSpeakAppMissing(boolean missing) {
        speakAppMissing = missing;
    }

    /**
     * True when nothing can be spoken, because the speech app is missing.
     */
    public static boolean isSpeechUnavailable() {
        return instance.speakAppMissing;
    }

    /**
     * True when the speech app, which also reads the screen, is not installed.
     */
    public static boolean isNotInstalled() {
        return instance.speakAppMissing;
    }

    /**
     * This app runs on its own beside the speech app, never inside the screen reader as its
     * plug-in.
     */
    public static boolean isAvailable() {
        return false;
    }

    /**
     * This app speaks through the speech app, not by itself, so it checks that the app is there.
     */
    public static boolean isStandalone() {
        return false;
    }

    /**
     * Click mode, chosen in the speech app: screens are driven by clicks on their views, as with
     * the system's screen reader, instead of by this app's gestures; they then use their normal
     * layouts.
     */
    public static boolean isClickMode() {
        return MessageHelper.getInstance().getBoolean("ClickMode", false);
    }

    /**
     * In click mode the views of a screen get the touches themselves.
     */
    public static boolean isPluginValid() {
        return isClickMode();
    }

    public static boolean isNormalLayout() {
        return isClickMode();
    }

    public static boolean useNormalLayout() {
        return isClickMode();
    }

    public static boolean isNormalMode() {
        return isClickMode();
    }

    /**
     * A device with keys: prompts then name keys rather than swipes.
     */
    public static boolean isKeyboardMode() {
        return Resources.getSystem().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /**
     * Shows a result that has just been spoken.
     */
    public static void showMessage(Activity activity, String message) {
        MessageHelper.getInstance().showToast(activity, message);
    }

    /**
     * Whether the up swipe (gesture 1) may be used, as set in the speech app.
     */
    public boolean isUpGestureEnabled(int key) {
        return MessageHelper.getInstance().getBoolean("GestureEnabled" + key, true);
    }

    public boolean isDownGestureEnabled(int key) {
        return MessageHelper.getInstance().getBoolean("GestureEnabled" + key, true);
    }

    /**
     * How a long-press drag scrolls lists, as set in the speech app: 0 both ways, otherwise only
     * by dragging down.
     */
    public int getScrollMode() {
        try {
            return Integer.parseInt(MessageHelper.getInstance().getString("ScrollMode", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
