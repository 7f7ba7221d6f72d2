/*
 * Callbacks for a speech session: recording, speech start and end, volume, partial and final text,
 * and errors.
 */
package com.elvator.rmbread.main.callback;

public interface SpeechListener {
    void onRecordStart();

    void onSpeechStart();

    void onSpeechEnd();

    void onVolumeChanged(int volume);

    void onPartial(String text);

    void onResult(String text);

    void onError(String text);
}
