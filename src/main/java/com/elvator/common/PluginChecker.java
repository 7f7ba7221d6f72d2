package com.elvator.common;

/**
 * What this app can rely on from its surroundings on the device.
 */
public class PluginChecker {
    private static final PluginChecker instance = new PluginChecker();

    private boolean speakAppMissing;

    public static PluginChecker getInstance() {
        return instance;
    }

    /**
     * Set when the speech app is found not to be installed.
     */
    public void setSpeakAppMissing(boolean missing) {
        speakAppMissing = missing;
    }

    /**
     * True when nothing can be spoken, because the speech app is missing.
     */
    public static boolean isSpeechUnavailable() {
        return instance.speakAppMissing;
    }
}
