/*
 * A ProgressDialog that speaks its message through Utils.speakDefault whenever the user touches it
 * or releases a key, then lets normal event handling continue.
 */
package com.elvator.rmbread.ocr.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.support.net.IRC;

public class TaskProgressDialog extends ProgressDialog implements IRC {

    protected String message;
    public TaskProgressDialog(Activity context, String title, String message) {
        super(context);
        this.message = message;
        setTitle(title);
        setMessage(message);
    }

    /**
     * Speaks the text given to the constructor; a later setMessage does not change what is spoken,
     * and a null message speaks nothing.
     */
    private void speakMessage(){
        if (message != null) {
            Utils.speakDefault(message);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        speakMessage();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        speakMessage();
        return super.onKeyUp(keyCode, event);
    }



}
