/*
 * Runs text-to-speech requests on an ITTSService chosen by engine mode and turns the callbacks,
 * which arrive as Handler messages on the given looper, into user callbacks through
 * SynthesizeCallbackProxy and into session events. init must run first: it keeps the global
 * params, sets up the optional session collector, and picks and initialises the service. speak
 * merges a request with the global params, validates it, keeps it as waitTask and calls doStart,
 * which either starts it at once or stops the current task and reposts MSG_START until the state
 * is idle again. Starting a request can also prepare nextTask for key_next_text, which a later
 * matching request plays directly. speak, stop, destroy and the MSG_START, MSG_END and MSG_ERROR
 * handlers take the instance lock around the shared task fields and state.
 */
package com.vivo.speechsdk.synthesis;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vivo.speechsdk.api.IEngine;
import com.vivo.speechsdk.api.SpeechError;
import com.vivo.speechsdk.context.SpeechContext;
import com.vivo.speechsdk.common.module.ModuleManager;
import com.vivo.speechsdk.common.thread.ThreadManager;
import com.vivo.speechsdk.common.utils.BundleUtils;
import com.vivo.speechsdk.common.utils.LogUtil;
import com.vivo.speechsdk.common.utils.SessionUtils;
import com.vivo.speechsdk.common.utils.StringUtils;
import com.vivo.speechsdk.module.api.session.EngineInfo;
import com.vivo.speechsdk.module.api.session.ISessionCollect;
import com.vivo.speechsdk.module.api.session.ISessionCollectFactory;
import com.vivo.speechsdk.module.api.session.SessionInfo;
import com.vivo.speechsdk.module.api.session.SessionListener;
import com.vivo.speechsdk.module.api.tts.AudioInfo;
import com.vivo.speechsdk.module.api.tts.ITTSService;
import com.vivo.speechsdk.module.api.ym.YmFactory;
import com.vivo.speechsdk.synthesis.callback.SynthesizeCallbackProxy;
import com.vivo.speechsdk.tts.api.ISynthesize;
import com.vivo.speechsdk.tts.api.ISynthesizeProListener;

public class TtsSynthesizer implements ISynthesize , SessionListener {
    private static final String TAG = "Synthesizer";

    /**
     * RUNNING is set by startInternal, IDLE by MSG_END and ERROR by MSG_ERROR while speaking;
     * doStart starts a request only in IDLE.
     */
    private static final int STATE_RUNNING = 1;
    private static final int STATE_IDLE = 2;
    private static final int STATE_ERROR = 3;

    private volatile int state = STATE_IDLE;
    private volatile ITTSService ttsService;
    private final IEngine engine;

    private SynthesizeCallbackProxy callbackProxy;

    /**
     * Task whose request id is attached to every callback the handler reports.
     */
    private SynthesisTask currentTask;
    /**
     * Pre-synthesized task for key_next_text, built with its own generated request id and started
     * by MSG_PRE_SYNTHESIZE.
     */
    private SynthesisTask nextTask;
    /**
     * Request accepted by speak but not yet started; doStart clears it once the start has been
     * tried, and stop clears it to drop it.
     */
    private SynthesisTask waitTask;
    private Handler handler;
    private final Looper looper;
    /**
     * Handed to callbackProxy when the request starts, then cleared.
     */
    private ISynthesizeProListener listener;
    private ISessionCollect sessionCollect;
    /**
     * Copy of the init params, merged into every speak request.
     */
    private Bundle globalParams;

    /**
     * Read from key_opus_type at each start and sent with every audio frame's session event.
     */
    private int opusType = 1;
    /**
     * From key_engine_mode, default 1; it selects the service, is used to validate speak params,
     * gives every task its audio type and is matched by connectService.
     */
    private int engineMode;

    // 应用层消息
    private static final int MSG_START = 100;
    /**
     * Codes handled by messageCallback; its handler is given to every task built by createTask.
     */
    public static final int MSG_AUDIO_INFO = 300;
    public static final int MSG_SPEAK_BEGIN = 301;
    public static final int MSG_ERROR = 302;
    public static final int MSG_END = 303;
    public static final int MSG_PRE_SYNTHESIZE = 304;
    public static final int MSG_NEXT_TASK = 305;
    public static final int MSG_PLAY_PROGRESS = 306;
    public static final int MSG_SPEAK_PAUSED = 307;
    public static final int MSG_SPEAK_RESUMED = 308;
    public static final int MSG_PLAY_COMPLETED = 309;
    public static final int MSG_EVENT = 310;
    /**
     * Arrives as arg1 of MSG_EVENT, not as a message code of its own.
     */
    public static final int EVENT_NET_REUSE = 311;


