/*
 * Keeps at most one running and one queued synthesis request on a single shared ITTSService. start
 * hands a request to the service when none is running, queues it when one is running, and refuses
 * it with 40111 when the queue slot is also taken. Each running request gets a ForwardingListener,
 * which passes every callback on and, on event 10007, frees the running slot and starts the queued
 * request. setService must have run before start or stop, since both call the service directly.
 */
package com.vivo.speechsdk.synthesis;

import android.os.Bundle;

import com.vivo.speechsdk.module.api.tts.AudioInfo;
import com.vivo.speechsdk.module.api.tts.ITTSService;
import com.vivo.speechsdk.module.api.tts.TTSServiceListener;

/**
 * 用于各个tts初始化之后的播放管理
 */
public final class TtsServiceManager {
    private static final String TAG = "TTSServiceManager";
    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls share one
     * instance.
     */
    private static TtsServiceManager instance;
    /**
     * Request currently with the service; null when nothing runs, and reset after a failed start
     * so the next call can run at once.
     */
    private Request activeRequest;
    /**
     * The single queue slot; while it is filled, any further start gets 40111.
     */
    private Request nextRequest;
    private ITTSService service;

    private TtsServiceManager() {
    }

    public static TtsServiceManager getInstance() {
        synchronized (TtsServiceManager.class) {
            if (instance == null) {
                instance = new TtsServiceManager();
            }
            return instance;
        }
    }

    /**
     * Returns the service's code for a request it runs, 0 for a queued one and 40111 otherwise;
     * for example, three calls during playback give the service's code, then 0, then 40111.
     */
    public int start(final Bundle params, final TTSServiceListener listener) {
        if (activeRequest == null) {
            activeRequest = new Request(params, listener);
            // When ForwardingListener starts the queued request, this empties the slot it came
            // from so it cannot be started twice.
            nextRequest = null;
            int result = service.start(params, new ForwardingListener(activeRequest));
            if (result != 0) {
                activeRequest = null;
            }
            return result;
        }

        if (nextRequest == null) {
            nextRequest = new Request(params, listener);
            return 0;
        }

        return 40111;
    }

    /**
     * Only the service is kept; later start and stop calls use it.
     */
    public void setService(int engine,ITTSService tService) {
        this.service = tService;
    }

    /**
     * Both slots are emptied, so no queued request is left to start on a later 10007 event.
     */
    public void stop() {
        service.stop();
        activeRequest = null;
        nextRequest = null;
    }

    private static final class Request {
        private final Bundle params;
        private final TTSServiceListener listener;
        private String text;

        public Request(Bundle params, TTSServiceListener listener) {
            this.params = params;
            this.listener = listener;
            text = params.getString("key_text");
        }

        public Bundle getParams() {
            return params;
        }

        public TTSServiceListener getListener() {
            return listener;
        }
    }

    private final class ForwardingListener implements TTSServiceListener {
        private final TTSServiceListener listener;
        private final Bundle params;

        /**
         * Listener and params are taken once, so the callbacks stay tied to this request even
         * after the slots change.
         */
        public ForwardingListener(Request request) {
            listener = request.getListener();
            params = request.getParams();
        }

        @Override
        public void onError(int code, String message) {
            listener.onError(code, message);
        }

        @Override
        public void onAudioInfo(AudioInfo info) {
            listener.onAudioInfo(info);
        }

        @Override
        public void onEvent(int event, Bundle bundle) {
            listener.onEvent(event, bundle);
            // Event 10007 frees the active slot and starts the queued request. Its params are read
            // before start clears nextRequest, and a start that fails is reported to its listener,
            // which would otherwise wait for it.
            if (event == 10007) {
                activeRequest = null;
                if (nextRequest != null) {
                    TTSServiceListener queued = nextRequest.getListener();
                    int result = TtsServiceManager.this.start(nextRequest.getParams(), queued);
                    if (result != 0) {
                        queued.onError(result, null);
                    }
                }
            }
        }
    }
}
