package com.vivo.speechsdk.api;

/**
 * Stand-in for the vivo speech SDK's error value (vendor SDK, not served by any registry): a code
 * and an optional description.
 */
public class SpeechError {
    private final int code;
    private final String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public SpeechError(int code) {
        this(code, null);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code + ": " + description;
    }
}
