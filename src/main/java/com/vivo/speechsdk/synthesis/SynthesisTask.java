/*
 * Runs one text-to-speech request. It starts the shared engine through TtsServiceManager, takes
 * audio frames and events through the TTSServiceListener callbacks, decodes frames when a decoder
 * exists, writes PCM into the player buffer, and turns everything into messages on the
 * synthesizer's Handler. While preSynthesized is set, callbacks are queued in eventCache; they are
 * replayed in arrival order once start clears the flag and the next callback or start flushes the
 * queue. Status goes from idle to synthesizing, then to completed or failed, and ends at released,
 * after which updateStatus refuses any change.
 */
package com.vivo.speechsdk.synthesis;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vivo.speechsdk.common.module.ModuleManager;
import com.vivo.speechsdk.common.utils.BundlePool;
import com.vivo.speechsdk.common.utils.LogUtil;
import com.vivo.speechsdk.module.api.coder.ICoderFactory;
import com.vivo.speechsdk.module.api.coder.IDecoder;
import com.vivo.speechsdk.module.api.player.AudioHelper;
import com.vivo.speechsdk.module.api.player.AudioPlayerListener;
import com.vivo.speechsdk.module.api.player.IAudioPlayer;
import com.vivo.speechsdk.module.api.player.IBuffer;
import com.vivo.speechsdk.module.api.player.IPlayerFactory;
import com.vivo.speechsdk.module.api.tts.AudioInfo;
import com.vivo.speechsdk.module.api.tts.ITTSService;
import com.vivo.speechsdk.module.api.tts.TTSServiceListener;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Engine callbacks and the public controls synchronize on the instance, while status writes in
 * updateStatus take the separate lock.
 */
public class SynthesisTask implements TTSServiceListener {

    private final String TAG = "SynthesisTask";

    /**
     * Status values; STATUS_RELEASED is terminal because updateStatus returns false for any change
     * once it is reached.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_SYNTHESIZING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_RELEASED = 4;
    /**
     * Replaced wholesale by setParams; startEngine writes key_text into it and hands it to the
     * service, and start reads the decoder settings from it.
     */
    private Bundle params;
    private final Object lock = new Object();
    private int status = STATUS_IDLE;
    private IBuffer buffer;
    private IDecoder decoder;
    private final String text;
    private final Handler handler;
    private IAudioPlayer player;
    private boolean playSound;
    private int audioType;
    /**
     * Size in bytes of the silent frame used when a frame has no audio; fixed at construction from
     * the sample rate.
     */
    private final int frameSize;
    private int requestId;
    /**
     * While true, engine callbacks are queued instead of delivered; only start sets it back to
     * false.
     */
    private volatile boolean preSynthesized;
    /**
     * Stays true until one frame has gone through the opus type 4 path; a frame with status 2 or 3
     * gets decode type 3 only while it is still true.
     */
    private boolean firstFrame = true;
    private final SynthesisProgress progress;
    /**
     * Created only for pre-synthesized tasks and null otherwise, so flushEventCache, release and
     * stop check it for null.
     */
    private ConcurrentLinkedDeque<EventInfo> eventCache;
    private static final float DEFAULT_PLAY_SPEED = 1f;
    /**
     * Each callback checks playSound when it runs, not when the listener was created, so a later
     * change to playSound takes effect at once.
     */
    private final AudioPlayerListener playerListener = new AudioPlayerListener() {
        @Override
        public void onError(final int error, final String content) {
            if (playSound) {
                // Player failures reach the handler as MSG_ERROR with code 40114 and the player's
                // message as the payload.
                handler.obtainMessage(TtsSynthesizer.MSG_ERROR, 40114, 0, content).sendToTarget();
            }
        }

        @Override
        public void onPause() {
            if (playSound) {
                handler.obtainMessage(TtsSynthesizer.MSG_SPEAK_PAUSED).sendToTarget();
            }
        }

        @Override
        public void onResume() {
            if (playSound) {
                handler.obtainMessage(TtsSynthesizer.MSG_SPEAK_RESUMED).sendToTarget();
            }
        }

        @Override
        public void onStart() {
            if (playSound) {
                handler.obtainMessage(TtsSynthesizer.MSG_SPEAK_BEGIN).sendToTarget();
            }
        }

        @Override
        public void onStopped() {
            if (playSound) {
                // Order matters: MSG_PLAY_COMPLETED, then release without stopping the service,
                // then MSG_END, so the task is already released when the handler sees the end.
                handler.obtainMessage(TtsSynthesizer.MSG_PLAY_COMPLETED).sendToTarget();
                release(false, "play complete");
                handler.obtainMessage(TtsSynthesizer.MSG_END).sendToTarget();
            }
        }

        @Override
        public void playProgress(final int percent, final int bpos, final int epos, final int duration_ms) {
            if (playSound) {
                // duration_ms is stored under key_frame_count; the pooled bundle becomes the
                // message payload.
                Bundle bundle = BundlePool.getInstance().obtain();
                bundle.putInt("key_percent", percent);
                bundle.putInt("key_bpos", bpos);
                bundle.putInt("key_epos", epos);
                bundle.putInt("key_frame_count", duration_ms);
                handler.obtainMessage(TtsSynthesizer.MSG_PLAY_PROGRESS, bundle).sendToTarget();
            }
        }
    };

