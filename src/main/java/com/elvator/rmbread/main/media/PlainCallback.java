/*
 * Adapts ResultCallback to the RxJava emitter of streamRecognize. Each speech-text chunk becomes
 * onNext, the final result becomes onComplete with its value dropped, and an error message becomes
 * onError wrapped in an Exception. Progress and partial results are ignored.
 */
package com.elvator.rmbread.main.media;

import io.reactivex.ObservableEmitter;

import com.elvator.rmbread.main.callback.ResultCallback;

class PlainCallback implements ResultCallback {

    final ObservableEmitter emitter;

    PlainCallback(ObservableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onProgress(int balance) {

    }

    @Override
    public void onPartialResult(String message) {

    }

    @Override
    public void onFinalResult(String result) {
        emitter.onComplete();
    }

    @Override
    public void onSpeechText(String text) {
        emitter.onNext(text);
    }

    @Override
    public void onError(String message) {
        emitter.onError(new Exception(message));
    }
}
