/*
 * Shows a loading dialog that speaks its message, loops a sound and keeps the screen on while
 * visible. showDialog builds it through Builder. show starts the LoadingView animation, the speech
 * and the sound, and dismiss clears the screen flag and stops the sound. Gestures on the content
 * layout either cancel pending requests and close the dialog, or repeat the message aloud.
 */
package com.elvator.rmbread.main.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elvator.common.gesture.GestureHelper;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.media.OcrRequestService;
import com.elvator.rmbread.main.widget.LoadingView;
import com.elvator.rmbread.ocr.helper.SoundPlayer;
import com.elvator.support.Fusion;

public class LoadingDialog extends Dialog {
    private final Builder builder;

    private LoadingView loadingView;

    /**
     * Copies the builder's cancel settings onto the dialog and keeps the builder for the message
     * used in onCreate and show.
     */
    private LoadingDialog(Builder builder) {
        super(builder.context, R.style.custom_dialog);
        this.builder = builder;
        setCancelable(builder.cancelable);
        setCanceledOnTouchOutside(builder.cancelOnTouchOutside);
    }

    //显示加载Loading
    public static LoadingDialog showDialog(Activity activity, String message,
            boolean play, boolean show) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setCancelOnTouchOutside(false);
        LoadingDialog progressDialog = builder.build();
        if (show) {
            progressDialog.show();
        }
        if (play) {
            Fusion.syncTTS(message);
        }
        return progressDialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Stops the sound started in show.
        SoundPlayer.getInstance().stopSound(R.raw.begin_recognize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        loadingView = findViewById(R.id.loadView);
        loadingView.setDelay(builder.gravity);
        loadingView.setLoadingText(builder.message);
        // Hiding the view through its setVisibility override also stops its animation loop and any
        // pending restart.
        setOnDismissListener(dialogInterface -> loadingView.setVisibility(View.GONE));
        GestureHelper gesture = new GestureHelper(getContext(),
                findViewById(R.id.content_layout));
        // Gesture 3 speaks a return prompt, calls OcrRequestService.cancelAll and closes the
        // dialog.
        gesture.setGestureListener(3, (event, aVoid) -> {
            Fusion.syncTTS("返回");
            OcrRequestService.cancelAll();
            dismiss();
        });
        // Gesture 20 repeats the message.
        gesture.setGestureListener(20, (event, aVoid) -> Fusion.syncForceTTS(builder.message.toString()));
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first show, so loadingView is only set after this call.
        // Calling it first keeps the lines below from reading a null view.
        super.show();
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Making the view visible schedules its animation loop after its delay.
        loadingView.setVisibility(View.VISIBLE);
        // The message must be set, because toString is called on it here and in the repeat
        // gesture.
        Fusion.syncForceTTS(builder.message.toString());
        SoundPlayer.getInstance().playSound(R.raw.begin_recognize, true);
    }

    public static class Builder {
        private final Context context;
        private int gravity = Gravity.BOTTOM;
        private boolean cancelable = true;
        private boolean cancelOnTouchOutside = true;
        private CharSequence message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Sets both cancelable and cancel on touch outside.
         *
         * @param cancelable If is cancelable
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            this.cancelOnTouchOutside = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(this);
        }

        /**
         * Call this after setCancelable to give the outside-touch flag its own value, since
         * setCancelable overwrites it.
         */
        public Builder setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
            this.cancelOnTouchOutside = cancelOnTouchOutside;
            return this;
        }
    }

}
