package com.vivo.speechsdk.module.tts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vivo.speechsdk.common.utils.LogUtil;
import com.vivo.speechsdk.module.api.tts.AudioInfo;
import com.vivo.speechsdk.module.api.tts.ITTSService;
import com.vivo.speechsdk.module.api.tts.TTSServiceListener;

/**
 * Stand-in for the vivo speech SDK's TTS engines (cloud and on-device; vendor SDK, not served by
 * any registry). It speaks each character of the text as one frame of tone, 16-bit mono PCM at
 * key_sample_rate: letters and digits sound for CHAR_MS at a pitch taken from the character and
 * the voice, other characters are silence of the same length, so the audio's length follows the
 * text. key_speed, key_pitch and key_volume (0-100, 50 by default) scale length, pitch and
 * loudness. The cloud engines send their frames coded as 8-bit samples (encode type 1), which the
 * "Opus" decoder widens back to PCM; the others, and any request with key_audio_encode 3, send
 * PCM. On the service's looper come events 10011 (whether the connection was reused) and 10008
 * (the synthesis session id), the frames one by one, then event 10007, which ends the request.
 */
public class ToneTtsService implements ITTSService {
    private static final String TAG = "ToneTtsService";
    private static final String[] SPEAKERS = {"xiaoyu", "xiaoming"};
    private static final int CHAR_MS = 200;

    private final Handler handler;
    private final boolean coded;
    private boolean connected;

    public ToneTtsService(Looper looper, boolean coded) {
        this.handler = new Handler(looper);
        this.coded = coded;
    }

    @Override
    public int init(Bundle params) {
        return 0;
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public int start(Bundle params, TTSServiceListener listener) {
        String text = params.getString("key_text", "");
        int sampleRate = params.getInt("key_sample_rate", 16000);
        boolean sendCoded = coded && params.getInt("key_audio_encode") != 3;
        int samples = sampleRate * CHAR_MS / 1000 * 50 / Math.max(params.getInt("key_speed", 50), 1);
        double amplitude = 300 * Math.min(params.getInt("key_volume", 50), 100);
        double voice = (indexOf(params.getString("key_speaker")) + 1) * params.getInt("key_pitch", 50) / 50.0;
        // A cloud engine opens its connection on the first request unless connect() did so before.
        Bundle reuse = new Bundle();
        reuse.putInt("key_net_reuse", connected ? 1 : 0);
        connected = true;
        handler.post(() -> listener.onEvent(10011, reuse));
        Bundle session = new Bundle();
        session.putString("key_tts_sid", "tts-" + params.getString("key_request_id"));
        handler.post(() -> listener.onEvent(10008, session));
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            double hertz = Character.isLetterOrDigit(c) ? (160 + c % 48 * 8) * voice : 0;
            AudioInfo info = new AudioInfo();
            info.mFrame = tone(samples, sampleRate, hertz, amplitude, sendCoded);
            info.mFrameLength = info.mFrame.length;
            info.mEncodeType = sendCoded ? 1 : 3;
            info.mBeginPos = i;
            info.mEndPos = i + 1;
            info.mStatus = i == text.length() - 1 ? 2 : i == 0 ? 0 : 1;
            handler.post(() -> listener.onAudioInfo(info));
        }
        handler.post(() -> listener.onEvent(10007, new Bundle()));
        return 0;
    }

    private static byte[] tone(int samples, int sampleRate, double hertz, double amplitude, boolean coded) {
        byte[] frame = new byte[coded ? samples : samples * 2];
        for (int i = 0; i < samples; i++) {
            short sample = (short) (amplitude * Math.sin(2 * Math.PI * hertz * i / sampleRate));
            if (coded) {
                frame[i] = (byte) (sample >> 8);
            } else {
                frame[2 * i] = (byte) sample;
                frame[2 * i + 1] = (byte) (sample >> 8);
            }
        }
        return frame;
    }

    private static int indexOf(String speaker) {
        for (int i = 0; i < SPEAKERS.length; i++) {
            if (SPEAKERS[i].equals(speaker)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void destroy() {
        stop();
        connected = false;
    }

    @Override
    public String getSupportSpeakers() {
        return String.join(",", SPEAKERS);
    }

    @Override
    public void uploadText(String text, long requestId) {
        // The engines here have no user dictionary to teach, so an upload is only logged.
        LogUtil.i(TAG, "upload " + requestId + " | " + text);
    }
}