    /**
     * Every branch returns false, so Handler.handleMessage runs as well; the plain Handler built
     * in the constructor does nothing there.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START: {
                    // Under the same lock as speak and stop, which also change the tasks.
                    synchronized (TtsSynthesizer.this) {
                        doStart((Bundle) msg.obj, msg.arg1);
                    }
                    break;
                }

                // Going to IDLE here is what lets doStart run a waiting request; the state check
                // means a repeated MSG_END reports the end only once.
                case MSG_END: {
                    synchronized (TtsSynthesizer.this) {
                        if (state != STATE_IDLE) {
                            state = STATE_IDLE;
                            LogUtil.d(TAG, "session end " + currentTask.getRequestId());
                            notifySessionEvent(10);

                            if (sessionCollect == null) {
                                callbackProxy.onEnd(currentTask.getRequestId());
                                LogUtil.i(TAG, "onEnd 1");
                            }
                        }

                    }
                    break;
                }

                case MSG_ERROR: {
                    // The error code reaches the session collector before the tasks are torn down,
                    // and the user's onError is sent whether or not a task was playing.
                    postSessionEvent(16, msg.arg1, 0, null);
                    synchronized (TtsSynthesizer.this) {
                        if (isSpeaking()) {
                            state = STATE_ERROR;
                            LogUtil.i(TAG, "stop reason | error");
                            abortAll("error");
                        }

                    }
                    SpeechError error = new SpeechError(msg.arg1, (String) msg.obj);
                    callbackProxy.onError(error, currentTask.getRequestId());
                    LogUtil.e(TAG, "onError =" + error);
                    break;
                }

                case MSG_EVENT: {
                    // Network reuse goes only to the session collector; 5003 (sid, session event
                    // 7) and 5002 (error code, session event 20) are recorded and then also passed
                    // to the user.
                    if (msg.arg1 == EVENT_NET_REUSE) {
                        int netReuse = ((Bundle) msg.obj).getInt("key_net_reuse");
                        postSessionEvent(17, netReuse, 0, null);
                    } else {
                        if (msg.arg1 == 5003) {
                            String sid = ((Bundle) msg.obj).getString("key_tts_sid");
                            postSessionEvent(7, 0, 0, sid);
                        } else if (msg.arg1 == 5002) {
                            int errorCode = ((Bundle) msg.obj).getInt("key_error_code");
                            postSessionEvent(20, errorCode, 0, null);
                        }

                        callbackProxy.onEvent(msg.arg1, (Bundle) msg.obj, currentTask.getRequestId());
                    }

                    LogUtil.i(TAG, "onEvent " + msg.arg1 + " " + msg.obj);
                    break;
                }

                case MSG_AUDIO_INFO: {
                    if (msg.obj == null) {
                        return false;
                    }
                    AudioInfo audioInfo = (AudioInfo) msg.obj;
                    byte[] audio = null;
                    // The first mFrameLength bytes are copied into a new array, so the callback
                    // keeps its data after audioInfo.recycle below; mFrameLength must not exceed
                    // the frame's length or arraycopy throws.
                    if (audioInfo.mFrame != null) {
                        audio = new byte[audioInfo.mFrameLength];
                        System.arraycopy(audioInfo.mFrame, 0, audio, 0, audio.length);
                    }

                    callbackProxy.onBufferProgress(audioInfo.mProgress, audioInfo.mBeginPos, audioInfo.mEndPos, audio, currentTask.getRequestId());

                    // Total size is reported as event 6003; arg2 gives bytes per word and arg1
                    // picks the type, so arg1 0 with 32000 total bytes gives key_total_byte 32000
                    // typed "calculate", any other arg1 "absolute".
                    if (audioInfo.mTotalFrameLength != 0) {
                        Bundle progress = new Bundle();
                        progress.putInt("key_total_byte", audioInfo.mTotalFrameLength);
                        progress.putInt("key_one_word_byte", msg.arg2);
                        progress.putString("key_total_byte_type", msg.arg1 == 0 ? "calculate" : "absolute");
                        callbackProxy.onEvent(6003, progress, currentTask.getRequestId());
                    }

                    // The session event gets the AudioInfo before it is recycled, so this order
                    // must stay.
                    postSessionEvent(3, opusType, 0, audioInfo);
                    audioInfo.recycle();
                    return false;
                }

                case MSG_PLAY_PROGRESS: {
                    Bundle bundle = (Bundle) msg.obj;
                    int posBeg = bundle.getInt("key_bpos");
                    int posEnd = bundle.getInt("key_epos");
                    int percent = bundle.getInt("key_percent");
                    bundle.getInt("key_frame_count", 0);
                    // Progress goes out twice: as onPlayProgress with percent and positions, and
                    // as the raw bundle under event 6002.
                    callbackProxy.onPlayProgress(percent, posBeg, posEnd, currentTask.getRequestId());
                    callbackProxy.onEvent(6002, bundle, currentTask.getRequestId());
                    break;
                }

                case MSG_SPEAK_BEGIN: {
                    notifySessionEvent(2);
                    callbackProxy.onSpeakBegin(currentTask.getRequestId());
                    LogUtil.d(TAG, "onSpeakBegin");
                    break;
                }

                case MSG_PLAY_COMPLETED: {
                    notifySessionEvent(4);
                    callbackProxy.onPlayCompleted(currentTask.getRequestId());
                    LogUtil.d(TAG, "onPlayCompleted");
                    break;
                }

                case MSG_SPEAK_PAUSED:
                    callbackProxy.onSpeakPaused(currentTask.getRequestId());
                    LogUtil.d(TAG, "onSpeakPaused");
                    break;
                case MSG_SPEAK_RESUMED:
                    callbackProxy.onSpeakResumed(currentTask.getRequestId());
                    LogUtil.d(TAG, "onSpeakResumed");
                    break;

                case MSG_PRE_SYNTHESIZE: {
                    // Starts the pre-synthesized task only while its status is still IDLE, so a
                    // repeated message cannot start its engine twice.
                    if (nextTask != null && nextTask.getStatus() == SynthesisTask.STATUS_IDLE) {
                        nextTask.startEngine();
                        LogUtil.i(TAG, "pre-synthesized start | " + nextTask.getText());
                    }
                    break;
                }
            }

            return false;
        }
    };

    /**
     * The looper must be set, since the constructor builds the message handler on it.
     */
    public static class Builder {
        private Looper looper;
        private IEngine engine;

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder setEngine(IEngine engine) {
            this.engine = engine;
            return this;
        }

