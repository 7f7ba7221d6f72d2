/*
 * Base of the app's spoken dialogs. onStart speaks the entering text through MessageHelper, and
 * either the speech callback or an interrupting touch or key leads to onPromptDone. Subclasses
 * supply their texts and behaviour by overriding the opt methods and onPromptDone. The prompting
 * flag joins these paths, so onPromptDone runs at most once per start and a touch or key stops
 * speech only while the entering text is still playing.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.MessageHelper;

/**
 * A dialog over the whole screen that speaks its entering text when shown and calls onPromptDone
 * once that text has been spoken. While optPromptCancelable, a touch or key cuts the entering
 * text short and counts as its end.
 */
public class FullScreenDialog extends Dialog {
    public interface onResultListener {
        void onResult(boolean result);
    }

    private boolean prompting;

    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    public String optEnteringText() {
        return optPromptText();
    }

    /**
     * Spoken again on a tap.
     */
    public String optPromptText() {
        return null;
    }

    public boolean optPromptCancelable() {
        return true;
    }

    public void onPromptDone() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        String text = optEnteringText();
        // With nothing to say, onPromptDone runs at once and prompting stays false, so touches
        // never call stop.
        if (text == null || text.isEmpty()) {
            onPromptDone();
            return;
        }
        prompting = true;
        // The callback goes through endPrompt's flag check, so a callback arriving after an
        // interrupt does nothing.
        MessageHelper.getInstance().speakInMode(0, text, (event, code) -> endPrompt());
    }

    private void endPrompt() {
        if (prompting) {
            prompting = false;
            onPromptDone();
        }
    }

    private void interruptPrompt() {
        if (prompting && optPromptCancelable()) {
            MessageHelper.getInstance().stop();
            endPrompt();
        }
    }

    /**
     * Speaks the prompt text again.
     */
    protected void repeatPrompt() {
        String text = optPromptText();
        if (text != null) {
            MessageHelper.getInstance().speak(text);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first down of a gesture interrupts; the event is still dispatched, so the touch
        // also does its usual work.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            interruptPrompt();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            interruptPrompt();
        }
        return super.dispatchKeyEvent(event);
    }
}
