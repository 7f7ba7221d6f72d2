package com.elvator.rmbread.main.media;

import c.a.d_2;

import com.elvator.rmbread.main.callback.ResultCallback;

/**
 * Feeds model chunks into emitter.a and completion into emitter.c. Errors refund the deduction
 * before being emitted. Progress and partial results are ignored.
 */
class QianyunCallback implements ResultCallback {

    final d_2 emitter;
    final int[] cnts;
    final String type;
    final ResultCallback callback;

    QianyunCallback(d_2 emitter, int[] cnts, String type, ResultCallback callback) {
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
        emitter.c();
    }

    @Override
    public void onSpeechText(String s) {
        emitter.a(s);
    }

    @Override
    public void onError(String s) {
        // The refund runs before the error, using the counts filled after deduction.
        OcrRequestService.refundDeduction(s, cnts[0], cnts[1], type, callback);
        emitter.a(new Exception(s));
    }
}
