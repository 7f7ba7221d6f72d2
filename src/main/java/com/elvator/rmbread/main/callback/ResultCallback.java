/*
 * Callbacks reporting partial and final messages, speech text, an angle progress value and errors.
 */
package com.elvator.rmbread.main.callback;

public interface ResultCallback {
    void onPartialResult(String message);
    void onFinalResult(String message);
    void onSpeechText(String text);
    void onProgress(int angle);
    void onError(String message);
}
