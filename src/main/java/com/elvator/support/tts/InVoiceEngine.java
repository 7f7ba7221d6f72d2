/*
 * Lists the voice options, each with the Chinese label that the settings page shows as a row and
 * speaks after a choice.
 */
package com.elvator.support.tts;

/**
 * How the app's own speech is voiced. The preference stores a constant's ordinal, so new
 * constants go at the end.
 */
public enum InVoiceEngine {
    SingleVoice("独立发音人"),
    DoubleVoice("中英双发音人"),
    ThirdVoice("第三方语音引擎"),
    ByteDanceVoice("字节跳动语音"),
    FollowDMVoice("跟随读屏语音");

    private final String name;

    InVoiceEngine(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
