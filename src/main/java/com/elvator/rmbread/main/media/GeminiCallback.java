/*
 * Bridges a chat service's ResultCallback events into the RxJava emitter of describeWithGemini. It
 * carries that call's charge record so that a failed chat can be refunded through
 * OcrRequestService before the stream fails.
 */
package com.elvator.rmbread.main.media;

import io.reactivex.ObservableEmitter;

import com.elvator.rmbread.main.callback.ResultCallback;

/**
 * Feeds model chunks into emitter.onNext and completion into emitter.onComplete. Errors refund
 * the deduction before being emitted. Progress and partial results are ignored.
 */
class GeminiCallback implements ResultCallback {

    final ObservableEmitter emitter;
    /**
     * This array is shared with describeWithGemini. Slot 0 holds the deduction record id and slot
     * 1 the money, and both stay zero until the deduction succeeds.
     */
    final int[] counts;
    final String type;
    final ResultCallback callback;

    GeminiCallback(ObservableEmitter emitter, int[] counts, String type, ResultCallback callback) {
        this.emitter = emitter;
        this.counts = counts;
        this.type = type;
        this.callback = callback;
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
        OcrRequestService.refundDeduction(message, counts[0], counts[1], type, callback);
        emitter.onError(new Exception(message));
    }
}
