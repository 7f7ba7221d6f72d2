package com.elvator.rmbread.main.media;

/**
 * Placeholder so that MainHelper and LoadingDialog build before the "AI description, scene Q&A
 * and text recognition" issue brings the real OcrRequestService into the build. The real class,
 * once built, replaces this one; then delete this file.
 */
public class OcrRequestService {
    public static void cancelRecognition() {
    }

    public static void cancelAll() {
    }
}
