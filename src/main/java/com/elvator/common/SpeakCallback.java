/*
 * Declares the single callback that receives the result of one spoken text.
 */
package com.elvator.common;

/**
 * Told when a text handed to MessageHelper has been spoken. event is the speech app's result code
 * (0 once the text is done) and code the detail it gives with it.
 */
public interface SpeakCallback {
    void onSpeakEvent(int event, int code);
}