        public TtsSynthesizer build() {
            return new TtsSynthesizer(this);
        }
    }

    /**
     * Fills the two speaker resource keys from the SDK params when the request lacks them, taking
     * the speaker-specific key first and the general one otherwise, then merges the rest; params
     * is changed in place and returned. For example, with no key_tts_speaker_res_path anywhere but
     * key_tts_res_path in the globals, that value is stored under key_tts_speaker_res_path.
     */
    private Bundle mergeParams(Bundle params, Bundle sdkParams) {
        if (!params.containsKey("key_speaker_res_path_type")) {
            params.putString("key_speaker_res_path_type",
                    sdkParams.containsKey("key_speaker_res_path_type") ?
                            sdkParams.getString("key_speaker_res_path_type")
                            : sdkParams.getString("key_res_path_type"));
        }

        if (!params.containsKey("key_tts_speaker_res_path")) {
            params.putString("key_tts_speaker_res_path",
                    sdkParams.containsKey("key_tts_speaker_res_path") ?
                            sdkParams.getString("key_tts_speaker_res_path")
                            : sdkParams.getString("key_tts_res_path"));
        }

        BundleUtils.merge(params, sdkParams);
        return params;
    }

    public TtsSynthesizer(Builder builder) {
        handler = new Handler(builder.looper, messageCallback);
        looper = builder.looper;
        engine = builder.engine;
        // User callbacks are posted through the speech context's callback handler, separate from
        // this looper.
        callbackProxy = new SynthesizeCallbackProxy(ModuleManager.getInstance().getSpeechContext().getCallbackHandler());
    }

    /**
     * Each task captures the current ttsService, handler and engineMode, so init must have run
     * before the first speak.
     */
    private SynthesisTask createTask(Bundle params, boolean preSynthesized, int requestId) {
        return new SynthesisTask.Builder()
                .setHandler(handler)
                .setService(ttsService)
                .setParams(params)
                .setRequestId(requestId)
                .setPreSynthesized(preSynthesized)
                .setAudioType(engineMode)
                .build();
    }


