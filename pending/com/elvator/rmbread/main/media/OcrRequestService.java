package com.elvator.rmbread.main.media;

import android.graphics.Bitmap;

import com.elvator.rmbread.main.callback.ResultCallback;
import com.elvator.rmbread.ocr.enumrate.EngineType;

import rx.functions.Action2;

/**
 * Placeholder so that MainHelper, LoadingDialog and FaceCameraFragment build before the "AI
 * description, scene Q&A and text recognition" issue brings the real OcrRequestService into the
 * build. The real class, once built, replaces this one; then delete this file.
 */
public class OcrRequestService {
    public static void cancelRecognition() {
    }

    public static void cancelAll() {
    }

    public static void recognizeImage(EngineType engineType, String path, int cmdId, ResultCallback callback) {
    }

    public static void recognizeBitmap(Bitmap bitmap, Action2<Boolean, String> callback) {
    }
}
