package com.elvator.rmbread.main.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Placeholder so that HomeActivity and FaceCameraFragment build before the "AI description, scene
 * Q&A and text recognition" issue brings the real RecognizeDialog (scene Q&A) into the build. It
 * only shows itself. The real class, once built, replaces this one; then delete this file.
 */
public class RecognizeDialog extends Dialog {
    public RecognizeDialog(Context context) {
        super(context);
    }

    public static void releaseResources() {
    }

    public void recognizeImage(Bitmap bitmap, String question, boolean termsChanged) {
    }

    public void showWithImage(String filePath, boolean showing) {
        show();
    }
}