    public SynthesisTask(final Builder builder) {
        this.params = builder.params;
        this.frameSize = calcFrameSize(params);
        this.preSynthesized = builder.preSynthesized;
        // A pre-synthesized task reads its text from key_next_text; startEngine later copies it
        // into key_text before starting the engine.
        this.text = preSynthesized ? params.getString("key_next_text")
                : params.getString("key_text");
        this.playSound = params.getBoolean("key_is_play_sound", true);
        this.handler = builder.handler;
        this.audioType = builder.audioType;
        this.requestId = builder.requestId;
        // Written into params so the request id travels with the bundle handed to the service;
        // setParams writes it again into a replacement bundle.
        this.params.putString("key_request_id", String.valueOf(requestId));
        this.progress = new SynthesisProgress(params, text);
        if (preSynthesized) {
            eventCache = new ConcurrentLinkedDeque<>();
        }
        int audioEncode = params.getInt("key_audio_encode");
        // A player and buffer exist only when playback is on and a "Player" factory is registered;
        // otherwise frames are not buffered and isPlaying falls back to the status.
        if (playSound) {
            IPlayerFactory playerFactory = (IPlayerFactory) ModuleManager.getInstance().getFactory("Player");
            if (playerFactory != null) {
                player = playerFactory.createPlayer(params, null);
                buffer = playerFactory.createBuffer(params);
            }
        }
        // A decoder is created only for audio types 1, 5 or 3 when key_audio_encode is not 3 and
        // an "Opus" factory is registered; without one, frames pass through undecoded.
        if (audioType == 1
                || audioType == 5
                || audioType == 3) {
            if (audioEncode != 3) {
                ICoderFactory coderFactory = (ICoderFactory) ModuleManager.getInstance().getFactory("Opus");
                if (coderFactory != null) {
                    decoder = coderFactory.createDecoderService(params);
                }
            }
        }
    }

    /**
     * 20 ms of audio at 2 bytes per sample. The default 16000 Hz gives 16000 / 1000 * 20 * 2 = 640
     * bytes; integer division runs first, so 22050 Hz gives 22 * 40 = 880.
     */
    private int calcFrameSize(final Bundle params) {
        int sampleRate = params.getInt("key_sample_rate", 16000);
        return sampleRate / 1000 * 20 * 2;
    }

    /**
     * Setters return the builder for chaining; build hands it straight to the constructor, which
     * reads params and handler at once, so both must be set before build.
     */
    public static class Builder {

        private int audioType;
        private Bundle params;
        private Handler handler;
        private ITTSService ttsService;
        private boolean preSynthesized;
        private int requestId;

        public Builder setAudioType(final int audioType) {
            this.audioType = audioType;
            return this;
        }

        public Builder setParams(final Bundle params) {
            this.params = params;
            return this;
        }

        public Builder setHandler(final Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setService(final ITTSService service) {
            this.ttsService = service;
            return this;
        }

        public Builder setPreSynthesized(boolean preSynthesized) {
            this.preSynthesized = preSynthesized;
            return this;
        }

        public SynthesisTask build() {
            return new SynthesisTask(this);
        }

        public Bundle getParams() {
            return params;
        }

        public Builder setRequestId(final int requestId) {
            this.requestId = requestId;
            return this;
        }

        public int getAudioType() {
            return audioType;
        }

        public Handler getHandler() {
            return handler;
        }

        public int getRequestId() {
            return requestId;
        }

        public ITTSService getService() {
            return ttsService;
        }

        public boolean isPreSynthesized() {
            return preSynthesized;
        }
    }

