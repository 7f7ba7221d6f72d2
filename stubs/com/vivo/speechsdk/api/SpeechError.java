package com.vivo.speechsdk.api;

/**
 * Stand-in for the vivo speech SDK's error (the SDK itself is not to be had): a code and its
 * description.
 */
public class SpeechError {
    private final int code;
    private final String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code + ": " + description;
    }
}
