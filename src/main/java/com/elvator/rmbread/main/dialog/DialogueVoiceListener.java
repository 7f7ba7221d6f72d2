/*
 * Handles speech-recognizer callbacks for one RecognizeDialog and turns each final transcript into
 * the dialog's next step: listen again, close, or send the question for picture recognition. It
 * writes directly into the dialog's package-private fields (voiceButton, recording, silentCount,
 * hasSpeechResult), which RecognizeDialog also reads to decide whether its interrupt gesture is
 * allowed. startListening creates a fresh instance each time it starts recognition.
 */
package com.elvator.rmbread.main.dialog;

import com.elvator.common.EffectPlayer;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.main.callback.SpeechListener;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;

import java.util.Arrays;
import java.util.List;

class DialogueVoiceListener implements SpeechListener {
    final RecognizeDialog dialog;

    DialogueVoiceListener(RecognizeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onVolumeChanged(int volume) {
        dialog.voiceButton.updateVolume(volume);
    }

    @Override
    public void onPartial(String partialResult) {
        dialog.voiceButton.setContent(partialResult);
    }

    @Override
    public void onError(String error) {
        // Errors that arrive after the dialog has closed are dropped, so nothing is spoken for a
        // session that is already gone.
        if (!dialog.isShowing()) {
            return;
        }
        dialog.voiceButton.setCancel(true);
        dialog.dismiss();
        Utils.forceSpeakDefault(error);
    }

    @Override
    public void onRecordStart() {
        // While this is true, RecognizeDialog ignores the interrupt gesture; onResult clears it
        // whatever the outcome.
        dialog.recording = true;
    }

    @Override
    public void onResult(String result) {
        // Trimming makes a whitespace-only transcript count as empty and lets the exact-match
        // phrase checks below succeed.
        if (result != null) {
            result = result.trim();
        }
        dialog.recording = false;

        if (!dialog.isShowing()) {
            return;
        }
        dialog.voiceButton.setContent(result);
        // Two empty results in a row end the dialog: the first takes silentCount from 0 to 1 and
        // listens again, the second takes it to 2 and closes.
        if (Fusion.isEmpty(result)) {
            dialog.silentCount++;
            String tips;
            Runnable future;
            if (dialog.silentCount >= 2) {
                tips = "没有听到您的声音，已退出本次对话";
                future = () -> dialog.onBackPressed();
            } else {
                dialog.silentCount = 1;
                tips = "没有听到您的声音，请重新开始说话";
                future = () -> dialog.startListening();
            }
            Utils.speakAndRun(tips, future);
        } else {
            dialog.hasSpeechResult = true;
            Runnable future;
            String tips;

            // Matching is on the whole utterance, so only a transcript equal to one listed phrase
            // counts.
            String greetingWords = "Hello、hello、您好、你好、你好啊、早上好、上午好、中午好、晚上好";
            List<String> greetings = Arrays.asList(greetingWords.split("、"));
            if (greetings.contains(result)) {
                tips = "您好，请问有什么可以帮你，你可以直接提问";
                future = () -> dialog.startListening();
            } else {
                String quitWords = "晚安、再见、拜拜、bye、退出、退下吧、返回";
                List<String> quitPhrases = Arrays.asList(quitWords.split("、"));
                if (quitPhrases.contains(result)) {
                    tips = "好的，下次再见";
                    future = () -> dialog.onBackPressed();
                } else if (result.length() > 2) {
                    dialog.silentCount = 0;
                    EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_TB_COMPLETE);
                    dialog.audioStateText.setText("正在 识别...");
                    dialog.showResult("正在识别，请稍候…");

                    if (!Fusion.isEmpty(dialog.imagePath)) {
                        CameraRecorder.getInstance().recognizeImage(result, dialog.imagePath);
                    } else {
                        CameraRecorder.getInstance().recognizeFrame(result);
                    }
                    // Returns without speaking a tip or scheduling another listen.
                    return;
                } else {
                    // An unclear short answer counts like one silence, so a following empty result
                    // closes the dialog.
                    dialog.silentCount = 1;
                    tips = "您好，我没有听懂你说话，请重新提问";
                    future = () -> dialog.startListening();
                }
            }
            Utils.speakAndRun(tips, future);
        }
    }

    @Override
    public void onSpeechEnd() {
        dialog.voiceButton.setCancel(true);
    }

    @Override
    public void onSpeechStart() {
    }

}