    /**
     * Used both for live callbacks and when replaying the cache. Audio events go to
     * decodeAndDeliver, other engine codes map to one handler message each, and unknown codes are
     * dropped.
     */
    private void dispatchEvent(int type, Bundle bundle, AudioInfo audioInfo) {
        if (type == EventInfo.AUDIO_EVENT_TYPE) {
            decodeAndDeliver(audioInfo);
            return;
        }
        Message message;
        switch (type) {
            case 10000:
                // This code needs a bundle to read key_percent; without one nothing is sent.
                if (bundle == null) {
                    return;
                }
                AudioInfo info = new AudioInfo();
                info.mProgress = bundle.getInt("key_percent");
                message = handler.obtainMessage(TtsSynthesizer.MSG_AUDIO_INFO, info);
                break;
            case 10001:
                message = handler.obtainMessage(TtsSynthesizer.MSG_SPEAK_BEGIN);
                break;
            case 10002:
                message = handler.obtainMessage(TtsSynthesizer.MSG_PLAY_PROGRESS, bundle);
                break;
            case 10003:
                message = handler.obtainMessage(TtsSynthesizer.MSG_PLAY_COMPLETED);
                break;
            case 10005:
                message = handler.obtainMessage(TtsSynthesizer.MSG_SPEAK_PAUSED);
                break;
            case 10006:
                message = handler.obtainMessage(TtsSynthesizer.MSG_SPEAK_RESUMED);
                break;
            case 10007:
                // updateStatus is true only on an actual change, so the buffer check and
                // MSG_PRE_SYNTHESIZE run once even if the event repeats. An empty buffer releases
                // the task and stops the service; with no buffer, MSG_PRE_SYNTHESIZE is sent.
                if (updateStatus(SynthesisTask.STATUS_COMPLETED)) {
                    if (buffer != null && buffer.getSize() <= 0) {
                        release(true, "tts failed");
                    } else {
                        handler.obtainMessage(TtsSynthesizer.MSG_PRE_SYNTHESIZE).sendToTarget();
                    }
                }
                // With playback, the final MSG_END comes from the player's onStopped once the buffered
                // audio has played. Without playback, the task finishes here.
                if (playSound) {
                    return;
                }
                release(false, "complete1");
                message = handler.obtainMessage(TtsSynthesizer.MSG_END);
                break;
            case 10008:
                message = handler.obtainMessage(TtsSynthesizer.MSG_EVENT, 5003, 0, bundle);
                break;
            case 10010:
                message = handler.obtainMessage(TtsSynthesizer.MSG_EVENT, 5002, 0, bundle);
                break;
            case 10011:
                message = handler.obtainMessage(TtsSynthesizer.MSG_EVENT, TtsSynthesizer.EVENT_NET_REUSE, 0, bundle);
                break;
            case 10012:
                // Marked completed first; release then logs that status before moving the task to
                // released.
                updateStatus(SynthesisTask.STATUS_COMPLETED);
                release(false, "download complete");
                // The download result (6001) is sent before the final MSG_END.
                handler.obtainMessage(TtsSynthesizer.MSG_EVENT, 6001, 0, bundle).sendToTarget();
                message = handler.obtainMessage(TtsSynthesizer.MSG_END);
                break;
            case 10015:
                message = handler.obtainMessage(TtsSynthesizer.MSG_EVENT, 5009, 0, bundle);
                break;
            default:
                return;
        }
        message.sendToTarget();
    }

