package com.vivo.speechsdk.api;

/**
 * Stand-in for the vivo speech SDK's init callback.
 */
public interface InitListener {
    void onSuccess();

    void onError(SpeechError error);
}
