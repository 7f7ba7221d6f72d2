/*
 * Supplies the markup that goes in front of spoken text; get returns a constant here.
 */
package com.elvator.common;

/**
 * Voice-selection markup put before a text when no voice engine of the app chooses one.
 */
public class VoicePrefix {
    /**
     * Empty: the speech app then speaks in the voice the user chose there.
     */
    public static String get() {
        return "";
    }
}
