/*
 * Runs a spoken question-and-answer loop about a picture in a full-screen dialog: it shows an
 * optional image, listens for a question, sends picture and question to one of three recognition
 * engines picked by a preference, then displays and stores the answers. startListening begins
 * recognition after a 500 ms delay with a DialogueVoiceListener, which routes the transcript; the
 * RecognitionSession idle callback starts listening again. Final answers accumulate in resultList
 * and are saved as JSON into one RecordDatabase row identified by recordId. dismiss resets this
 * per-session state and releases the recognizer, session and pending requests, so the next
 * showWithImage starts a new conversation.
 */
package com.elvator.rmbread.main.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.TouchGestureHandler;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.face.util.ScreenHelper;
import com.elvator.rmbread.main.callback.ResultCallback;
import com.elvator.rmbread.main.db.RecordDatabase;
import com.elvator.rmbread.main.media.OcrRequestService;
import com.elvator.rmbread.main.recognition.RecognitionSession;
import com.elvator.rmbread.main.recognition.VivoSpeechRecognizer;
import com.elvator.rmbread.main.widget.WXVoiceButton;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.rmbread.ocr.helper.SoundPlayer;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RecognizeDialog extends Dialog {
    private ScrollView resultScroll;
    private TextView resultText;

    /**
     * When false, onBackPressed deletes the file at imagePath before closing.
     */
    private boolean keepImageFile;

    /**
     * Package-private so DialogueVoiceListener can choose between recognizing this file and
     * recognizing a frame; null or empty also hides photoView.
     */
    String imagePath;

    WXVoiceButton voiceButton;
    TextView audioStateText;
    private ImageView photoView;

    /**
     * Set by startListening and cleared by dismiss; while true, a repeated showWithImage only
     * swaps the picture and does not prompt or listen again.
     */
    private boolean started = false;
    /**
     * Zero means no database row exists yet; the first save inserts a row and keeps the returned
     * id, and later saves update that same row.
     */
    private int recordId;
    int silentCount = 0;         // 识别引擎连续空白的次数，本轮识别结束需要重置
    boolean hasSpeechResult = false;  // 本次会话已识别到语音
    boolean recording = false;  // 录音是否已经实际开始
    /**
     * Set by the interrupt gesture so repeated taps are ignored until the delayed start in
     * startListening clears it.
     */
    private boolean speakPending = false;

    /**
     * One entry per final answer; the whole list is serialized into the record row and is also
     * handed to engines 0 and 1.
     */
    private final List<LifeRecognizerResult> resultList = new ArrayList<>();
    /**
     * Bound to the looper of the constructing thread; requireNonNull throws if that thread has
     * none, so the dialog must be created on a looper thread.
     */
    private final Handler mainHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    private String mediaUrl = null;   // 识别回调返回的图片 URL，下次提问时传回

    public RecognizeDialog(Context context) {
        super(context, R.style.like_toast_dialog_style);
    }

    /**
     * Replaces the last answer with a new object made by a JSON round trip of itself, then saves
     * the whole list, inserting the row on the first save and updating it afterwards.
     */
    private void updateLastRecord(int aiTypeFlag, String question, String image) {
        if (!isShowing()) {
            return;
        }
        // An empty list gives -1, so there is nothing to save.
        int index = resultList.size() - 1;
        if (index < 0) {
            return;
        }
        final LifeRecognizerResult result = resultList.get(index);
        if (result == null) {
            return;
        }
        LifeRecognizerResult copy = Utils.parseObject(JSON.toJSONString(result), LifeRecognizerResult.class);
        if (copy == null) {
            return;
        }
        if (index < resultList.size()) {
            resultList.set(index, copy);
            if (recordId == 0) {
                recordId = RecordDatabase.getInstance().insertRecord(1,
                        2, aiTypeFlag, result.getDescription(), JSON.toJSONString(resultList),
                        image, 0);
            } else {
                RecordDatabase.getInstance().updateRecord(recordId, JSON.toJSONString(resultList), result.getDescription());
            }
        }
    }

    /**
     * Starts a RecognitionSession for the answer text and shows every partial and final result it
     * reports. A final result is copied via JSON, appended to resultList and saved; a partial one
     * only overwrites the text of the current last entry in memory, which is persisted on the next
     * save.
     */
    private void recordQuestion(int aiTypeFlag, String answerText, String question, String image) {
        RecognitionSession.getInstance().start(answerText, false, question, (isFinal, result) -> {
            showResult(result.getResult());
            if (isFinal) {
                resultList.add(Utils.parseObject(JSON.toJSONString(result), LifeRecognizerResult.class));
                if (recordId == 0) {
                    recordId = RecordDatabase.getInstance().insertRecord(1,
                            2, aiTypeFlag, result.getDescription(), JSON.toJSONString(resultList),
                            image, 0);
                } else {
                    RecordDatabase.getInstance().updateRecord(recordId, JSON.toJSONString(resultList), result.getDescription());
                }
            } else {
                // A partial result that arrives while the list is still empty is shown but not
                // stored.
                if (resultList.isEmpty()) {
                    return;
                }
                final LifeRecognizerResult orgResult = resultList.get(resultList.size() - 1);
                if (orgResult == null) {
                    return;
                }
                orgResult.setResult(result.getResult());
            }
        });
    }

    /**
     * Order matters: checks that the dialog is open and the network is available (otherwise it
     * speaks a notice and closes), plays the start sound, marks the session started, resumes the
     * recognition session, and registers the idle callback before resetting the UI and starting
     * the microphone. The idle callback is registered again on each call.
     */
    final void startListening() {
        if (!isShowing()) {
            return;
        }

        if (!Utils.isNetworkAvailable()) {
            Utils.speakAndRun("当前没有网络，请检查网络后再试", this::onBackPressed);
            return;
        }

        SoundPlayer.getInstance().playSound(R.raw.begin_speech);

        started = true;
        DMRMBApplication.getInstance().stopVoiceService();
        RecognitionSession.getInstance().resume();
        CameraRecorder.getInstance().setStarting(true);
        RecognitionSession.getInstance().setIdleCallback(idle -> {
            // Non-idle means a new answer is in progress, so the interrupt gesture stops treating
            // the previous speech as pending.
            if (!idle) {
                hasSpeechResult = false;
            } else {
                startListening();
            }
        });

        voiceButton.setContent("");
        audioStateText.setText("正在 倾听...");
        clearResult();
        voiceButton.setCancel(false);

        // Clearing speakPending here re-enables the interrupt gesture once listening is about to
        // begin.
        mainHandler.postDelayed(() -> {
            if (speakPending) {
                speakPending = false;
            }
            // The dialog may have closed during the delay; its microphone stays off then.
            if (!isShowing()) {
                return;
            }
            VivoSpeechRecognizer.getInstance().startRecognition(new DialogueVoiceListener(this));
        }, 500);
    }

    /**
     * Safe to call from any thread, because the view work is posted to mainHandler; it does
     * nothing before onCreate has bound the views or after the dialog has closed.
     */
    final void showResult(String result) {
        if (resultScroll == null || resultText == null) {
            return;
        }
        if (!isShowing()) {
            return;
        }
        mainHandler.post(() -> {
            // An empty result hides the answer area rather than showing a blank box.
            if (Fusion.isEmpty(result)) {
                clearResult();
            } else {
                resultScroll.setVisibility(View.VISIBLE);
                resultText.setText(Utils.replaceBrandNames(result));
                // Posting the scroll lets it run after the new text has been laid out, so the
                // newest lines stay visible.
                resultScroll.post(() -> resultScroll.fullScroll(View.FOCUS_DOWN));
            }
        });
    }

    /**
     * Static so it can run without a dialog instance; it stops the recognizer, closes the session
     * and cancels every outstanding OCR request.
     */
    public static void releaseResources() {
        VivoSpeechRecognizer.getInstance().cancelListening();
        RecognitionSession.getInstance().close();
        OcrRequestService.cancelAll();
    }

    private void clearResult() {
        if (resultScroll == null || resultText == null) {
            return;
        }
        resultText.setText("");
        resultScroll.setVisibility(View.GONE);
    }

    /**
     * Resets the session, reads the engine choice from the mode_3_engine preference (default 1)
     * and starts the begin_recognize sound, which is stopped when the first spoken answer or an
     * error arrives. Engine values other than 0, 1 and 2 match no case, so no request is sent. Any
     * exception while setting up a request is logged and announced with a generic spoken message.
     */
    public void recognizeImage(Bitmap bitmap, String question, boolean termsChanged) {
        try {
            RecognitionSession.getInstance().reset();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            int currEngine = sharedPref.getInt("mode_3_engine", 1);
            SoundPlayer.getInstance().playSound(R.raw.begin_recognize, true);
            switch (currEngine) {
                case 0: {
                    // 开启新会话时清空 mediaUrl
                    if (termsChanged) {
                        mediaUrl = null;
                    }
                    String bitmapPath = MediaFileUtil.saveOcrBitmap(getContext(), bitmap, "ocr_temp");
                    // The bitmap is recycled once it has been written to a file, so the caller
                    // must not use it after engine 0 runs.
                    bitmap.recycle();
                    OcrRequestService.describeWithGemini(false, question, bitmapPath,
                            mediaUrl,
                            0, resultList, new ResultCallback() {
                                @Override
                                public void onProgress(int balance) {

                                }

                                @Override
                                public void onPartialResult(String partialText) {
                                    // Engine 0 delivers the uploaded picture's URL through
                                    // onPartialResult, not answer text. The URL is sent back with the
                                    // next question.
                                    RecognizeDialog.this.mediaUrl = partialText;
                                }

                                @Override
                                public void onFinalResult(String text) {
                                    if (!Fusion.isEmpty(text)) {
                                        showResult(text);
                                    }
                                    updateLastRecord(0, question, mediaUrl);
                                    // The answer's last words are spoken, then the idle callback
                                    // listens again.
                                    RecognitionSession.getInstance().setResultText(null);
                                }

                                @Override
                                public void onSpeechText(String voiceResult) {
                                    SoundPlayer.getInstance().stopSound(R.raw.begin_recognize);
                                    recordQuestion(0, voiceResult, question, mediaUrl);
                                }

                                @Override
                                public void onError(String error) {
                                    // A cancellation error is neither shown nor spoken, so an
                                    // interrupted request ends silently apart from the stopped
                                    // sound.
                                    if (!"取消识别".equals(error)) {
                                        showResult(error);
                                        Utils.speakDefault(error);
                                    }
                                    SoundPlayer.getInstance().stopSound(R.raw.begin_recognize);
                                }
                            }, speech -> mainHandler.postDelayed(() -> Utils.speakAndRun(speech, RecognizeDialog.this::onBackPressed), 50));
                    break;
                }
                case 1: {
                    String encodeBitmap = Utils.encodeBitmap(bitmap, Bitmap.CompressFormat.JPEG);
                    // Engine 1 appends a fixed instruction to the user's question before sending
                    // it.
                    OcrRequestService.streamRecognize(encodeBitmap, resultList, question +
                            "，请使用简短语句清晰直观概括一下。", new ResultCallback() {
                        @Override
                        public void onProgress(int balance) {

                        }

                        @Override
                        public void onPartialResult(String partialText) {

                        }

                        @Override
                        public void onFinalResult(String text) {
                            if (!Fusion.isEmpty(text)) {
                                showResult(text);
                            }
                            // Engine 1 passes the encoded image where engine 0 passes the picture's
                            // URL, so the record's image column holds the image string.
                            updateLastRecord(1, question, encodeBitmap);
                            RecognitionSession.getInstance().setResultText(null);
                        }

                        @Override
                        public void onSpeechText(String voiceResult) {
                            SoundPlayer.getInstance().stopSound(R.raw.begin_recognize);
                            RecognizeDialog.this.recordQuestion(1, voiceResult, question, encodeBitmap);
                        }

                        @Override
                        public void onError(String error) {
                            if (!"取消识别".equals(error)) {
                                showResult(error);
                                Utils.speakDefault(error);
                            }
                            SoundPlayer.getInstance().stopSound(R.raw.begin_recognize);
                        }
                    });
                    break;
                }
                case 2: {
                    String encodeBitmap = Utils.encodeBitmap(bitmap, Bitmap.CompressFormat.JPEG);
                    // Engine 2 gets neither resultList nor mediaUrl, and its final callback does
                    // not call updateLastRecord, so its answers are saved only through
                    // recordQuestion.
                    OcrRequestService.describePictureXunfei(encodeBitmap, question, new ResultCallback() {
                        @Override
                        public void onProgress(int balance) {

                        }

                        @Override
                        public void onPartialResult(String partialText) {

                        }

                        @Override
                        public void onFinalResult(String text) {
                            if (!Fusion.isEmpty(text)) {
                                showResult(text);
                            }
                            RecognitionSession.getInstance().setResultText(null);
                        }

                        @Override
                        public void onSpeechText(String voiceResult) {
                            SoundPlayer.getInstance().stopSound(R.raw.begin_recognize);
                            RecognitionSession.getInstance().result = null;
                            // Unlike engines 0 and 1, this engine delivers JSON here, and the
                            // answer text is taken from its parsed result field.
                            LifeRecognizerResult result = Utils.parseObject(voiceResult, LifeRecognizerResult.class);
                            recordQuestion(2, result.getResult(), question, encodeBitmap);
                        }

                        @Override
                        public void onError(String error) {
                            if (!"取消识别".equals(error)) {
                                showResult(error);
                                Utils.speakDefault(error);
                            }
                            SoundPlayer.getInstance().stopSound(R.raw.begin_recognize);
                        }
                    });
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.speakDefault("图片识别异常");
        }
    }

    /**
     * Shows the dialog if it is not already open and clears keep-screen-on while it is visible;
     * dismiss restores it.
     */
    public void showWithImage(String filePath, boolean keepImageFile) {
        if (!isShowing()) {
            super.show();

            Window window = getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        this.keepImageFile = keepImageFile;

        this.imagePath = filePath;
        if (!Fusion.isEmpty(imagePath)) {
            Point size = ScreenHelper.getScreenSize(DMRMBApplication.getInstance());
            photoView.setVisibility(View.VISIBLE);

            // Decoding with inJustDecodeBounds reads only the image size without loading pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int width = Math.min(options.outWidth, size.x);
            // Scales the height by the same factor as the width to keep the aspect ratio: a
            // 2160x1620 image on a 1080-wide screen gives width 1080, factor 2.0, height 810;
            // narrower images keep their own size.
            int height = (int) (options.outHeight / ((double) options.outWidth / width));

            RequestCreator request = Picasso.with(getContext()).load(new File(imagePath));
            request.resize(width, height);
            request.into(photoView);
        } else {
            photoView.setVisibility(View.GONE);
        }

        // Only the first show of a session speaks the prompt and starts listening.
        if (!started) {
            Utils.speakAndRun("请向我提问吧", this::startListening);
        }
    }

    /**
     * After the window closes, this stops the recognize sound, restores keep-screen-on, clears
     * every per-session field including recordId and mediaUrl, and releases shared resources, so
     * the next session inserts a new record.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        SoundPlayer.getInstance().stopSound(R.raw.begin_recognize);

        Window window = getWindow();
        if (window != null) {
            // 恢复屏幕常亮
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        recordId = 0;
        mediaUrl = null;
        started = false;
        imagePath = null;
        resultList.clear();
        silentCount = 0;

        releaseResources();
        CameraRecorder.getInstance().setStarting(false);
    }

    @Override
    public void onBackPressed() {
        // Runs before dismiss because dismiss clears imagePath.
        if (!keepImageFile && imagePath != null) {
            MediaFileUtil.deleteMediaFile(imagePath);
        }
        dismiss();
        Utils.forceSpeak("停止对话", true);
        // The dialog is not cancelable, so Dialog's default back handling does not cancel it
        // again.
        super.onBackPressed();
    }

    /**
     * Inflates the layout, makes the window full-screen with a transparent background, disables
     * cancel-on-back and cancel-on-touch-outside so only the code paths here close it, and maps
     * gestures on the root frame to closing or interrupting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_record);

        FrameLayout recordFrame = findViewById(R.id.dialog_record);

        photoView = findViewById(R.id.photoview_photo);

        voiceButton = findViewById(R.id.btn_wx_voice);
        audioStateText = findViewById(R.id.rc_audio_state_text);
        audioStateText.setVisibility(View.VISIBLE);

        resultScroll = findViewById(R.id.sv_recognize_result);
        resultText = findViewById(R.id.tv_recognize_result);

        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TouchGestureHandler touchDelegate = new TouchGestureHandler(
                getContext(), recordFrame
        );

        touchDelegate.registerGesture(3, (event, clickCount) -> {
            onBackPressed();
        });

        // 打断当前识别并重新开始倾听
        touchDelegate.registerGesture(20, (event, clickCount) -> {
            // Interrupting is refused while the microphone is open, while an earlier interrupt is
            // still waiting to restart, and after an empty or unclear transcript until a real
            // question resets silentCount.
            if (recording || speakPending || silentCount > 0) {
                return;
            }
            speakPending = true;
            // If a question was already recognized, pending requests are cancelled and the
            // interruption is announced before listening again; otherwise listening restarts at
            // once.
            if (hasSpeechResult) {
                OcrRequestService.cancelAll();
                Utils.speakAndRun("您已打断本次识别", () -> {
                    releaseResources();
                    startListening();
                });
            } else {
                releaseResources();
                startListening();
            }
        });

        touchDelegate.registerGesture(4, (event, clickCount) -> {
            onBackPressed();
        });
    }


    /**
     * Whatever the key, the return value comes from Dialog's own key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != TouchFormActivity.getCenterKeyCodeStatic()) {
            TouchFormActivity.getEnterKeyCodeStatic();
        }
        return super.onKeyDown(keyCode, event);
    }

}
