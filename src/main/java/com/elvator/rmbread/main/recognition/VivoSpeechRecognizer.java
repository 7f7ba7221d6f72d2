/*
 * Wraps a speech-recognition SDK as a singleton, with the engine created when the instance is
 * built. initSdk starts the SDK; only when that succeeds does initEngine configure the engine and
 * set initialized. startRecognition needs that success. It does nothing while RecognitionSession
 * reports busy, cancels any recording in progress, then starts a short recognition and forwards
 * the engine's callbacks to a SpeechListener. Each partial text goes to onPartial, and the latest
 * one is delivered as the final result when the engine ends.
 */
package com.elvator.rmbread.main.recognition;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.main.callback.SpeechListener;
import com.vivo.speechsdk.api.InitListener;
import com.vivo.speechsdk.api.SpeechError;
import com.vivo.speechsdk.api.SpeechSdk;
import com.vivo.speechsdk.asr.api.ASREngine;
import com.vivo.speechsdk.asr.api.IRecognizerListener;

import java.util.Objects;

public class VivoSpeechRecognizer {
    /**
     * Written only by initEngine's callbacks. It stays false if SDK or engine setup fails, and
     * startRecognition then reports an error.
     */
    private boolean initialized = false;
    private ASREngine engine;


    public static VivoSpeechRecognizer getInstance() {
        return VivoSpeechRecognizer.SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final VivoSpeechRecognizer INSTANCE = new VivoSpeechRecognizer();
    }

    private VivoSpeechRecognizer() {

        engine =  ASREngine.createEngine();
    }



    /**
     * requireNonNull throws a NullPointerException when getExternalFilesDir returns null, for
     * example when external storage is unavailable.
     */
    public void initSdk(Context context) {
        SpeechSdk.init(
                context,   //应用上下文
                new SpeechSdk.SdkParams.Builder()
                        .withVaid("YOUR_VAID")
                        .withModel("x30pro")
                        .withSysVer("10.2.136")
                        .withAppVer("1.0.0.1")
                        .withProduct("PD1938")
                        .withAnVer("10")
                        .withNetEnable(true)
                        .withDebugEnable(false)
                        .withLogValue(2)
                        .withPkg("com.vivo.speechsdk.tools")
                        .add("key_save_audio_max_count", 100) //缓存语音数据条目数
                        .add("key_work_dir", Objects.requireNonNull(context.getExternalFilesDir("")).getAbsolutePath() + "/vivo/") //工作路径
                        .build(),
                new InitListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("VivoSdkUtils", "onSuccess: VivoSdk init success");
                        initEngine();
                    }
                    @Override
                    public void onError(SpeechError error) {
                        // Only logged: initEngine never runs, so initialized stays false.
                        Log.d("VivoSdkUtils", "onSuccess: VivoSdk init fail:" + error.getDescription());
                    }
                });
    }


    private void initEngine() {

        Bundle parameter = new Bundle();
        parameter.putString("key_appid", "YOUR_APP_ID");
        parameter.putString("key_appkey", "YOUR_APP_KEY");
        parameter.putInt("key_engine_mode", 1);
        parameter.putString("key_engine_type", "shortasrinput");
        parameter.putBoolean("key_preload_enable", false);//是否需要支持预加载
        parameter.putBoolean("key_connection_resue_enable", false);//是否复用连接
        // Engine setup reports back asynchronously, so startRecognition can fail with "not ready"
        // until onSuccess arrives.
        engine.init(parameter, new InitListener() {
            @Override
            public void onSuccess() {
                initialized = true;
                Log.d("VivoSdkUtils", "onSuccess: VivoSdk engine init success");
            }

            @Override
            public void onError(SpeechError error) {
                initialized = false;
                Log.d("VivoSdkUtils", "onError: VivoSdk engine init fail:" + error.getDescription());
            }
        });
    }

    public void startRecognition(SpeechListener listener) {
        if(!initialized) {
            listener.onError("识别引擎未准备好");
            return;
        }
        // Returns without calling the listener, so the caller gets no callback at all while
        // session speech is in progress.
        if(RecognitionSession.getInstance().isBusy()){
            return;
        }
        // Cancels any recording in progress so the new request replaces the old one.
        if(engine.isListening()) { // 正在录音，先取消
            engine.cancel();
        }
        Bundle parameter = new Bundle();
        parameter.putBoolean("key_inner_record",true);//是否内录
        parameter.putInt("key_request_mode", 1);
        parameter.putString("key_business_info", "vivo");
        parameter.putString("key_vad_mode", "normal");
        parameter.putInt("key_silence_count", 4);
        parameter.putInt("key_audio_source", 1);
        parameter.putInt("key_punctuation", 2);
        parameter.putInt("key_vad_front_time", 30000);
        parameter.putInt("key_vad_end_time", 2000);
        parameter.putBoolean("key_vad_enable", true);
        parameter.putInt("key_asr_time_out", 5000);
        parameter.putBoolean("key_encode_enable", true);

        int ret = engine.start(parameter, new IRecognizerListener() {

            // Created fresh for each start. If no result arrives, onEnd delivers an empty string.
            String lastResult = "";

            @Override
            public void onRecordStart() {
                listener.onRecordStart();
            }

            @Override
            public void onRecordEnd() {

            }

            @Override
            public void onSpeechStart() {
                listener.onSpeechStart();
            }

            @Override
            public void onVolumeChanged(int volume, byte[] bytes) {
                listener.onVolumeChanged(volume);
            }

            @Override
            public void onSpeechEnd() {
                listener.onSpeechEnd();
            }

            @Override
            public void onEvent(int event, Bundle bundle) {
            }

            @Override
            public void onResult(int type, String json) {
                // Each result replaces the previous one and only its "text" field is read.
                // getString gives null when that field is absent.
                lastResult = JSON.parseObject(json).getString("text");
                listener.onPartial(lastResult);
            }

            @Override
            public void onError(SpeechError speechError) {
                listener.onError(speechError.getDescription());
            }

            @Override
            public void onEnd() {
                listener.onResult(lastResult);
            }
        });
        // A non-zero return from start is reported to the listener as an error.
        if(ret != 0) {
            listener.onError("语音理解失败！");
        }
    }

    public void cancelListening() {
        // Cancels only while the engine is actually listening; otherwise the call does nothing.
        if(engine != null && engine.isListening()) {
            engine.cancel();
        }

    }


}
