/*
 * Keeps one shared session that turns streamed answer text into speech and reports the growing
 * answer to a listener. start appends each chunk to a full-answer buffer and to a pending buffer.
 * Complete clauses, cut at punctuation or newlines, are spoken at once; the rest waits for a
 * forced flush. Listener updates and idle notices are posted to the main looper. The enabled and
 * paused flags let cancelOutput, close and resume silence or block the session without losing the
 * idle callback.
 */
package com.elvator.rmbread.main.recognition;

import android.os.Handler;
import android.os.Looper;

import com.elvator.common.MessageHelper;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.support.Fusion;

import util.callback.Callback;
import util.callback.ResultCallback;

public class RecognitionSession {

    /**
     * Built lazily by finishRunnable or setResultText and cleared by reset. finishRunnable treats
     * null as the start of a new answer.
     */
    public LifeRecognizerResult result = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * False after cancelOutput. While false, text is neither split nor spoken and idle notices
     * stop, until reset or resume sets it back.
     */
    private boolean enabled = true;
    /**
     * Set by close and cleared by resume. While it is set, start ignores every call.
     */
    private boolean paused = false;
    /**
     * True from the moment a sentence is handed to speech. It is cleared by notifyIdle,
     * cancelOutput, reset or the completion of a forced sentence; a sentence spoken with
     * speakImmediately does not clear it.
     */
    private boolean busy = false;
    private final StringBuilder pendingText = new StringBuilder();
    /**
     * Holds the whole answer so far, spoken or not. start appends to it and setResultText replaces
     * it.
     */
    private StringBuilder resultBuffer = new StringBuilder();
    private ResultCallback<Boolean, LifeRecognizerResult> resultListener;
    private String question;
    private boolean questionMode;
    private Callback<Boolean> idleCallback;
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if(resultListener == null) {
                return;
            }
            // newContent is true only on the call that creates result, so the listener can tell a
            // new answer has begun. Later calls update the text of the same object.
            boolean newContent = false;
            if(result == null) {
                result = new LifeRecognizerResult();
                // The question is attached only when questionMode is false.
                if(!questionMode) {
                    result.setQuestion(question);
                }
                result.setResult(resultBuffer.toString());
                newContent = true;
            } else {
                result.setResult(resultBuffer.toString());
            }
            resultListener.call(newContent, result);
        }
    };

    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            if(idleCallback == null || !enabled) {
                return;
            }
            idleCallback.call(true);
        }
    };

    /**
     * Returns the index of the first clause delimiter, full-width or ASCII, including comma and
     * newline, or -1 if there is none. For "ab,cd" it returns 2.
     */
    private int findSentenceEnd(CharSequence text) {
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(c=='。' || c=='！' || c=='？' || c=='；' || c=='，' ||
                    c=='!' || c=='?' || c==';' || c==',' || c=='\n') {
                return i;
            }
        }
        return -1;
    }

    private void feedText(String text, boolean forceFlush) {
        if(!enabled) {
            return;
        }
        if(!Fusion.isEmpty(text)) {
            pendingText.append(text);
        }
        // Speaks every complete clause. With pendingText "ab,cd!ef" it speaks "ab," and then
        // "cd!", and keeps "ef" for the next call or a forced flush.
        while(true) {
            int end = findSentenceEnd(pendingText);
            if(end < 0) {
                break;
            }
            String sentence = pendingText.substring(0, end+1);
            speakSentence(sentence, false);
            pendingText.delete(0, end+1);
        }

        // A forced flush speaks the remainder with forceTTS so that its completion raises the idle
        // notice. With nothing left, notifyIdle fires directly.
        if(forceFlush && pendingText.length() > 0) {
            speakSentence(pendingText.toString(), true);
            pendingText.setLength(0);
        } else if (forceFlush) {
            notifyIdle();
        }
    }

    private void speakSentence(String sentence, boolean forceTTS) {
        if(sentence == null) {
            sentence = "";
        }
        sentence = sentence.trim();
        sentence = Utils.replaceBrandNames(sentence);
        // A sentence that is empty after trimming and name replacement is not spoken. On a forced
        // flush notifyIdle still runs, so the idle notice is not lost.
        if(Fusion.isEmpty(sentence)) {
            if(forceTTS) {
                notifyIdle();
            }
            return;
        }
        busy = true;
        // Only a forced sentence with an idle callback set waits for speech to finish. Its
        // completion clears busy and posts idleRunnable, removing any queued copy first so only
        // one runs.
        if(forceTTS && idleCallback != null) {
            DMRMBApplication.getInstance().speakWithPriority(sentence, () -> {
                busy = false;
                if(enabled && idleCallback != null) {
                    handler.removeCallbacks(idleRunnable);
                    handler.post(idleRunnable);
                }
            }, 1);
        } else {
            DMRMBApplication.getInstance().speakImmediately(sentence);
        }
    }

    private static class SingletonHolder {
        private static final RecognitionSession INSTANCE = new RecognitionSession();
    }

    public static RecognitionSession getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void notifyIdle() {
        // Gives no idle notice while unspoken text remains or output is disabled.
        if(pendingText.length() > 0 || !enabled) {
            return;
        }
        busy = false;
        if(idleCallback != null) {
            handler.removeCallbacks(idleRunnable);
            handler.post(idleRunnable);
        }
    }

    /**
     * Re-enables output but leaves paused, idleCallback, question and questionMode as they are.
     */
    public void reset() {
        pendingText.setLength(0);
        resultBuffer.setLength(0);
        result = null;
        enabled = true;
        busy = false;
        resultListener = null;
        handler.removeCallbacks(finishRunnable);
        handler.removeCallbacks(idleRunnable);
    }

    public void setIdleCallback(Callback<Boolean> callback) {
        this.idleCallback = callback;
    }

    /**
     * Replaces the stored answer text, then only flushes text that was already pending. The new
     * text itself is never fed to speech.
     */
    public void setResultText(String text) {
        if(Fusion.isEmpty(text)) {
            feedText("", true);
            return;
        }
        text = Utils.replaceBrandNames(text);
        resultBuffer = new StringBuilder(text);
        if(result == null) {
            result = new LifeRecognizerResult();
        }
        result.setResult(text);
        feedText("", true);
    }

    public void start(String content, boolean questionMode, String question, ResultCallback<Boolean, LifeRecognizerResult> listener) {
        if(paused) {
            return;
        }
        if(this.idleCallback != null) {
            // Passing false tells the idle callback that output is starting again.
            this.idleCallback.call(false);
        }
        if(!Fusion.isEmpty(content)) {
            content = Utils.replaceBrandNames(content);
            resultBuffer.append(content);
            if(enabled) {
                feedText(content, false);
            }
        }
        this.resultListener = listener;
        this.questionMode = questionMode;
        this.question = question;
        handler.removeCallbacks(finishRunnable);
        // Removing before posting keeps at most one finishRunnable queued. Several start calls
        // before the main loop runs therefore lead to one listener call with the combined buffer.
        handler.post(finishRunnable);
    }

    public void close() {
        cancelOutput();
        // paused is set before reset, and reset leaves it alone, so start stays blocked until
        // resume.
        paused = true;
        reset();
    }

    public void resume() {
        paused = false;
        enabled = true;
    }

    public void stop() {
        // Unlike close, keeps result, resultBuffer and the listener, and does not pause.
        cancelOutput();
    }

    public boolean isBusy() {
        return busy;
    }

    public void cancelOutput() {
        enabled = false;
        busy = false;
        pendingText.setLength(0);
        handler.removeCallbacks(idleRunnable);
        // Runs after pending text has been dropped and any queued idle notice removed.
        MessageHelper.getInstance().speakInMode(0, " ", null);
    }

    private RecognitionSession() {
    }
}
