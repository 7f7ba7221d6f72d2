/*
 * Gives every screen a common activity base. The entry text is spoken from onCreate, and from
 * onResume when that is switched on. The help key speaks the help text when the key is released. A
 * shared editor-action listener closes the keyboard and reads the text back. The swipe and service
 * hooks at the end forward to screen hooks that can be overridden, so a screen changes behaviour
 * by overriding the inner hook; onExit ends in onBackPressed by default.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Base of the app's touch screens. It speaks the screen's entry text, gives its context help on
 * the help key, and lets its host helpers reach the screen's hooks. Subclasses set their own
 * layout, before or after onCreate.
 */
public class TouchFormActivity extends Activity {
    /**
     * Spoken when the screen is created if set before super.onCreate, and again on each resume
     * while ifPlayEnterStringOnResume is set.
     */
    protected String mEnterString;
    protected boolean ifPlayEnterStringOnResume = false;
    /**
     * Spoken on the help key.
     */
    protected String mContextHelpString;
    /**
     * Position of the last drag step, kept by subclasses that track drags.
     */
    protected float endX;
    protected float endY;

    /**
     * For text fields: the keyboard's action key closes the keyboard and reads the text back, so
     * it can be checked before it is confirmed.
     */
    protected final TextView.OnEditorActionListener onEditorActionListener = (view, actionId, event) -> {
        // A hardware Enter sends a down and an up event; consuming the down makes the action run
        // once, either on the up event or on the soft keyboard's action, where event is null.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        MessageHelper.getInstance().speak(view.getText().toString());
        // Always consumed, so the field's default action for the key does not also run.
        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null or empty entry text speaks nothing, because TextUtils.isEmpty covers both cases.
        if (!TextUtils.isEmpty(mEnterString)) {
            MessageHelper.getInstance().speak(mEnterString);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ifPlayEnterStringOnResume && !TextUtils.isEmpty(mEnterString)) {
            MessageHelper.getInstance().speak(mEnterString);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key release and only when a help text exists; otherwise the key goes to the
        // platform as usual.
        if (keyCode == KeyEvent.KEYCODE_HELP && !TextUtils.isEmpty(mContextHelpString)) {
            MessageHelper.getInstance().speak(mContextHelpString);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The key that activates the item in focus on a D-pad.
     */
    public static int getCenterKeyCodeStatic() {
        return KeyEvent.KEYCODE_DPAD_CENTER;
    }

    /**
     * The key that activates the item in focus on a keyboard.
     */
    public static int getEnterKeyCodeStatic() {
        return KeyEvent.KEYCODE_ENTER;
    }

    /**
     * Hooks that a screen's gesture and key helpers call; a screen overrides those it serves.
     */
    public void showCameraIfNeeded() {
    }

    public void onExit() {
        // Leaving goes through onBackPressed, so a screen's own back handling also applies to
        // onExit.
        onBackPressed();
    }

    public void onSwitchCamera() {
    }

    public void onOpenRecordPage() {
    }

    /**
     * The tab bar's hooks (ListHost), which reach the hooks above: the speech service is ready, a
     * two-finger swipe up, a left swipe, and a right swipe or the delete key.
     */
    public void onSpeakServiceConnected() {
        showCameraIfNeeded();
    }

    public void onTwoFingerSwipeUp() {
        onSwitchCamera();
    }

    public void onSwipeLeft() {
        onExit();
    }

    public void onSwipeRight() {
        onOpenRecordPage();
    }
}
