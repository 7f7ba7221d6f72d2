package com.elvator.rmbread.main.media;

import io.reactivex.ObservableEmitter;

import com.elvator.rmbread.main.callback.ResultCallback;

/**
 * Feeds model chunks into emitter.onNext and completion into emitter.onComplete. Errors refund
 * the deduction before being emitted. Progress and partial results are ignored.
 */
class GeminiCallback implements ResultCallback {

    final ObservableEmitter emitter;
    final int[] cnts;
    final String type;
    final ResultCallback callback;

    GeminiCallback(ObservableEmitter emitter, int[] cnts, String type, ResultCallback callback) {
        this.emitter = emitter;
        this.cnts = cnts;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void onProgress(int max) {

    }

    @Override
    public void onPartialResult(String s) {

    }

    @Override
    public void onFinalResult(String result) {
        emitter.onComplete();
    }

    @Override
    public void onSpeechText(String s) {
        emitter.onNext(s);
    }

    @Override
    public void onError(String s) {
        // The refund runs before the error, using the counts filled after deduction.
        OcrRequestService.refundDeduction(s, cnts[0], cnts[1], type, callback);
        emitter.onError(new Exception(s));
    }
}
