/*
 * Builds a yes/no dialog on FullScreenDialog. open creates it, sets the OK text and listener, and
 * shows it; onCreate then builds the buttons and gestures from those values. Every answer path
 * (button, gesture, key or Back) meets in answer, which dismisses the dialog and then calls the
 * listener if one is set. The choice labels change with PluginChecker's keyboard mode, and asking
 * tells the key and Back handlers whether the confirm layout is still the one shown.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.elvator.common.PluginChecker;
import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.rmbread.R;

/**
 * A spoken question: a right swipe, the OK button, D-pad right or ENTER answer yes (true); a left
 * swipe, the cancel button, D-pad left or Back answer no (false); a tap repeats the question. The
 * dialog closes before the listener hears the answer. Subclasses may show a layout of their own
 * after onCreate; the answers then stay theirs.
 */
public class ConfirmDialog extends FullScreenDialog {
    private final String text;
    private String okText = "确定";
    private onResultListener listener;

    public ConfirmDialog(Context context, String text) {
        super(context);
        this.text = text;
    }

    public static void open(Activity activity, String message, onResultListener listener) {
        open(activity, message, "确定", listener);
    }

    public static void open(Activity activity, String message, String okText, onResultListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(activity, message);
        // Set before show(), because onCreate reads okText when the dialog is first shown.
        dialog.okText = okText;
        dialog.setOnResultListener(listener);
        dialog.show();
    }

    public void setOnResultListener(onResultListener listener) {
        this.listener = listener;
    }

    /**
     * The OK choice as shown and spoken; without keys it names its swipe.
     */
    public String optOkText() {
        return PluginChecker.isKeyboardMode() ? okText : "右滑" + okText;
    }

    public String optCancelText() {
        return PluginChecker.isKeyboardMode() ? "取消" : "左滑取消";
    }

    @Override
    public String optPromptText() {
        // Spoken on showing, because FullScreenDialog's entering text defaults to this, and again
        // on a tap; e.g. the question "删除吗" in touch mode gives "删除吗，右滑确定，左滑取消".
        return text + "，" + optOkText() + "，" + optCancelText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.confirm_text)).setText(text);
        Button ok = findViewById(R.id.confirm_ok);
        Button cancel = findViewById(R.id.confirm_cancel);
        ok.setText(optOkText());
        cancel.setText(optCancelText());
        ok.setOnClickListener(v -> answer(true));
        cancel.setOnClickListener(v -> answer(false));
        GestureRecognizer gestures = new GestureRecognizer(getContext(), findViewById(R.id.confirm_layout));
        gestures.register(4, (event, info) -> answer(true));
        gestures.register(3, (event, info) -> answer(false));
        gestures.register(20, (event, info) -> repeatPrompt());
    }

    /**
     * True while the question's own layout is shown.
     */
    private boolean asking() {
        // A subclass layout has no confirm_ok view, so while it is shown the keys and Back fall
        // through to the default handling.
        return findViewById(R.id.confirm_ok) != null;
    }

    private void answer(boolean result) {
        // Dismissing first means anything the listener opens next is not covered by this dialog.
        dismiss();
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key event of a press answers; a held key's repeats cannot call the
        // listener a second time.
        if (asking() && event.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    answer(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    answer(false);
                    return true;
                default:
                    break;
            }
        }
        // Other keys, and every key while a subclass layout is shown, get the Dialog handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (asking()) {
            answer(false);
        } else {
            super.onBackPressed();
        }
    }
}