    /**
     * initStartTime is taken when init builds this, before validation and service lookup.
     */
    private EngineInfo buildEngineInfo(String bizName, String engine_id) {
        SpeechContext speechContext = ModuleManager.getInstance().getSpeechContext();
        EngineInfo engineInfo = new EngineInfo();
        engineInfo.bizName = bizName;
        engineInfo.ent = engineMode;
        engineInfo.engine_id = engine_id;
        engineInfo.mdName = "tts";
        engineInfo.mdVersion = speechContext.getString("key_sdk_version", "");
        engineInfo.initStartTime = System.currentTimeMillis();
        engineInfo.mPkg = ModuleManager.getInstance().getSpeechContext().getString("key_package", "");
        return engineInfo;
    }

    private SessionInfo buildSessionInfo(int requestId, String speaker) {
        SessionInfo info = new SessionInfo();
        info.mRequestId = String.valueOf(requestId);
        info.mSpeaker = speaker;
        return info;
    }

    private void postSessionEvent(int event, int arg1, int arg2, Object data) {
        if (sessionCollect != null) {
            sessionCollect.event(event, arg1, arg2, data);
        }
    }

    /**
     * Returns the validation error, 11000 when no service is found, 30002 when the service's init
     * fails, else 0. The session collector and engine info event 12 come before validation, so a
     * rejected init is still recorded; an empty business name falls back to the app id.
     */
    public int init(Bundle params) {
        int error = 0;

        String bizName = params.getString("key_business_name", "");
        String appId = params.getString("key_appid");
        String engineType = params.getString("key_engine_type");
        engineMode = params.getInt("key_engine_mode", 1);
        globalParams = new Bundle();
        BundleUtils.merge(globalParams, params);

        ISessionCollectFactory sessionCollectFactory = (ISessionCollectFactory) ModuleManager.getInstance().getFactory("Session");
        if (sessionCollectFactory != null) {
            sessionCollect = sessionCollectFactory.getTtsSessionCollect();
            sessionCollect.init(params, looper);
        }

        postSessionEvent(12, 0, 0, buildEngineInfo(TextUtils.isEmpty(bizName) ? appId : bizName, engineType));

        error = ParamValidator.checkInitParams(params, ModuleManager.getInstance().getSpeechContext().getContext());
        if (error != 0) {
            return error;
        }

        // Modes 1, 2, 5, 6 and 8 are looked up by module name and mode 4 through the Ym factory;
        // any other mode leaves ttsService as it was, which on a first init gives 11000.
        if (engineMode == 1) {
            ttsService = (ITTSService) ModuleManager.getInstance().getService("TTSOnline", params, looper);
        } else if (engineMode == 2) {
            ttsService = (ITTSService) ModuleManager.getInstance().getService("TTSOffline", params, looper);
        } else if (engineMode == 5) {
            ttsService = (ITTSService) ModuleManager.getInstance().getService("TTSMixer", params, looper);
        } else if (engineMode == 6) {
            ttsService = (ITTSService) ModuleManager.getInstance().getService("TTSIpc", params, looper);
        } else if (engineMode == 4) {
            YmFactory ymFactory = (YmFactory) ModuleManager.getInstance().getFactory("Ym");
            if (ymFactory != null) {
                ttsService = ymFactory.createTTSService(params);
            }
        } else if (engineMode == 8) {
            ttsService = (ITTSService) ModuleManager.getInstance().getService("TTSFile", params, looper);
        }

        if (ttsService == null) {
            LogUtil.w(TAG, "tts module not found ");
            return 11000;
        }

        // Even when the service's init fails it is registered with TtsServiceManager, and event 13
        // carries the service's own code while the caller gets 30002.
        int moduleError = ttsService.init(params);
        if (moduleError != 0) {
            error = 30002;
        }

        TtsServiceManager.getInstance().setService(0, ttsService);
        postSessionEvent(13, moduleError, 0, null);
        return error;
    }

    public void connectService(int engineType) {
        // Connects only the service of the engine type asked for.
        if (engineType == engineMode) {
            if (ttsService != null) {
                ttsService.connect();
            }
        }
    }

    @Override
    public boolean isSpeaking() {
        // True only while the current task reports playing; MSG_ERROR tears down tasks only in
        // that case.
        return currentTask != null && currentTask.isPlaying();
    }

