package com.elvator.rmbread.main.media;

import c.a.d_2;

import com.elvator.rmbread.main.callback.ResultCallback;

/**
 * Forwards chunks, completion and errors to the emitter. Unlike the billed callbacks, it issues no
 * refund on error.
 */
class PlainCallback implements ResultCallback {

    final d_2 emitter;

    PlainCallback(d_2 emitter) {
        this.emitter = emitter;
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
        // Only the message text survives; any cause is not carried over.
        emitter.a(new Exception(s));
    }
}
