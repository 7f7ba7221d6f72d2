/*
 * Runs a camera screen with three main modes. mainMode 0 takes photos or records video, mainMode 1
 * sends photos to a question and answer dialog, and mainMode 2 reads text aloud, either when
 * tapped or automatically. Face results arrive on uiHandler as message 0, message 1 is a
 * five-second loop that speaks "无面孔", and message 2 ticks the recording timer. In mainMode 2, two
 * single-thread executors share the flags positionOk, countdown, busy and recognizing with the UI
 * thread: a word-location loop judges where text sits in the preview, and a one-second timer
 * triggers startCapture. A capture's result comes back through dispatchRecognized, then
 * recognizePhoto, then the OCR service, and ends in handleOcrText or onOcrError.
 */
package com.elvator.rmbread.main.facecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdItem;
import com.elvator.common.MessageHelper;
import com.elvator.common.PluginChecker;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.CameraSurfaceView;
import com.elvator.rmbread.face.FaceDetectForwarder;
import com.elvator.rmbread.face.FaceView;
import com.elvator.rmbread.face.util.DeviceUtil;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.face.util.HeartbeatTimer;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.face.util.ScreenHelper;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.callback.RecognizeCallback;
import com.elvator.rmbread.main.callback.ResultCallback;
import com.elvator.rmbread.main.dialog.RecognizeDialog;
import com.elvator.rmbread.main.dialog2.LoadingDialog;
import com.elvator.rmbread.main.media.OcrRequestService;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.CmdSelectEvent;
import com.elvator.rmbread.ocr.OcrResultProvider;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.enumrate.EngineType;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.video.IjkPlayerActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import util.callback.Action;
import ocr.engine.lite.core.local.impl.LocalOcrEngine;
import ocr.model.text.OcrLine;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FaceCameraFragment extends Fragment implements RecognizeCallback {
    /**
     * Created by startAutoRecognize and shut down and nulled by stopAutoRecognize. Runs the
     * once-a-second countdown tick.
     */
    private ScheduledExecutorService autoTimerExecutor;
    /**
     * Runs the three-second text-position check. startWordLocation replaces it on every call.
     */
    private ScheduledExecutorService wordLocExecutor;

    /**
     * shutdown cancels the periodic task but lets a run already in progress finish. Nulling the
     * field lets startWordLocation build a fresh executor.
     */
    private void stopWordLocation() {
        if (wordLocExecutor != null && !wordLocExecutor.isShutdown() ) {
            wordLocExecutor.shutdown();
            wordLocExecutor = null;
        }
    }

    /**
     * In mainMode 2, recognizing blocks overlapping captures. It is cleared by onFinalResult,
     * onOcrError, a photo only saved (dispatchRecognized) and onResume. Word location stops first
     * so the preview loop does not run during the capture.
     */
    private void startCapture() {
        if (mainMode == 2) {
            if (recognizing) {
                return;
            }
            recognizing = true;
        }
        stopWordLocation();
        // With face support, the size hint built from the current faces goes to setSavePath before
        // the shot. Without face support, null is passed instead.
        if (faceSupported) {
            updateFaceHint();
        } else {
            CameraRecorder.getInstance().setSavePath(null);
        }
        // The callback clears capturing, which handleSingleTap checks before starting another
        // capture. dispatchRecognized clears it as well.
        CameraRecorder.getInstance().takePicture(() -> capturing = false);
    }

    @SuppressLint("NewApi")
    private void speakFacePosition(Camera.Face[] faces) {
        if (faces == null || faces.length == 0) {
            return;
        }
        if (faces.length > 1) {
            Utils.speakDefault(faces.length + "个面孔");
            return;
        }

        // The size bucket compares the face rect's area with the screen area in pixels. Example on
        // a 1080x1920 screen (2,073,600): a 900x1300 face (1,170,000) is above half (1,036,800),
        // so it is "大脸". An area at or above the full screen fails the first test and lands in
        // "中脸".
        Point screen = ScreenHelper.getScreenSize(getContext());
        Rect rect = faces[0].rect;
        int width = Math.abs(rect.left - rect.right);
        int height = Math.abs(rect.top - rect.bottom);

        long screen_area = screen.x * screen.y;
        long face_area = width * height;

        StringBuffer prompt = new StringBuffer();
        //输出大小（大脸，中脸，小脸）
        if (face_area > screen_area / 2 && face_area < screen_area){  //大脸
            prompt.append("大脸");
        }else if (face_area > screen_area / 3){
            prompt.append("中脸");
        }else{
            prompt.append("小脸");
        }
        prompt.append("在");
        //输出位置

        int face_x = Math.abs(rect.left + rect.right);
        int face_y = Math.abs(rect.top + rect.bottom);
        int sign_x = screen.x / 4;
        int sign_y = screen.y / 4;

        // Any facing other than back counts as front. The first word is mirrored only on a DM
        // device with the front camera, and the second word only on a front camera that is not a
        // DM device.
        boolean frontCamera = CameraRecorder.getInstance().getCameraFacing() != Camera.CameraInfo.CAMERA_FACING_BACK;
        StringBuffer pos = new StringBuffer();

        if (face_y <= sign_x){  //横坐标居中
            pos.append("正");
        }else {
            if (Math.abs(rect.top) < Math.abs(rect.bottom)) {
                if (DeviceUtil.isDmDevice() && frontCamera) {
                    pos.append("右");
                } else {
                    pos.append("左");
                }
            } else {
                if (DeviceUtil.isDmDevice() && frontCamera) {
                    pos.append("左");
                } else {
                    pos.append("右");
                }
            }
        }if (face_x <= sign_y){  //纵坐标居中
            pos.append("边");
        }else {
            if (Math.abs(rect.right) > Math.abs(rect.left)) {//对比左右
                if (frontCamera && !DeviceUtil.isDmDevice()) {
                    pos.append("上方");
                } else {
                    pos.append("下方");
                }
            } else {
                if (frontCamera && !DeviceUtil.isDmDevice()) {
                    pos.append("下方");
                } else {
                    pos.append("上方");
                }
            }
        }if ("正边".equals(pos.toString())){  //中间
            pos = new StringBuffer();
            pos.append("中间");
        }
        Utils.speak(prompt.append(pos.toString()).toString(), false);
    }

    /**
     * Brand names are replaced before anything is stored or spoken. ocrMode -1 is the manual mode:
     * the text is saved optionally, then spoken or opened in the editor. The other modes are
     * automatic: the text is saved optionally, then spoken. busy holds both executor loops until
     * speech ends.
     */
    private void handleOcrText(String text) {
        text = Utils.replaceBrandNames(text);
        if (ocrMode == -1) {
            if (saveManualOcr) {
                 OcrResultProvider.insertManualRecord(text);
            }
            if (showResultWithSpeak) {
                // ready is set before speaking, and busy stays set until speech finishes when the
                // plugin speaks with a completion callback.
                busy = true;
                ready = true;
                if (PluginChecker.isNotInstalled()) {
                    Utils.speakDefault(text);
                    busy = false;
                } else {
                    DMRMBApplication.getInstance().speak(text, () -> busy = false);
                }
            } else {
                ContentDetailEditor.open(getContext(), text, "");
            }
        } else {
            if (saveAutoOcr) {
                // Only the first auto save sets the timestamp, and nothing shown resets it. So
                // every auto record from this fragment shares one session time.
                if (ocrSessionTime == -1) {
                    ocrSessionTime = System.currentTimeMillis();
                }
                OcrResultProvider.insertAutoRecord(ocrSessionTime, text);
            }
            busy = true;
            if (PluginChecker.isNotInstalled()) {
                Utils.speak(text, false);
                // Reloading countdown makes the auto timer wait autoIntervalSeconds ticks after
                // speech before it captures again. Without the plugin this happens right after the
                // speak call returns.
                countdown = autoIntervalSeconds;
                ready = true;
                busy = false;
            } else {
                DMRMBApplication.getInstance().speak(text, () -> {
                    countdown = autoIntervalSeconds;
                    ready = true;
                    busy = false;
                });
            }
        }
    }

    /**
     * Every failure path clears capturing so the next tap works, and ends the recognition through
     * onOcrError so the next capture works too. The full-size bitmap is recycled as soon as the
     * 500-size copy exists.
     */
    private void recognizePhoto(String path, boolean vibrate) {
        // path is null when the photo could not be saved; savePhoto has said why.
        Bitmap original = path == null ? null : Utils.loadBitmap(path);
        if (original == null) {
            capturing = false;
            onOcrError("图片解析失败");
            return;
        }
        // The full-size bitmap is only needed for this shrink. The copy saved under "ocr_temp"
        // gives the url that the engine or the exchange screen receives.
        Bitmap bitmap = CameraRecorder.getInstance().compressToSize(original, 500);
        original.recycle();
        if (bitmap == null) {
            capturing = false;
            onOcrError("图片解析失败");
            return;
        }

        String url = MediaFileUtil.saveOcrBitmap(getContext(), bitmap, "ocr_temp");
        bitmap.recycle();
        if (Fusion.isEmpty(url)) {
            capturing = false;
            onOcrError("图片解析失败");
            return;
        }

        // ready goes true again through handleOcrText, onOcrError or onResume.
        ready = false;
        capturing = false;
        if (mainMode == 2) {
            stopWordLocation();

            // ocrEngine is stored as an ordinal of EngineType. loadSettings defaults it to the
            // ordinal of vivo.
            EngineType type = EngineType.values()[ocrEngine];
            // The local engine shows no loading dialog. Showing and dismissing go through
            // rootView.post, so the dialog is touched on the UI thread whatever thread calls back.
            if (type != EngineType.local) {
                rootView.post(() -> loadingDialog.show());
            }
            OcrRequestService.recognizeImage(type, url, engineSubMode, new ResultCallback() {

                @Override
                public void onError(String text) {
                    if (type != EngineType.local) {
                        rootView.post(() -> loadingDialog.dismiss());
                    }
                    onOcrError(text);
                    // The photo is deleted after recognition only when takePhotoSave is 0 and
                    // vibrate is off. Any other setting keeps the file.
                    if (takePhotoSave == 0 && !vibrate) {
                        MediaFileUtil.deleteMediaFile(path);
                    }
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onSpeechText(String text) {
                    Log.d("Fusion", "onMsg: " + text);
                    handleOcrText(text);
                }

                @Override
                public void onFinalResult(String text) {
                    recognizing = false;
                    // Restarts the word-location loop that startCapture stopped, as onOcrError
                    // does.
                    startWordLocation();
                    if (takePhotoSave == 0 && !vibrate) {
                        MediaFileUtil.deleteMediaFile(path);
                    }
                    if (type != EngineType.local) {
                        rootView.post(() -> {
                            loadingDialog.dismiss();
                        });
                    }
                }

                @Override
                public void onPartialResult(String text) {

                }
            });
        } else {
            // Outside mainMode 2 the photo is kept only when vibrate is set. The shrunk image's
            // url goes to the EXCHANGE_TALK page as JSON, with main_type set to the current
            // mainMode.
            if (!vibrate) {
                MediaFileUtil.deleteMediaFile(path);
            }
            JSONObject json = new JSONObject();
            json.put("columId", 0);
            json.put("data_type", 0);
            json.put("main_type", mainMode);
            json.put("url", url);
            ShellActivity.launchWithParams(getContext(), ShellActivity.EXCHANGE_TALK, json.toJSONString());
        }
    }

    /**
     * Locks the home tabs while recording so the user cannot leave. Any other host activity is
     * ignored.
     */
    private void updateHomeRecording(boolean recording) {
        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            HomeActivity home = (HomeActivity) activity;
            home.setTabsLocked(recording);
        }
    }

    /**
     * cameraView is registered as its own holder callback. onPause removes it, and onResume calls
     * this only after a pause to add it back.
     */
    private void setupSurface() {
        SurfaceHolder holder = cameraView.getHolder();
        holder.setKeepScreenOn(true);
        cameraView.setFocusable(true);
        cameraView.setBackgroundColor(0x28);
        holder.addCallback(cameraView);
    }

    /**
     * Used in manual OCR only: true speaks the text, false opens it in the editor.
     */
    private boolean showResultWithSpeak;
    /**
     * The reload value for countdown, counted in one-second ticks of the auto timer.
     */
    private int autoIntervalSeconds = 3;
    /**
     * 0 is photo and video, 1 is the question dialog, 2 is text recognition with the executor
     * loops.
     */
    private int mainMode;
    /**
     * The last array from message 0, even when empty. updateFaceHint and message 1 read it, and
     * stopFaceDetection clears it.
     */
    private Camera.Face[] faces;

    @SuppressLint("NewApi")
    private void updateFaceHint() {
        if (faces == null || faces.length == 0) {
            CameraRecorder.getInstance().setSavePath("");
        } else if (faces.length > 1) {
            CameraRecorder.getInstance().setSavePath(faces.length + "个面孔");
        } else {
            Point screen = ScreenHelper.getScreenSize(getContext());
            Rect rect = faces[0].rect;
            int width = Math.abs(rect.left - rect.right);
            int height = Math.abs(rect.top - rect.bottom);

            long screen_area = screen.x * screen.y;
            long face_area = width * height;
            StringBuffer prompt = new StringBuffer();
            if (face_area > screen_area / 2 && face_area < screen_area){  //大脸
                prompt.append("大脸");
            }
            else if (face_area > screen_area / 3){
                prompt.append("中脸");
            }else{
                prompt.append("小脸");
            }
            CameraRecorder.getInstance().setSavePath(prompt.toString());
        }
    }

    private void refreshRecordTime() {
        // Removing the pending message first keeps a single one-second chain. Without it, each
        // state change would start another chain and the timer would tick faster.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Bound to the looper of the thread that builds the fragment; requireNonNull fails at
     * construction if that thread has none. FaceDetectForwarder is given this handler, and face
     * arrays arrive as message 0.
     */
    private final Handler uiHandler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // An empty array is stored too, so message 1 can tell that no face is in view.
                    faces = (Camera.Face[]) msg.obj;
                    faceView.setFaces(faces);
                    if (faces == null || faces.length == 0) {
                        return;
                    }
                    // Speaks only when not recording or paused, when ready, when face prompts are
                    // on, and more than 5000 ms after lastActionTime. Updating lastActionTime
                    // shares that quiet period with message 1 and with user actions.
                    if ((!CameraRecorder.getInstance().isRecording() || CameraRecorder.getInstance().isPaused()) &&
                            System.currentTimeMillis() - lastActionTime > 5000 && ready && faceDetectEnabled) {
                        lastActionTime = System.currentTimeMillis();

                        speakFacePosition(faces);
                    }
                    break;
                }
                case 1:
                    // Without face support the loop removes any pending message 1 and does not
                    // reschedule, so it ends here.
                    if (!faceSupported) {
                        uiHandler.removeMessages(1);
                        return;
                    }
                    DMRMBApplication.getInstance().restartLocation();
                    if ((!CameraRecorder.getInstance().isRecording() || CameraRecorder.getInstance().isPaused()) &&
                            (faces == null || faces.length == 0) && System.currentTimeMillis() - lastActionTime > 5000 && ready && faceDetectEnabled) {
                        lastActionTime = System.currentTimeMillis();
                        Utils.speak("无面孔", false);
                    }
                    // Reschedules itself every five seconds. onResume starts it after ten seconds
                    // and onPause removes it.
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                    break;
                case 2:
                    if (recordTimeText != null) {
                        if (CameraRecorder.getInstance().isRecording()) {
                            recordTimeText.setVisibility(View.VISIBLE);
                            // The duration is in milliseconds. Example: 3,725,000 gives h 1, a
                            // remainder of 125,000, m 2, a remainder of 5,000 and s 5, shown as
                            // "01:02:05". 125,000 alone shows as "02:05" because hours appear only
                            // when above zero.
                            int duration = (int) CameraRecorder.getInstance().getRecordedDuration();
                            int h = duration / (60 * 60 * 1000);
                            int left = duration - h * (60 * 60 * 1000);
                            int m = left / (60 * 1000);
                            left -= m * (60 * 1000);
                            int s = left / 1000;
                            StringBuilder sb = new StringBuilder();
                            sb.append(CameraRecorder.getInstance().isPaused() ? "暂停录像" : "正在录像");
                            if (h > 0) {
                                sb.append(Utils.padTwoDigits(h));
                                sb.append(":");
                            }
                            sb.append(Utils.padTwoDigits(m)).append(":").append(Utils.padTwoDigits(s));
                            recordTimeText.setText(sb.toString());
                            updateHomeRecording(true);
                            // Repeats every second while recording. Once recording stops, the
                            // label is hidden, the tabs are unlocked and the chain ends.
                            uiHandler.sendEmptyMessageDelayed(2, 1000);
                        } else {
                            recordTimeText.setVisibility(View.GONE);
                            updateHomeRecording(false);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * A non-null value means a listener is set on the current camera. startFaceDetection checks
     * this so it registers only once.
     */
    private FaceDetectForwarder faceListener = null;
    private TextView recordTimeText;  //录像时间
    /**
     * onResume reloads this from FaceSettings. startFaceDetection turns it off when the camera
     * reports zero detectable faces.
     */
    private boolean faceSupported = true;  // 只有手机支持人脸检测才开启检测

    /**
     * Needs camera parameters. If the camera reports no face detection, the setting is turned off
     * for good and the notice is shown once. The listener is registered only when none is held,
     * and stopFaceDetection clears it so a restart registers it again.
     */
    @SuppressLint("NewApi")
    private void startFaceDetection() {
        if (!faceSupported) {
            return;
        }
        Camera.Parameters params = CameraRecorder.getInstance().getParameters();
        if (params == null) {
            return;
        }
        if (params.getMaxNumDetectedFaces() > 0) {
            if (faceView != null) {
                faceView.clearFaces();
                faceView.setVisibility(View.VISIBLE);
            }
            if (faceListener == null) {
                faceListener = new FaceDetectForwarder(getContext(), uiHandler);
                CameraRecorder.getInstance().getCamera().setFaceDetectionListener(faceListener);
            }
            // Camera.startFaceDetection throws when detection is unsupported or already running.
            // The exception is only logged, so a repeated start does no harm.
            try {
                CameraRecorder.getInstance().getCamera().startFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (faceSupported) {
                FaceSettings.setFaceDetect(getContext(), false);
                faceSupported = false;
                MessageHelper.getInstance().show("此手机不支持人脸检测，人脸检测功能无法使用！");
            }
        }
    }

    /**
     * True from onPause until the next onResume. It decides whether onResume re-registers the
     * surface callback.
     */
    private boolean paused = false;
    private CameraSurfaceView cameraView;
    private FaceView faceView;

    /**
     * Works only with the OCR model and in mainMode 2. The loop is scheduled only when
     * wordLocPrompt is on or ocrMode is 0. In ocrMode 0 the auto timer waits for positionOk, so
     * the loop must run even with prompts off. Otherwise the executor sits idle and positionOk
     * stays false.
     */
    private void startWordLocation() {
        if (!DMRMBApplication.getInstance().needsOcrModel()) {
            return;
        }
        if (mainMode != 2) {
            return;
        }
        LocalOcrEngine.getInstance().init(DMRMBApplication.getInstance());
        stopWordLocation();
        // The new loop has not looked at the preview yet, so no earlier verdict stands.
        positionOk = false;
        wordLocExecutor = Executors.newSingleThreadScheduledExecutor();
        if (wordLocPrompt || ocrMode == 0) {
            wordLocExecutor.scheduleWithFixedDelay(() -> {
                // Skips the tick while the preview is stopped, a recognition is running, speech is
                // busy or the fragment is paused. positionOk keeps its last value then.
                if (!CameraRecorder.getInstance().previewing || recognizing || busy || !resumed) {
                    return;
                }
                //识别图片，进行位置提示
                LocalOcrEngine engine = LocalOcrEngine.getInstance();
                // Locking the singleton engine keeps detect and getResults from this loop
                // together, against any other code holding the same lock.
                synchronized (engine) {
                    Bitmap bitmap = CameraRecorder.getInstance().grabPreviewBitmap();
                    engine.detect(bitmap);
                    if (!engine.hasResult()) {
                        // No text in view: a capture must wait for text in place again.
                        positionOk = false;
                        bitmap.recycle();
                        return;
                    }
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Text closer than a tenth of the shorter side to an edge counts as touching
                    // it. Example: for 720x1280 the bound is 72, so a line whose right x is 660
                    // (720 - 660 = 60) sets bRight.
                    int bound = Math.min(width, height) / 10;

                    boolean found = false;
                    int left = Integer.MAX_VALUE;
                    int right = -1;
                    int top = Integer.MAX_VALUE;
                    int bottom = -1;

                    boolean bTop = false;
                    boolean bBottom = false;
                    boolean bLeft = false;
                    boolean bRight = false;
                    // Lines with empty text or a score of 0.7 or below are ignored. Points 0 and 3
                    // are read as the left side, 1 and 2 as the right, 0 and 1 as the top, and 2
                    // and 3 as the bottom. Each edge flag stops updating its extreme once set.
                    for (OcrLine line : engine.getResults()) {
                        if (TextUtils.isEmpty(line.getText())) {
                            continue;
                        }
                        if (line.getScore() <= 0.7f) {
                            continue;
                        }
                        found = true;
                        List<Point> points = line.getPoints();
                        if (!bLeft) {
                            left = Math.min(left, points.get(0).x);
                            left = Math.min(left, points.get(3).x);
                            if (left < bound) {
                                bLeft = true;
                            }
                        }
                        if (!bRight) {
                            right = Math.max(right, points.get(1).x);
                            right = Math.max(right, points.get(2).x);
                            if (width - right < bound) {
                                bRight = true;
                            }
                        }
                        if (!bTop) {
                            top = Math.min(top, points.get(0).y);
                            top = Math.min(top, points.get(1).y);
                            if (top < bound) {
                                bTop = true;
                            }
                        }
                        if (!bBottom) {
                            bottom = Math.max(bottom, points.get(2).y);
                            bottom = Math.max(bottom, points.get(3).y);
                            if (height - bottom < bound) {
                                bBottom = true;
                            }
                        }
                    }
                    // positionOk is cleared first, so every edge verdict blocks an ocrMode 0
                    // capture. Text touching both opposite edges asks for more distance. Corners
                    // are checked before single edges. Only confident text touching no edge sets
                    // positionOk and speaks "正好", and no confident line speaks "无文字".
                    String text = "正好";
                    positionOk = false;
                    if (resumed) {
                        if ((bLeft && bRight) || (bTop && bBottom)) {
                            text = "远一点";
                        } else if (bBottom && bRight) {
                            text = "右下点";
                        } else if (bTop && bRight) {
                            text = "右上点";
                        } else if (bLeft && bBottom) {
                            text = "左下点";
                        } else if (bLeft && bTop) {
                            text = "左上点";
                        } else if (bBottom) {
                            text = "下边点";
                        } else if (bTop) {
                            text = "上边点";
                        } else if (bLeft) {
                            text = "左边点";
                        } else if (bRight) {
                            text = "右边点";
                        } else if (found) {
                            positionOk = true;
                            Utils.speak(text, false);
                            bitmap.recycle();
                            return;
                        } else {
                            text = "无文字";
                        }
                        Utils.speak(text, false);
                    }
                    bitmap.recycle();
                }
            }, 3, 3, TimeUnit.SECONDS);
        }
    }

    /**
     * Written by the word-location thread and read by the auto timer thread. Only ocrMode 0 waits
     * on it.
     */
    private boolean positionOk = false;
    /**
     * -1 means a capture is pending, 0 means capture on the next tick, and a positive value is
     * ticks left.
     */
    private int countdown = 0;
    /**
     * Set while results are being spoken, or from outside through setBusy. While set, both
     * executor loops skip their ticks.
     */
    private boolean busy = false;

    /**
     * Restarts both loops from scratch. In manual mode (ocrMode -1) no timer task is scheduled,
     * but startWordLocation still runs.
     */
    private void startAutoRecognize() {
        if (!DMRMBApplication.getInstance().needsOcrModel()) {
            return;
        }
        if (mainMode != 2) {
            return;
        }
        stopAutoRecognize();
        autoTimerExecutor = Executors.newSingleThreadScheduledExecutor();
        if (ocrMode != -1) {
            // Runs once a second. While countdown is above zero it counts down. At zero it
            // captures, but in ocrMode 0 only once the word-location task has set positionOk.
            // Setting countdown to -1 stops further captures until handleOcrText, onOcrError or a
            // photo only saved puts it back to autoIntervalSeconds. Example with an interval of 3: the ticks give
            // 2, 1, 0, then capture, so the next capture comes about four seconds after the speech
            // ends. countdown starts at 0, so the first capture can happen on the first tick.
            autoTimerExecutor.scheduleWithFixedDelay(() -> {
                if (!CameraRecorder.getInstance().previewing || recognizing || busy) {
                    return;
                }
                if (countdown > 0) {
                    --countdown;
                } else if (countdown == 0) {
                    if (ocrMode != 1 && !positionOk) {
                        return;
                    }
                    countdown = -1;
                    // The capture is posted to the UI thread instead of running on the timer
                    // thread.
                    rootView.post(this::startCapture);
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
        startWordLocation();
    }

    /**
     * Reused while the dialog belongs to this fragment's activity. showResultDialog builds a new
     * one for any other current activity and drops it on dismiss.
     */
    private RecognizeDialog resultDialog;

    @SuppressLint("NewApi")
    private void stopFaceDetection() {
        // faces is cleared even when the camera has no parameters, so message 1 treats the view as
        // empty.
        faces= null;
        Camera.Parameters params = CameraRecorder.getInstance().getParameters();
        if (params == null) {
            return;
        }
        if (params.getMaxNumDetectedFaces() > 0) {
            // Clearing faceListener makes the next startFaceDetection register a listener again,
            // for example on the camera opened by switchCamera.
            faceListener = null;
            CameraRecorder.getInstance().getCamera().setFaceDetectionListener(null);
            try {
                CameraRecorder.getInstance().getCamera().stopFaceDetection();
            } catch (Exception e) {
            }
            faceView.clearFaces();
        }
    }

    private View rootView;

    @Override
    public void onPreviewStarted() {
        startFaceDetection();
    }

    /**
     * In mainMode 2, ocrMode cycles 0 to 1 to -1 and back to 0, with -1 reaching 0 through the
     * default value. The new mode is saved under the key loadSettings reads, and
     * startAutoRecognize reschedules the timer, which exists only when ocrMode is not -1.
     */
    public void switchMode(Activity activity) {
        if (mainMode == 2) {
            int nextMode = 0;
            switch (ocrMode) {
                case 0:
                    nextMode = 1;
                    break;
                case 1:
                    nextMode = -1;
                    break;
            }
            ocrMode = nextMode;
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putInt("ocr_recognize_mode", ocrMode)
                    .apply();
            Fusion.syncTTS(OcrSettingsFragment.getRecognizeModeName(ocrMode));
            startAutoRecognize();
            announceHelp();
            return;
        }

        // A running recording in videoMode 1 needs confirmation first. Confirming stops it and
        // calls switchMode again, which now takes the non-recording path.
        if (videoMode == 1) {
            if (CameraRecorder.getInstance().isRecording()) {
                ready = false;
                ConfirmDialog.open(getActivity(), "您当前正在录像，切换模式将取消本次录像，是否继续？", "确定", confirmed -> {
                    ready = true;
                    if (confirmed) {
                        CameraRecorder.getInstance().stopRecording(true);
                        switchMode(activity);
                    }
                });
                return;
            } else {
                if (mainMode != 2) {
                    videoMode = 2;
                } else {
                    videoMode = 0;
                }
            }
        } else {
            // Traced cycles: mainMode 0 goes 0, 1, 2, 0, and mainMode 1 goes 0, 2, 0.
            switch (videoMode) {
                case 2:
                    videoMode = 0;
                    break;
                default:
                    if (mainMode != 0) {
                        videoMode = 2;
                    } else {
                        videoMode = 1;
                    }
                    break;
            }
        }
        // Saved per mainMode so that loadSettings picks the right key next time.
        FaceSettings.saveCameraRecordMode(
                activity,
                mainMode,
                videoMode
        );
        Utils.forceSpeakDefault(getModeName());
        announceHelp();
    }

    public void resetRecordMode() {
        // Changes the mode in memory only; nothing is saved to preferences.
        if (videoMode != 0) {
            videoMode = 0;
        }
    }

    @SuppressLint("SetTextI18n")
    private void announceHelp() {
        if (getContext() == null) {
            return;
        }

        String caption;
        if (PluginChecker.isKeyboardMode()) {
            switch (mainMode) {
                default:
                case 0:
                    caption = videoMode == 0 ?
                            "拍照界面，请调整镜头，按4切换状态，6切换模式，2切换前后摄像头，8切换闪光灯，音量加增大倍数，音量减缩小倍数，删除键进入设置，5拍照，左右光标切换标签页"
                            : videoMode == 1 ?
                            "录像界面，请调整镜头，按4切换状态，6切换模式，2切换前后摄像头，8切换闪光灯，音量加增大倍数，音量减缩小倍数，删除键进入设置，5开始录像，左右光标切换标签页"
                            : "拍照并识别界面，请调整镜头，按4切换状态，6切换模式，2切换前后摄像头，8切换闪光灯，音量加增大倍数，音量减缩小倍数，删除键进入设置，5拍照并识别，左右光标切换标签页";
                    break;
                case 2:
                    switch (ocrMode) {
                        default:
                        case 0:
                            caption = "智能自动识别界面，请调整镜头，按4切换状态，6切换模式，2切换前后摄像头，8切换闪光灯，音量加增大倍数，音量减缩小倍数，删除键进入设置，5开始智能自动识别，左右光标切换标签页";
                            break;
                        case 1:
                            caption = "定时自动识别界面，请调整镜头，按4切换状态，6切换模式，2切换前后摄像头，8切换闪光灯，音量加增大倍数，音量减缩小倍数，删除键进入设置，5开始定时自动识别，左右光标切换标签页";
                            break;
                        case -1:
                            caption = "拍照识别界面，请调整镜头，按4切换状态，6切换模式，2切换前后摄像头，8切换闪光灯，音量加增大倍数，音量减缩小倍数，删除键进入设置，5开始文字拍照，左右光标切换标签页";
                            break;
                    }
                    break;
                case 1:
                    caption = videoMode == 2 ?
                            "实时对话界面，请调整镜头，按4切换状态，6切换模式，2切换前后摄像头，8切换闪光灯，音量加增大倍数，音量减缩小倍数，删除键进入设置，5开始问答，返回键停止问答，左右光标切换标签页"
                            : "拍照问答界面，请调整镜头，按4切换状态，6切换模式，2切换前后摄像头，8切换闪光灯，音量加增大倍数，音量减缩小倍数，删除键进入设置，5开始对话，返回键停止对话，左右光标切换标签页";
                    break;
            }
        } else {
            switch (mainMode) {
                default:
                case 0:
                    caption = videoMode == 0 ?
                            "拍照界面，请调整镜头，单指先向下再向上切换状态，单指先向上再向下切换模式，双指下滑切换闪光灯，双指上滑切换前后摄像头，音量加增大倍数，音量减缩小倍数，单指右滑进入设置，点击屏幕中心或下方拍照按钮进行拍照，双指左右滑动切换标签页"
                            : videoMode == 1 ?
                            "录像界面，请调整镜头，单指先向下再向上切换状态，单指先向上再向下切换模式，双指下滑切换闪光灯，双指上滑切换前后摄像头，音量加增大倍数，音量减缩小倍数，单指右滑进入设置，点击屏幕中心或下方录像按钮开始录像，双指左右滑动切换标签页"
                            : "拍照并识别界面，请调整镜头，单指先向下再向上切换状态，单指先向上再向下切换模式，双指下滑切换闪光灯，双指上滑切换前后摄像头，音量加增大倍数，音量减缩小倍数，单指右滑进入设置，点击屏幕中心或下方拍照并识别按钮拍摄照片并识别，双指左右滑动切换标签页";
                    break;
                case 2:
                    switch (ocrMode) {
                        default:
                        case 0:
                            caption = "智能自动识别界面，请调整镜头，单指先向下再向上切换状态，单指先向上再向下切换模式，双指下滑切换闪光灯，双指上滑切换前后摄像头，音量加增大倍数，音量减缩小倍数，单指右滑进入设置，点击屏幕中心或下方开始自动识别开始智能自动识别，双指左右滑动切换标签页";
                            break;
                        case 1:
                            caption = "定时自动识别界面，请调整镜头，单指先向下再向上切换状态，单指先向上再向下切换模式，双指下滑切换闪光灯，双指上滑切换前后摄像头，音量加增大倍数，音量减缩小倍数，单指右滑进入设置，点击屏幕中心或下方开始定时识别开始定时自动识别，双指左右滑动切换标签页";
                            break;
                        case -1:
                            caption = "拍照识别界面，请调整镜头，单指先向下再向上切换状态，单指先向上再向下切换模式，双指下滑切换闪光灯，双指上滑切换前后摄像头，音量加增大倍数，音量减缩小倍数，单指右滑进入设置，点击屏幕中心或下方拍照开始文字拍照，双指左右滑动切换标签页";
                            break;
                    }
                    break;
                case 1:
                    caption = videoMode == 2 ?
                            "实时对话界面，请调整镜头，单指先向下再向上切换状态，单指先向上再向下切换模式，双指下滑切换闪光灯，双指上滑切换前后摄像头，音量加增大倍数，音量减缩小倍数，单指右滑进入设置，点击屏幕中心或下方开始问答开始对话，左滑停止问答，双指左右滑动切换标签页"
                            : "拍照问答界面，请调整镜头，单指先向下再向上切换状态，单指先向上再向下切换模式，双指下滑切换闪光灯，双指上滑切换前后摄像头，音量加增大倍数，音量减缩小倍数，单指右滑进入设置，点击屏幕中心或下方开始问答开始对话，左滑停止对话，双指左右滑动切换标签页";
                    break;
            }
        }

        HomeActivity activity = (HomeActivity) getActivity();
        activity.setCaption(caption);
    }

    /**
     * loadSettings clears this in mainMode 2, so faces are never spoken there.
     */
    private boolean faceDetectEnabled = true;
    private int ocrEngine = 3;
    private int engineSubMode = 0;
    /**
     * 0 deletes the photo after recognition. In mainMode 2, a value of 1 only saves the photo,
     * with no recognition.
     */
    private int takePhotoSave = 0;
    /**
     * 1 skips the cloud login check in showResultDialog and handleSingleTap. Any other value needs
     * a cloud token.
     */
    private int engineMode = 0;

    private boolean singleWordEnabled = true;
    private int videoMode;
    private int ocrMode;
    private boolean saveAutoOcr = true;
    private boolean saveManualOcr = true;
    private boolean wordLocPrompt = false;
    private long ocrSessionTime = -1;

    /**
     * The engine key depends on mainMode 1, and the videoMode key and its default depend on
     * mainMode 0. mainMode 2 turns off focus and face prompts and starts the loops. Every other
     * mode stops the loops. onCreateView and trySwitchRecordMode call this.
     */
    public void loadSettings(Activity activity, int mainMode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        this.mainMode = mainMode;
        faceDetectEnabled = sp.getBoolean("face_detect", true);
        ocrMode = sp.getInt("ocr_recognize_mode", 0);
        saveManualOcr = sp.getBoolean("save_manual_ocr_result", true);
        saveAutoOcr = sp.getBoolean("save_auto_ocr_result", true);
        wordLocPrompt = sp.getBoolean("word_loc_prompt", true);
        takePhotoSave = sp.getInt("take_photo_save", 0);
        showResultWithSpeak = sp.getBoolean("show_ocr_result_with_speak", false);
        autoIntervalSeconds = sp.getInt("auto_time_interval", 3);
        engineMode = sp.getInt(mainMode == 1 ? "mode_3_engine" : "mode_1_engine", 1);
        ocrEngine = sp.getInt("ocr_engine_setting", EngineType.vivo.ordinal());
        engineSubMode = sp.getInt("ocr_engine_mode_setting", 0);
        singleWordEnabled = sp.getBoolean("single_work_switch", true);

        switch (mainMode) {
            case 0:
                videoMode = sp.getInt("FACE_CAMERA_RECORD_MODE_0", 0);
                break;
            default:
                videoMode = sp.getInt("FACE_CAMERA_RECORD_MODE_1", 2);
                break;
        }

        CameraRecorder recorder = CameraRecorder.getInstance();
        if (mainMode != 2) {
            recorder.setFocusEnabled(singleWordEnabled);
        } else {
            recorder.setFocusEnabled(false);
        }
        if (mainMode == 2) {
            faceDetectEnabled = false;
            startAutoRecognize();
        } else {
            stopAutoRecognize();
        }
    }

    /**
     * Word location is stopped along with the timer, since both belong only to mainMode 2.
     */
    private void stopAutoRecognize() {
        if (autoTimerExecutor != null && !autoTimerExecutor.isShutdown()) {
            autoTimerExecutor.shutdown();
            autoTimerExecutor = null;
        }
        stopWordLocation();
    }

    @Override
    public void onImage(Bitmap bitmap) {
        if (mainMode == 2) {
            return;
        }
        OcrRequestService.recognizeBitmap(bitmap, (success, text) -> {
            if (success) {
                if (!CameraRecorder.getInstance().isBusy() || CameraRecorder.getInstance().isStarting()) {
                    return;
                }
                DMRMBApplication.getInstance().stopVoiceService();
                Utils.forceSpeak(text, false);
            } else {
                CameraRecorder.getInstance().setBusy(false);
            }
        });
    }

    @Override
    public void onImageResult(Bitmap bitmap, String text, boolean vibrate) {
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.recognizeImage(bitmap, text, vibrate);
        }
    }

    /**
     * Back handling in order: close the result dialog, otherwise pause and confirm discarding an
     * active recording, otherwise run exitAction.
     */
    public void handleExit(Action exitAction) {
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        } else {
            // Updating lastActionTime keeps face prompts quiet for five seconds after the back
            // action.
            lastActionTime = System.currentTimeMillis();

            if (videoMode == 1 && CameraRecorder.getInstance().isRecording()) {
                // The recording is paused before asking. Declining leaves it paused, and only
                // confirming stops it.
                CameraRecorder.getInstance().pauseRecording();
                ready = false;
                ConfirmDialog.open(getActivity(), "现在退出，将放弃本次录像，是否退出？", "退出", confirmed -> {
                    if (confirmed) {
                        CameraRecorder.getInstance().stopRecording(true);
                    }
                    ready = true;
                });
            } else {
                exitAction.call();
            }
        }
    }

    @Override
    public void onText(String text) {
        dispatchRecognized(text, false);
    }

    /**
     * Returns if a dialog is already showing. When the current activity is missing or of the
     * host's class, the dialog is reused and ready is cleared. Otherwise a new dialog opens on
     * that activity. Dismissal sets ready again and drops a dialog made for another activity.
     */
    public void showResultDialog(String text, boolean vibrate) {
        if (resultDialog != null && resultDialog.isShowing()) {
            return;
        }

        Activity activity = DMRMBApplication.getInstance().getCurrentActivity();
        // Vibrate requests with a cloud engine (engineMode not 1) need a cloud token first.
        if (vibrate && engineMode != 1) {
            if (!checkCloudLogin(activity)) {
                return;
            }
        }

        if (activity == null || activity.getClass().getName().equals(getActivity().getClass().getName())) {
            ready = false;

            if (resultDialog == null) {
                resultDialog = new RecognizeDialog(getContext());
            }
        } else {
            if (resultDialog != null && resultDialog.isShowing()) {
                resultDialog.dismiss();
            }
            resultDialog = new RecognizeDialog(activity);
        }

        resultDialog.showWithImage(text, vibrate);
        resultDialog.setOnDismissListener(dialog -> {
            ready = true;
            if (activity != null && !activity.getClass().getName().equals(getActivity().getClass().getName())) {
                resultDialog = null;
            }
        });
    }

    /**
     * With no cloud token, shows the login prompt and returns false. The caller then abandons its
     * action.
     */
    public static boolean checkCloudLogin(Activity activity) {
        if (Fusion.isEmpty(OcrSettings.getCloudToken())) {
            OcrSettings.promptLogin(activity, () -> {
            });
            return false;
        }

        return true;
    }

    @Override
    public void onStateChanged(boolean isRecording, boolean isPaused) {
        if (!isAdded()) {
            return;
        }
        uiHandler.post(this::refreshRecordTime);
    }

    //切换模式是否成功
    public boolean trySwitchRecordMode(Activity activity, int target, boolean announce) {
        if (target == 1 && PluginChecker.isNotInstalled()) {
            ConfirmDialog.open(
                    activity,
                    "您还没有安装晨光读屏，安装晨光读屏之后才可使用场景问答，已自动为您切换为实时描述模式",
                    confirmed -> RxBus.getInstance().post(new CmdSelectEvent(CmdSelectEvent.ListSelectEventType.MODEL_SELECTED, new CmdItem(0, "实时描述")))
            );
            return false;
        }
        if (target != 0 && CameraRecorder.getInstance().isRecording()) {
            Utils.forceSpeakDefault("当前正在录像，请先结束录像后再试！");
            return false;
        }
        mainMode = target;
        if (mainMode == 2) {
            CameraRecorder.getInstance().setStarting(true);
        } else {
            CameraRecorder.getInstance().setStarting(false);
        }
        loadSettings(activity, target);
        if (announce) {
            announceHelp();
        }
        return true;
    }

    /**
     * Resets every gate a recognition set. countdown is reloaded, so auto capture resumes after
     * the interval, and the word-location loop restarts.
     */
    public void onOcrError(String text) {
        Utils.speakDefault(text);

        countdown = autoIntervalSeconds;
        busy = false;
        recognizing = false;
        ready = true;

        startWordLocation();
    }

    /**
     * Names follow the cycles of switchMode. In mainMode 1, any videoMode other than 0 is called
     * the live dialogue mode.
     */
    public String getModeName() { //切换模式语音提示
        switch (mainMode) {
            case 0:
                return videoMode == 1 ? "录像模式" : videoMode == 0 ? "拍照模式" : "拍照并识别模式";
            case 1:
                return videoMode == 0 ? "拍照问答模式" : "实时对话模式";
            default:
                return ocrMode == -1 ? "拍照识别模式" : ocrMode == 0 ? "智能自动识别模式" : "定时自动识别模式";
        }
    }

    /**
     * mainMode 0 recognizes only when vibrate is set or videoMode is 2. mainMode 1 opens the
     * result dialog on the UI thread. mainMode 2 recognizes unless takePhotoSave is 1. Every
     * branch that does not recognize clears capturing; the last one, which also takes a photo only
     * saved, ends the capture as a finished recognition would.
     */
    public void dispatchRecognized(String file, boolean vibrate) {
        if (mainMode == 0 && (vibrate || videoMode == 2)) {
            if (vibrate) {
                recognizePhoto(file, true);
            } else {
                recognizePhoto(file, false);
            }
        } else if (mainMode == 1) {
            capturing = false;
            uiHandler.post(() -> showResultDialog(file, vibrate));
        } else if (mainMode == 2 && takePhotoSave != 1){
            recognizePhoto(file, vibrate);
        }else {
            capturing = false;
            recognizing = false;
            // countdown is reloaded so the auto timer can capture again after the interval.
            countdown = autoIntervalSeconds;
            startWordLocation();
        }
    }

    public void setBusy(boolean busy) {
        // Lets outside code hold both mainMode 2 loops, since each tick returns early while busy
        // is set.
        this.busy = busy;
    }

    public int getOcrMode() {
        return ocrMode;
    }

    /**
     * While recording, switching is refused unless recording is paused. With playIfPaused set, the
     * temporary video is played instead of switching.
     */
    public void switchCamera(boolean playIfPaused) {
        lastActionTime = System.currentTimeMillis();
        if (CameraRecorder.getInstance().isRecording()) {
            if (!CameraRecorder.getInstance().isPaused()) {
                Utils.forceSpeakDefault("请先单击暂停录像，再切换摄像头");
                return;
            }
            if (playIfPaused) {
                File file = CameraRecorder.getInstance().getTempVideoFile();

                if (file != null) {
                    IjkPlayerActivity.start(getContext(), file.getAbsolutePath(), "录像");
                }
                return;
            }
        }
        // Face detection stops before the old camera is released. (facing + 1) % 2 swaps between
        // Camera.CameraInfo's back (0) and front (1). The camera must be released before the other
        // facing opens, and the preview restarts on the same surface.
        stopFaceDetection();
        int targetFacing = (CameraRecorder.getInstance().getCameraFacing() + 1) % 2;
        CameraRecorder.getInstance().releaseCamera();
        CameraRecorder.getInstance().setCameraFacing(targetFacing);
        CameraRecorder.getInstance().openCamera();
        CameraRecorder.getInstance().startPreview(cameraView.getSurfaceHolder(), getContext());
        Utils.forceSpeakDefault(CameraRecorder.getInstance().getCameraName());
    }

    /**
     * Gates spoken face prompts. It is cleared while dialogs or recognitions run and restored by
     * their callbacks, onResume and handleSingleTap.
     */
    private boolean ready = true;
    /**
     * Set by startCapture in mainMode 2 to block overlapping captures. The word loop and the timer
     * also skip while it is set.
     */
    private boolean recognizing = false;
    /**
     * handleSingleTap's guard against a second capture; cleared by the takePicture callback and
     * the failure paths.
     */
    private boolean capturing = false;
    /**
     * The start of the five-second quiet period for face prompts. User actions refresh it.
     */
    private long lastActionTime = 0;

    public int getRecordMode() {
        return videoMode;
    }

    public void toggleRecording() {
        // During a videoMode 1 recording this pauses it and asks whether to cancel. Otherwise it
        // toggles the torch.
        lastActionTime = System.currentTimeMillis();
        if (videoMode == 1 && CameraRecorder.getInstance().isRecording()) {
            CameraRecorder.getInstance().pauseRecording();
            ready = false;
            ConfirmDialog.open(getActivity(), "当前正在录像，是否取消本次录像？", confirmed -> {
                if (confirmed) {
                    CameraRecorder.getInstance().stopRecording(true);
                }
                ready = true;
            });
        } else {
            CameraRecorder.getInstance().toggleTorch();
        }
    }

    public void openRecordPage() {
        // While recording, it pauses and opens the record page for result 9109, which
        // onActivityResult handles. Otherwise it opens camera settings.
        lastActionTime = System.currentTimeMillis();
        if (videoMode == 1 && CameraRecorder.getInstance().isRecording()) {
            CameraRecorder.getInstance().pauseRecording();
            ready = false;

            Intent intent = new Intent(getContext(), ShellActivity.class);
            intent.putExtra("mode", ShellActivity.VIDEO_RECORD);
            startActivityForResult(intent, 9109);
        } else {
            ShellActivity.launch(getContext(), ShellActivity.CAMERA_SETTINGS);
        }
    }

    public void handleSingleTap() {
        // Live dialogue (mainMode 1 with videoMode 2) opens the dialog with no image. Otherwise
        // videoMode 1 toggles recording. Plain photo mode (mainMode 0, videoMode 0) captures with
        // no checks. Other modes need the OCR model, and mainMode 1 also needs a login unless
        // engineMode is 1.
        Log.d("zhiyuan","Enter into this handleSingleTap");
        if(mainMode == 1&&videoMode == 2)//实时对话模式

        {
            if (DMRMBApplication.getInstance().needsOcrModel()) {
                if (engineMode != 1) {
                    if (!checkCloudLogin(getActivity())) {
                        return;
                    }
                }
                ready= false;
                showResultDialog(null,false);
            } else {
                Utils.speakDefault("正式版用户才可使用此功能！");
                return;
            }
        }else{
            ready = true;
            lastActionTime = System.currentTimeMillis();
            Log.d("zhiyuan","Enter into this handleSingleTap and isVideoRecorderMode:"+videoMode);
            if (videoMode == 1) {
                CameraRecorder.getInstance().toggleRecording(cameraView.getSurfaceHolder());
            } else {
                if (mainMode != 0 || videoMode != 2) {
                    if (mainMode != 0) {
                        if (DMRMBApplication.getInstance().needsOcrModel()) {
                            if (mainMode == 1) {
                                if (engineMode != 1) {
                                    if (!checkCloudLogin(getActivity())) {
                                        return;
                                    }
                                }
                            }
                        } else {
                            Utils.speakDefault("正式版用户才可使用此功能！");
                            return;
                        }
                    }
                } else {
                    if (DMRMBApplication.getInstance().needsOcrModel()) {
                    } else {
                        Utils.speakDefault("正式版用户才可使用此功能！");
                        return;
                    }
                }
                // A capture in progress makes repeated taps do nothing.
                if (capturing) {
                    return;
                }
                capturing = true;
                startCapture();
            }
        }
    }

    public boolean isFrontCamera() {
        return CameraRecorder.getInstance().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private boolean resumed = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9109) {
            ready = true;
            if (resultCode == Activity.RESULT_OK && data != null) {
                int op = data.getIntExtra("video_op_action", 0);

                if (op == 1 && videoMode == 1 && cameraView != null) {
                    uiHandler.postDelayed(() -> {
                        if (getActivity() != null && isAdded()) {
                            CameraRecorder.getInstance().toggleRecording(cameraView.getSurfaceHolder());
                        }
                    }, 400);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            return rootView;
        }
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootView = inflater.inflate(R.layout.activity_face, container, false);
        cameraView = rootView.findViewById(R.id.camera_surfaceview);
        faceView = rootView.findViewById(R.id.face_view);
        rootView.findViewById(R.id.face_textview).setVisibility(View.GONE);
        recordTimeText = rootView.findViewById(R.id.tv_video_recorder);
        if (!DeviceUtil.isGpsEnabled(getContext()) && FaceSettings.isPictureAddressOpen(getContext())){
            Utils.forceSpeakDefault("请打开位置信息");
        }
        announceHelp();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        int mainMode = sp.getInt("MAIN_MODE", 0);
        loadSettings(getActivity(), mainMode);

        // Registers this fragment as the recorder's callback, which receives onText, onImage,
        // onImageResult, onStateChanged and onPreviewStarted.
        CameraRecorder.getInstance().setCallback(this);
        HeartbeatTimer.getInstance().start();
        // Built once here. recognizePhoto shows and dismisses it for non-local engines, and
        // onPause dismisses it.
        loadingDialog = LoadingDialog.showDialog(getActivity(),"正在识别",false,false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets to the back camera so the next open starts from it.
        CameraRecorder.getInstance().setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraRecorder.getInstance().stopRecording(true);
        HeartbeatTimer.getInstance().stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("zhiyuan","FaceCameraFragment onPause"+resumed);

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!resumed) {
            return;
        }
        resumed = false;
        paused = true;

        // The loops and face detection stop before the camera is released, since both use the
        // camera.
        stopAutoRecognize();
        stopFaceDetection();
        uiHandler.removeMessages(1);
        CameraRecorder.getInstance().releaseCamera();
        cameraView.getHolder().removeCallback(cameraView);
        DMRMBApplication.getInstance().stopVoiceService();

        MessageHelper.getInstance().stop();
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.onBackPressed();
        }
        if (CameraRecorder.getInstance().isRecording()) {
            CameraRecorder.getInstance().pauseRecording();
        }
    }

    private LoadingDialog loadingDialog;

    @Override
    public void onResume() {
        super.onResume();
        if (resumed) {
            return;
        }
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        recognizing = false;

        resumed = true;
        ready = true;
        lastActionTime = System.currentTimeMillis();
        faceSupported = FaceSettings.isFaceDetect(getContext());
        if (paused) {
            setupSurface();
            Fusion.syncTTS(getModeName());
        }
        paused = false;
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 10000);
        startAutoRecognize();
    }
}
