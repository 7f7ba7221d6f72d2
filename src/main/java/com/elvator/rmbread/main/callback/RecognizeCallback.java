/*
 * Callbacks for recognition: preview start, captured images, image results with JSON and a living
 * flag, message text and state changes.
 */
package com.elvator.rmbread.main.callback;

import android.graphics.Bitmap;

public interface RecognizeCallback {
    void onPreviewStarted();

    void onImage(Bitmap image);

    void onImageResult(Bitmap image, String json, boolean isLiving);

    void onText(String errMsg);

    void onStateChanged(boolean recognizing, boolean fst);

}