    /**
     * Turns one engine frame into PCM, writes it to the player buffer and posts MSG_AUDIO_INFO
     * with arg1 1 when progress reports playing, arg2 the percent and the updated audioInfo as
     * payload.
     */
    private void decodeAndDeliver(AudioInfo audioInfo) {
        byte[] framePCM = null;
        if (decoder != null) {
            byte[] frame;
            // With a decoder, only encode types 1 and 5 are decoded; any other type keeps mFrame
            // unchanged. Type 5 is passed to the decoder as mixed voice.
            if (audioInfo.mEncodeType != 1 && audioInfo.mEncodeType != 5) {
                frame = audioInfo.mFrame;
            } else {
                int opusType = params.getInt("key_opus_type");
                boolean isMixVoice = audioInfo.mEncodeType == 5;
                // Decode type follows status: 0 gives 0, 1 gives 1, 2 or 3 give 3 on the first
                // frame and 2 afterwards, and anything else gives 2; mixed voice overrides all of
                // these with 5. A null frame is still decoded, with length 0.
                if (opusType == 4) {
                    int type = audioInfo.mStatus == 0 ? 0 : 2;
                    type = audioInfo.mStatus == 1 ? 1 : type;
                    if (audioInfo.mStatus == 2 || audioInfo.mStatus == 3) {
                        type = firstFrame ? 3 : 2;
                    }
                    firstFrame = false;
                    frame = decoder.decode(audioInfo.mFrame, audioInfo.mFrame == null ? 0
                                    : audioInfo.mFrameLength,
                            isMixVoice ? 5 : type);
                } else if (audioInfo.mFrame != null) {
                    frame = isMixVoice
                            ? decoder.decode(audioInfo.mFrame, audioInfo.mFrameLength, 5)
                            : decoder.decode(audioInfo.mFrame, audioInfo.mFrameLength);
                } else {
                    frame = null;
                }
            }
            // A failed or empty decode only logs; framePCM stays null here.
            if (frame == null || frame.length <= 0) {
                LogUtil.w(TAG, "decode failed !!!");
            } else {
                framePCM = frame;
            }
        } else {
            framePCM = audioInfo.mFrame;
        }
        // fall back to one frame of silence when no audio data is available
        if (framePCM == null) {
            framePCM = new byte[frameSize];
        }
        // audioInfo is changed in place, so the buffer and the handler see the PCM and its length
        // rather than the encoded frame.
        audioInfo.mFrame = framePCM;
        audioInfo.mFrameLength = framePCM.length;

        if (buffer != null && playSound) {
            try {
                // AudioHelper receives this audioInfo before the write; the third write argument
                // is true only for frames with status 2 or 3. A write failure is logged and the
                // message below is still posted.
                AudioHelper.setAudioInfo(audioInfo);
                buffer.write(framePCM, audioInfo.mFrameLength,
                        audioInfo.mStatus == 2
                                || audioInfo.mStatus == 3);
            } catch (Exception e) {
                LogUtil.w(TAG, "write buffer failed !!!", e);
            }
        }
        int percent = 0;
        boolean isPlaying = false;
        if (progress != null) {
            percent = progress.updateProgress(audioInfo);
            isPlaying = progress.isPlaying();
        }
        handler.obtainMessage(TtsSynthesizer.MSG_AUDIO_INFO, isPlaying ? 1 : 0, percent, audioInfo).sendToTarget();
    }

    private boolean isSamePitch(Bundle bundle) {
        int localPitch = params.getInt("key_pitch");
        int pitch = bundle.getInt("key_pitch");
        return localPitch == pitch;
    }

    /**
     * The comparison runs on this task's key_speaker, so params must hold that key; a missing key
     * in the argument compares unequal.
     */
    private boolean isSameSpeaker(final Bundle bundle) {
        String speaker = params.getString("key_speaker");
        String newSpeaker = bundle.getString("key_speaker");
        return speaker.equals(newSpeaker);
    }

    private boolean isSameSpeed(Bundle bundle) {
        int localSpeed = params.getInt("key_speed");
        int newSpeed = bundle.getInt("key_speed");
        return localSpeed == newSpeed;
    }

    /**
     * The argument's key_text is the receiver, so the bundle must carry key_text; it is compared
     * with the text field, not params.
     */
    private boolean isSameText(final Bundle bundle) {
        String nextText = bundle.getString("key_text");
        return nextText.equals(text);
    }

    /**
     * Polls until the deque is empty, passing each entry to dispatchEvent in arrival order and
     * counting audio entries for one log line. A replayed event with code 10007 or 10012 can
     * release the task, which clears the deque and ends the loop early.
     */
    private void flushEventCache() {
        if (eventCache == null || eventCache.isEmpty()) {
            return;
        }
        EventInfo eventInfo;
        int audioCount = 0;
        while (true) {
            eventInfo = eventCache.poll();
            if (eventInfo == null) {
                LogUtil.i(TAG, "send audio cache count | " + audioCount);
                break;
            }
            if (eventInfo.eventType == EventInfo.AUDIO_EVENT_TYPE) {
                audioCount++;
            } else {
                LogUtil.i(TAG, "send event cache | " + eventInfo.toString());
            }
            dispatchEvent(eventInfo.eventType, eventInfo.bundle, eventInfo.audioInfo);
        }
    }

