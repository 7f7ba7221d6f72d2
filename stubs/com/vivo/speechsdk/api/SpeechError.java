package com.vivo.speechsdk.api;

/**
 * Stand-in for the vivo speech SDK's error value (vendor SDK, not served by any registry), with
 * the members the synthesis classes use: a code and an optional description.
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

    @Override
    public String toString() {
        return "SpeechError{code=" + code + ", description=" + description + "}";
    }
}