    @Override
    public synchronized void destroy() {
        LogUtil.i(TAG, "start destroy ");
        // Pending messages are dropped first so no queued callback runs against released tasks.
        handler.removeCallbacksAndMessages(null);
        notifySessionEvent(11);
        abortAll("user destroy");
        // There is no service when init failed or never ran.
        if (ttsService != null) {
            ttsService.destroy();
        }
        if (sessionCollect != null) {
            sessionCollect.release();
        }
    }


    @Override
    public Bundle getSupportSpeakers() {
        // Returns null when there is no service or the speaker list is empty; otherwise the list
        // sits under key_support_speakers.
        String speakers = null;
        if (ttsService != null) {
            speakers = ttsService.getSupportSpeakers();
            if (TextUtils.isEmpty(speakers)) {
                return null;
            }

            Bundle bundle = new Bundle();
            bundle.putString("key_support_speakers", speakers);
            return bundle;
        }
        return null;
    }

    @Override
    public void onSessionFinished(Bundle error) {
        callbackProxy.onEnd(currentTask.getRequestId());
        LogUtil.i(TAG, error != null ? ("onEnd | " + error.toString() + " " + currentTask.getRequestId()) : "onEnd | " + currentTask.getRequestId());
    }

    @Override
    public void uploadText(String text) {
        // Runs on a ThreadManager thread; ttsService is read when the job runs, and each upload
        // gets a fresh request id.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (ttsService != null) {
                    long requestId = SessionUtils.generateReqId();
                    ttsService.uploadText(text, requestId);
                }
            }
        });
    }

    @Override
    public void pause() {
        LogUtil.i(TAG, "user pause");
        // Only the current task is paused; a pre-synthesized or waiting task is left alone.
        if (currentTask != null) {
            currentTask.pause();
        }
    }

    @Override
    public void resume() {
        LogUtil.i(TAG, "user resume");
        if (currentTask != null) {
            currentTask.resume();
        }
    }

    @Override
    public synchronized int speak(Bundle params, ISynthesizeProListener listener) {
        // Request ids travel as strings, as the tasks write them.
        int requestId = Integer.parseInt(params.getString("key_request_id", "0"));
        params.remove("key_request_id");
        // Merging and the task work on the copy, so the caller's bundle gets no global params.
        Bundle copy = new Bundle(params);
        mergeParams(copy, globalParams);

        Context context = ModuleManager.getInstance().getSpeechContext().getContext();
        int code = ParamValidator.checkSpeakParams(copy, engineMode, context);
        if (code != 0) {
            return code;
        }

        // A request still waiting from an earlier speak is stopped and replaced, so only the
        // latest waits.
        if (waitTask != null) {
            waitTask.stop();
        }

        waitTask = createTask(copy, false, requestId);
        this.listener = listener;
        // Returns 0 after validation even if the start fails; doStart reports that failure through
        // onError and onEnd.
        doStart(copy, requestId);
        return 0;
    }

    @Override
    public synchronized void stop() {
        LogUtil.i(TAG, "user stop");
        // Clearing waitTask means a MSG_START already posted finds nothing to start and only logs.
        waitTask = null;
        listener = null;
        notifySessionEvent(11);
        abortAll("user stop");
    }

    /**
     * Reached from speak and from MSG_START on the looper, both under the lock.
     */
    private void doStart(Bundle params, int requestId) {
        LogUtil.i(TAG, "doStart "+ state + " mWaitTask = " + (waitTask == null ? "null" : "not null") + " requestId = " + requestId);
        if (waitTask != null && state == STATE_IDLE) {
            callbackProxy.setListener(listener);
            // Drops messages left by the earlier task, including any reposted MSG_START, so none
            // are reported under the new request.
            handler.removeCallbacksAndMessages(null);
            int error = startInternal(params, requestId);
            if (error != 0) {
                LogUtil.w(TAG, "startInternal error " + error + " requestId " + requestId);
                callbackProxy.onError(new SpeechError(error), requestId);
                callbackProxy.onEnd(requestId);
            }
        } else if (waitTask != null && state != STATE_IDLE) {
            // 仍在合成中：停止当前task，并通过handler重新投递
            if (currentTask != null) {
                currentTask.stop();
            }
            // waitTask and listener are kept on this path so the reposted MSG_START can start them
            // once MSG_END has set IDLE.
            handler.obtainMessage(MSG_START, requestId, 0, params).sendToTarget();
            return;
        } else {
            if (waitTask == null) {
                LogUtil.w(TAG, "start task failed and task is null ");
                return;
            } else {
                LogUtil.w(TAG, "start task failed | " + waitTask.getStatus());
            }
        }

        // Reached after a start has been tried, so the same request is not started again.
        waitTask = null;
        listener = null;
    }

    private int startInternal(Bundle params, int requestId) {
        // 30001 when the engine was destroyed; doStart then reports it as an error and an end.
        if (engine.isDestroy()) {
            return 30001;
        }

        // Without a session collector, MSG_END reports the end itself.
        if (sessionCollect != null) {
            sessionCollect.setSessionListener(this);
        }

        final String text = params.getString("key_text");
        final String nextText = params.getString("key_next_text");
        final String speaker = params.getString("key_speaker");
        LogUtil.d(TAG, StringUtils.concat("text : ", text, " nextText : ", nextText, " TimeSpeak_Start ", System.currentTimeMillis()));
        int sampleRate = params.getInt("key_sample_rate");
        // Session event 0 opens the session with the sample rate, request id and speaker.
        postSessionEvent(0, sampleRate, 0, buildSessionInfo(requestId, speaker));
        // RUNNING is set before any start, so a speak arriving meanwhile takes the repost path in
        // doStart.
        state = STATE_RUNNING;
        opusType = params.getInt("key_opus_type", 1);
        if (nextTask != null) {
            // The current task is replaced on every path below, so it lets go of its player and
            // decoder here; the service is left to the pre-synthesized task.
            if (currentTask != null) {
                currentTask.release(false, "replaced");
            }
            // Params that nextTask.isSameParams rejects discard the prepared task, and the request
            // starts from waitTask.
            if (!nextTask.isSameParams(params)) {
                LogUtil.i(TAG, "mNextChain Text Not Match | " + nextTask.getText());
                nextTask.release(true, "text not match");
                nextTask = null;
            } else if (nextTask.getStatus() == SynthesisTask.STATUS_COMPLETED || nextTask.getStatus() == SynthesisTask.STATUS_SYNTHESIZING) {
                currentTask = nextTask;
                if (waitTask != null) {
                    waitTask.release(false, "create next task");
                    waitTask = null;
                }
                updateNextTask(params, nextText);
                LogUtil.i(TAG, "match pre-synthesized text direct play | " + currentTask.getText());
                // The pre-synthesized task now answers this request, under the caller's id.
                currentTask.setRequestId(requestId);
                currentTask.setParams(params);
                return currentTask.start(params);
            } else {
                LogUtil.i(TAG, "mNextChain status is Init | " + nextTask.getText());
                nextTask.release(true, "illegal state");
                nextTask = null;
            }
        } else {
            LogUtil.i(TAG, "mNextTask is NULL ");
            if (null != currentTask) {
                LogUtil.i(TAG, "stop last task ");
                currentTask.release(true, "next task is null");
            }
        }

        return startWaitTask(params, nextText);
    }

    /**
     * The new task copies this request's params and gets a generated request id; an empty nextText
     * just clears nextTask.
     */
    private void updateNextTask(Bundle params, String nextText) {
        if (!TextUtils.isEmpty(nextText)) {
            int requestId = SessionUtils.generateReqId();
            nextTask = createTask(new Bundle(params), true, requestId);
        } else if (nextTask != null) {
            nextTask = null;
        }
    }

    /**
     * waitTask becomes the current task and starts before the next one is prepared; the next task
     * is prepared even when that start fails, and the start's code is returned.
     */
    private int startWaitTask(Bundle params, String nextText) {
        int error = 0;
        currentTask = waitTask;
        error = currentTask.start(params);
        // 同时准备预合成的下一个task
        updateNextTask(params, nextText);
        return error;
    }

    /**
     * Releases every task fully; only waitTask is cleared, so currentTask stays set for handlers
     * that read its request id.
     */
    private void abortAll(String message) {
        if (currentTask != null) {
            currentTask.release(true, message);
        }

        if (nextTask != null) {
            nextTask.release(true, message);
        }

        if (waitTask != null) {
            waitTask.release(true, message);
            waitTask = null;
        }
    }

    /**
     * Session event with both arguments 0 and no data.
     */
    private void notifySessionEvent(int event) {
        postSessionEvent(event, 0, 0, null);
    }

}