    private boolean isSameVolume(Bundle bundle) {
        int localVolume = params.getInt("key_volume");
        int newVolume = bundle.getInt("key_volume");
        return localVolume == newVolume;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Only the field changes; key_request_id in params keeps the value written by the constructor
     * or setParams.
     */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * Idempotent once released. stopService also stops the shared TTS service.
     */
    public synchronized void release(boolean stopService, String from) {
        if (status == SynthesisTask.STATUS_RELEASED) {
            return;
        }
        if (stopService) {
            TtsServiceManager.getInstance().stop();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (decoder != null) {
            decoder.release();
        }
        if (eventCache != null) {
            eventCache.clear();
        }
        AudioHelper.clear();
        LogUtil.i(TAG, "pre-synthesized [" + preSynthesized + "] release reason [" + from + "] status = " + status + " | " + text);
        // Set last, so the log line above reports the status the task had before release.
        updateStatus(SynthesisTask.STATUS_RELEASED);
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns true only when the status actually changed. The unlocked check is repeated under the
     * lock so two racing callers cannot both succeed; for example, two COMPLETED updates return
     * true, then false.
     */
    public boolean updateStatus(int newStatus) {
        if (status != SynthesisTask.STATUS_RELEASED && status != newStatus) {
            synchronized (lock) {
                if (status != SynthesisTask.STATUS_RELEASED && status != newStatus) {
                    status = newStatus;
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only when text, speaker, pitch, speed and volume all match; Bundle.getInt gives 0 for a
     * missing key, so a key absent on both sides counts as equal.
     */
    public boolean isSameParams(Bundle bundle) {
        return isSameText(bundle) && isSameSpeaker(bundle) && isSamePitch(bundle)
                && isSameSpeed(bundle) && isSameVolume(bundle);
    }

    public String getText() {
        return text;
    }

    /**
     * With a player, asks it; without one, because playback is off or the player was released,
     * reports whether synthesis is running.
     */
    public boolean isPlaying() {
        return player != null ? player.isPlaying() : status == STATUS_SYNTHESIZING;
    }

    public synchronized void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public synchronized void resume() {
        if (player != null) {
            player.resume();
        }
    }

    /**
     * Puts the task's text into key_text before handing params to the service, so a
     * pre-synthesized task sends its own text. A result of 0 means started and moves the task to
     * synthesizing; any other result marks it failed.
     */
    public synchronized int startEngine() {
        params.putString("key_text", text);
        int result = TtsServiceManager.getInstance().start(params, this);
        if (result != 0) {
            updateStatus(STATUS_FAILED);
        } else {
            updateStatus(STATUS_SYNTHESIZING);
        }
        return result;
    }

    /**
     * Swaps the whole bundle; frameSize, text, playSound, progress and the player, buffer and
     * decoder keep what the constructor's bundle gave them.
     */
    public void setParams(Bundle bundle) {
        this.params = bundle;
        bundle.putString("key_request_id", String.valueOf(requestId));
    }

    /**
     * Clears preSynthesized first so later callbacks are delivered live. A decoder init error
     * returns before anything plays; then the player starts on the buffer, and the status picks
     * the next step: idle or failed starts the engine, completed replays the cache, synthesizing
     * flushes what arrived so far.
     */
    public synchronized int start(Bundle bundle) {
        preSynthesized = false;

        if (decoder != null) {
            int ret = decoder.init(params);
            if (ret != 0) {
                return ret;
            }
        }
        AudioHelper.clear();

        if (player != null) {
            // Speed comes from the argument bundle, not params, and setSpeed runs only when it
            // differs from 1.0.
            float speed = bundle.getFloat("key_play_speed", DEFAULT_PLAY_SPEED);
            if (Float.compare(speed, DEFAULT_PLAY_SPEED) != 0) {
                player.setSpeed(speed);
            }
            player.play(buffer, playerListener);
        }

        int start = 0;
        // A released task matches no branch, so start returns 0 without starting the engine.
        if (status == STATUS_IDLE || status == STATUS_FAILED) {
            start = startEngine();
        } else if (status == STATUS_COMPLETED) {
            handler.obtainMessage(TtsSynthesizer.MSG_PRE_SYNTHESIZE).sendToTarget();
            // 合成结束后再开始播放时，如果之前缓存有事件，需要优先发送。
            flushEventCache();
            if (!playSound) {
                release(false, "complete");
                handler.obtainMessage(TtsSynthesizer.MSG_END).sendToTarget();
            }
        } else if (status == STATUS_SYNTHESIZING) {
            flushEventCache();
        }

        // start is non-zero only when startEngine failed, which already set STATUS_FAILED, so this
        // call returns false.
        if (start != 0) {
            updateStatus(STATUS_FAILED);
        }
        LogUtil.d(TAG, "status " + status + " start " + start + " | " + text);
        return start;
    }

    public synchronized void stop() {
        // The synthesizer starts the next task only after MSG_END, so even a released task ends.
        handler.obtainMessage(TtsSynthesizer.MSG_END).sendToTarget();
        if (status == STATUS_RELEASED) {
            return;
        }

        // Unlike release, stops the shared service only when synthesis has not completed and the
        // task is not pre-synthesized, and it does not release the decoder.
        if (status != STATUS_COMPLETED && !preSynthesized) {
            TtsServiceManager.getInstance().stop();
        }

        if (player != null) {
            player.release();
            player = null;
        }

        if (eventCache != null) {
            eventCache.clear();
        }

        AudioHelper.clear();

        LogUtil.i(TAG, "pre-synthesized [" + preSynthesized + "] stop reason [new start]" + " status = " + status + " | " + text);
        updateStatus(STATUS_RELEASED);
    }

    @Override
    public void onAudioInfo(AudioInfo audioInfo) {
        synchronized (this) {
            // The pre-synthesized flag is stamped on each frame when it arrives, so queued frames
            // keep the value 1 after start clears the field.
            audioInfo.mIsPreSynthesized = preSynthesized ? 1 : 0;
            if (preSynthesized) {
                EventInfo eventInfo = new EventInfo(EventInfo.AUDIO_EVENT_TYPE, null, audioInfo);
                // Queued frames are decoded only when replayed, so decoder state such as
                // firstFrame follows arrival order.
                eventCache.add(eventInfo);
            } else {
                // Cached entries go out before the new frame, keeping order across the switch from
                // pre-synthesized to live.
                flushEventCache();
                decodeAndDeliver(audioInfo);
            }
        }
    }

    @Override
    public void onError(int errCode, String info) {
        synchronized (this) {
            // Failure is recorded in both modes, but a pre-synthesized task reports nothing; a
            // later start sees STATUS_FAILED and calls startEngine again.
            updateStatus(SynthesisTask.STATUS_FAILED);
            if (!preSynthesized) {
                handler.obtainMessage(TtsSynthesizer.MSG_ERROR, errCode, 0, info)
                        .sendToTarget();
            }
        }
    }

    @Override
    public void onEvent(int eventType, Bundle bundle) {
        synchronized (this) {
            // An "ipc" engine turns playback off for the rest of the task. The player is released,
            // and the playSound checks then drop its later callbacks. The event may come without
            // a bundle, and is still passed on.
            if (eventType == 10015 && bundle != null
                    && "ipc".equals(bundle.getString("key_engine_from"))) {
                playSound = false;
                if (player != null) {
                    player.release();
                    player = null;
                }
            }
            if (bundle != null) {
                // Written at arrival, so a replayed event still carries true even though start has
                // cleared the field.
                bundle.putBoolean("key_pre_synthesized", preSynthesized);
            }
            if (preSynthesized) {
                eventCache.add(new EventInfo(eventType, bundle, null));
            } else {
                flushEventCache();
                dispatchEvent(eventType, bundle, null);
            }
        }
    }

    /**
     * One queued callback: audio frames use AUDIO_EVENT_TYPE with a null bundle, while engine
     * events carry their bundle and a null AudioInfo.
     */
    private static class EventInfo {
        public static final int AUDIO_EVENT_TYPE = 999;
        public int eventType;
        public Bundle bundle;
        public AudioInfo audioInfo;

        public EventInfo(int eventType, Bundle bundle, AudioInfo audioInfo) {
            this.eventType = eventType;
            this.bundle = bundle;
            this.audioInfo = audioInfo;
        }

        @Override
        public String toString() {
            // The AudioInfo is left out, so audio entries print only their type and a null bundle.
            return "EventInfo{" +
                    "mEventType=" + eventType +
                    ", mBundle=" + bundle + "}";
        }
    }
}
