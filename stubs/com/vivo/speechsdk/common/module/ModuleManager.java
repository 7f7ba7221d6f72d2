package com.vivo.speechsdk.common.module;

import android.os.Bundle;
import android.os.Looper;

import com.vivo.speechsdk.context.SpeechContext;
import com.vivo.speechsdk.module.api.coder.ICoderFactory;
import com.vivo.speechsdk.module.api.player.IAudioPlayer;
import com.vivo.speechsdk.module.api.player.IBuffer;
import com.vivo.speechsdk.module.api.player.IPlayerFactory;
import com.vivo.speechsdk.module.api.session.ISessionCollectFactory;
import com.vivo.speechsdk.module.coder.ByteDecoder;
import com.vivo.speechsdk.module.player.PcmBuffer;
import com.vivo.speechsdk.module.player.PcmPlayer;
import com.vivo.speechsdk.module.session.TtsSessionCollect;
import com.vivo.speechsdk.module.tts.ToneTtsService;

/**
 * Stand-in for the vivo speech SDK's module registry (vendor SDK, not served by any registry): it
 * hands out the stand-in modules by the names the engines ask for. Factories: "Player",
 * "Opus" (decoder), "Session"; there is no "Ym" module. Services: the TTS engines "TTSOnline",
 * "TTSMixer" (cloud, coded frames), "TTSOffline", "TTSIpc" and "TTSFile" (PCM frames), all
 * synthesized alike by ToneTtsService.
 */
public final class ModuleManager {
    private static final ModuleManager instance = new ModuleManager();

    private final IPlayerFactory playerFactory = new IPlayerFactory() {
        @Override
        public IAudioPlayer createPlayer(Bundle params, Looper looper) {
            return new PcmPlayer(params, looper);
        }

        @Override
        public IBuffer createBuffer(Bundle params) {
            return new PcmBuffer();
        }
    };
    private final ICoderFactory coderFactory = params -> new ByteDecoder();
    private final ISessionCollectFactory sessionFactory = TtsSessionCollect::new;
    private volatile SpeechContext speechContext;

    private ModuleManager() {
    }

    public static ModuleManager getInstance() {
        return instance;
    }

    /** Set by the SDK's start, before any engine is built. */
    public void setSpeechContext(SpeechContext speechContext) {
        this.speechContext = speechContext;
    }

    public SpeechContext getSpeechContext() {
        return speechContext;
    }

    public Object getFactory(String name) {
        switch (name) {
            case "Player":
                return playerFactory;
            case "Opus":
                return coderFactory;
            case "Session":
                return sessionFactory;
            default:
                return null;
        }
    }

    public Object getService(String name, Bundle params, Looper looper) {
        switch (name) {
            case "TTSOnline":
            case "TTSMixer":
                return new ToneTtsService(looper, true);
            case "TTSOffline":
            case "TTSIpc":
            case "TTSFile":
                return new ToneTtsService(looper, false);
            default:
                return null;
        }
    }
}
