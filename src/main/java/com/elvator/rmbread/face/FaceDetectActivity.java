/*
 * Runs a camera screen that takes photos or records video and speaks what the front or back camera
 * sees. Camera detection results reach a Handler as message 0. The Handler drives spoken face
 * reports, a five-second no-face and location tick (message 1), and a once-a-second recording
 * timer label (message 2). Keys and gestures are routed to a small set of action methods, which
 * act through the shared CameraRecorder singleton. The shared state is the latest face array, the
 * photo or record mode flag, and several flags that hold speech back while the user acts, a dialog
 * is open or the spoken guide is playing. Face detection is started when the preview starts and
 * stopped before the camera is released or switched.
 */
package com.elvator.rmbread.face;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import lib.support.speech.SpeakService;

import com.alibaba.fastjson.JSON;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.GestureController;
import com.elvator.common.MessageHelper;
import com.elvator.common.PluginChecker;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.face.util.DeviceUtil;
import com.elvator.rmbread.face.util.HeartbeatTimer;
import com.elvator.rmbread.face.util.ScreenHelper;
import com.elvator.rmbread.main.PhotosActivity;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.rx.RxEventUtil;
import com.elvator.rmbread.main.rx.events.FaceDetectRefreshEvent;
import com.elvator.rmbread.main.callback.RecognizeCallback;
import com.elvator.rmbread.ocr.entity.PhotoInfo;
import com.elvator.rmbread.ocr.entity.VideoInfo;
import com.elvator.rmbread.video.IjkPlayerActivity;
import com.elvator.support.Fusion;
import com.elvator.rmbread.ocr.posttask.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.rmbread.ocr.posttask.IAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the RecognizeCallback that CameraRecorder reports preview and recording state to,
 * registered in onCreate.
 */
public class FaceDetectActivity extends TouchFormActivity implements RecognizeCallback {
    private CameraSurfaceView cameraSurfaceView;
    private FaceView faceView;
    /**
     * Latest detected faces, written by message 0 and cleared by stopFaceDetection; the no-face
     * tick and updateFaceStatus read it.
     */
    private Camera.Face[] faces;
    private TextView faceHintView;
    private TextView videoRecordView;
    private RxEventUtil rxEventUtil;

    private SpeakService speakService = null;
    /**
     * Set only when onCreate itself binds the speech service, so onDestroy unbinds just that
     * binding.
     */
    private boolean speakBound;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            speakService = SpeakService.Stub.asInterface(iBinder);
            // Hands the connected service to the shared MessageHelper, then speaks the welcome
            // guide that could not be spoken before a service existed.
            MessageHelper.getInstance().setSpeakService(speakService, FaceDetectActivity.this, serviceConnection);
            announceMode(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            speakService = null;
            MessageHelper.getInstance().setSpeakService(speakService, FaceDetectActivity.this, serviceConnection);
        }
    };

    /**
     * Time of the last user action or spoken report; every spoken report waits until more than
     * 5000 ms have passed since it.
     */
    private long lastActionTime = 0;

    /**
     * Cleared while a recording confirm dialog is open, so face reports do not talk over the
     * dialog.
     */
    private boolean canNotify = true;
    /**
     * True while the welcome guide is being spoken; face and no-face reports are held back until
     * the speech callback clears it.
     */
    private boolean speaking = false;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Message 0 carries a face array in obj; the overlay is always updated, but
                    // speech also needs no guide speech, no active unpaused recording, more than 5
                    // s since the last action, and no open dialog.
                    faces = (Camera.Face[]) msg.obj;
                    faceView.setFaces(faces);
                    if (faces != null && faces.length != 0) {
                        if (!speaking) {
                            if (!CameraRecorder.getInstance().isRecording() || CameraRecorder.getInstance().isPaused()) {
                                if (System.currentTimeMillis() - lastActionTime > 5000 && canNotify) {
                                    lastActionTime = System.currentTimeMillis();
                                    announceFaces(faces);
                                }
                            }
                        }
                    }
                }
                break;

                // Message 1 is a self-rescheduling 5 s tick, first sent from onResume and removed
                // on pause or while the photo viewer is open.
                case 1: {
                    if (!faceDetectSupported) {
                        // Once detection is known to be unsupported, the tick ends here and is not
                        // re-sent, which stops location restarts too.
                        handler.removeMessages(1);
                        break;
                    }
                    DMRMBApplication.getInstance().restartLocation();
                    if (!speaking) {
                        if (!CameraRecorder.getInstance().isRecording() || CameraRecorder.getInstance().isPaused()) {
                            // Speaks the no-face message only when the last face array is null or
                            // empty and the same throttle as message 0 passes.
                            if ((faces == null || faces.length == 0) && System.currentTimeMillis() - lastActionTime > 5000 && canNotify) {
                                lastActionTime = System.currentTimeMillis();
                                MessageHelper.getInstance().speak("无面孔");
                            }
                        }
                    }
                    handler.sendEmptyMessageDelayed(1, 5000);
                }
                break;

                // Message 2 refreshes the recording label every second while recording and hides
                // it once recording stops, which ends the chain.
                case 2: {
                    if (videoRecordView == null) {
                        break;
                    }
                    if (CameraRecorder.getInstance().isRecording()) {
                        videoRecordView.setVisibility(View.VISIBLE);
                        // Splits milliseconds into unpadded fields, e.g. 3,725,000 ms gives h=1,
                        // m=(3,725,000-3,600,000)/60,000=2, s=5, shown as 1:2:5; the hour field is
                        // left out when it is zero.
                        int len = (int) CameraRecorder.getInstance().getRecordedDuration();
                        int h = len / (60 * 60 * 1000);
                        int m = (len - h * 60 * 60 * 1000) / (60 * 1000);
                        int s = (len - h * 60 * 60 * 1000 - m * 60 * 1000) / 1000;
                        StringBuilder sb = new StringBuilder();
                        sb.append(CameraRecorder.getInstance().isPaused() ? "暂停录像" : "正在录像");
                        if (h > 0) {
                            sb.append(h).append(":");
                        }
                        sb.append(m).append(":").append(s);
                        videoRecordView.setText(sb.toString());
                        handler.sendEmptyMessageDelayed(2, 1000);
                    } else {
                        videoRecordView.setVisibility(View.GONE);
                    }
                }
                break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private FaceDetectForwarder faceDetectListener = null;
    private boolean faceDetectSupported = true;
    private boolean paused = false;

    private boolean recordMode = false;

    /**
     * Refuses to leave record mode while a recording is active; otherwise it flips the mode,
     * stores it in FaceSettings, speaks the new mode and refreshes the hint text without the full
     * guide.
     */
    private void toggleMode() {
        if (recordMode) {
            if (CameraRecorder.getInstance().isRecording()) {
                MessageHelper.getInstance().speak("正在录像，请先结束录像！");
                return;
            } else {
                recordMode = false;
            }
        } else {
            recordMode = true;
        }
        FaceSettings.setVideoRecordMode(this, recordMode);
        MessageHelper.getInstance().speak(recordMode ? "录像模式" : "拍照模式");
        announceMode(false);
    }

    /**
     * Sets the label passed to setSavePath before shooting: a face description when detection is
     * on, null when it is off.
     */
    private void startPhotoCapture() {
        if (faceDetectSupported) {
            updateFaceStatus();
        } else {
            CameraRecorder.getInstance().setSavePath(null);
        }
        CameraRecorder.getInstance().takePicture(() -> {

        });
    }

    @SuppressLint("NewApi")
    private void announceFaces(Camera.Face[] detectedFaces) {
        if (detectedFaces == null || detectedFaces.length == 0) {
            return;
        }
        if (detectedFaces.length > 1) {
            MessageHelper.getInstance().speak(detectedFaces.length + "个面孔");
            return;
        }
        final Point size = ScreenHelper.getScreenSize(this);
        Rect rect = detectedFaces[0].rect;
        // Area is compared with fractions of the screen's pixel area: for a 1080x1920 screen
        // (2,073,600), an area above 1,036,800 and below the whole is a large face, above 691,200
        // a medium one, otherwise a small one.
        int faceWidth = Math.abs(rect.left - rect.right);
        int faceHeight = Math.abs(rect.top - rect.bottom);
        long screenSize = size.x * size.y;
        long faceSize = faceWidth * faceHeight;
        StringBuffer sb = new StringBuffer();
        sb.append(faceSize > screenSize / 2 && faceSize < screenSize ? "大脸" : faceSize > screenSize / 3 ? "中脸" : "小脸");
        String sizeText = sb.toString();

        //　手机上面的方位和DM的显示面孔的方位不一样
        int left = Math.abs(rect.left + rect.right);
        // The sums are twice each centre coordinate, so they measure how far the face centre lies
        // from the middle of the detection area on each axis.
        int top = Math.abs(rect.top + rect.bottom);
        int horzOffset = size.x / 4, vertOffset = size.y / 4;
        boolean isBackCamera = CameraRecorder.getInstance().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK;
        sb = new StringBuffer();
        // The vertical sum is tested against a quarter of the screen width and chooses the left or
        // right word. E.g. left=-200, right=200, top=-300, bottom=100 gives top sum 200, below
        // 1080/4=270, so that part is the centred word.
        if (top <= horzOffset) {
            sb.append("正");
        } else {
            // Which side word is used depends on the sign of the centre, the camera facing and the
            // DM device check, because the two screens show faces in different orientations.
            sb.append(Math.abs(rect.top) < Math.abs(rect.bottom) ? (DeviceUtil.isDmDevice() && !isBackCamera ? "右" : "左") : (!DeviceUtil.isDmDevice() || isBackCamera ? "右" : "左"));
        }
        // The horizontal sum is tested against a quarter of the screen height and chooses above or
        // below. In the same example the sum 0 is centred, so both centred words combine and
        // become the middle word.
        if (left <= vertOffset) {
            sb.append("边");
        } else {
            sb.append(Math.abs(rect.right) > Math.abs(rect.left) ? (!isBackCamera && !DeviceUtil.isDmDevice() ? "上方" : "下方") : (isBackCamera || DeviceUtil.isDmDevice() ? "上方" : "下方"));
        }
        if ("正边".equals(sb.toString())) {
            sb = new StringBuffer();
            sb.append("中间");
        }
        MessageHelper.getInstance().speak(sizeText + "在" + sb.toString());
    }

    /**
     * Called for each FaceDetectRefreshEvent; it re-reads the stored mode and acts only when it
     * differs from the current one, so repeated events stay silent.
     */
    private void onRecordModeChanged(Object object) {
        if (FaceSettings.isVideoRecordMode(this) != recordMode) {
            recordMode = FaceSettings.isVideoRecordMode(this);
            announceMode(false);
        }
    }

    /**
     * Always refreshes the on-screen guide text; with welcome set, it also speaks either the full
     * guide or just a short tap prompt, as FaceSettings chooses.
     */
    private void announceMode(boolean welcome) {
        String guide;
        // Keyboard mode and touch mode get different guide texts, which describe the key or
        // gesture bindings set up in onKeyDown and onCreate.
        if (PluginChecker.isKeyboardMode()) {
            if (!recordMode) {
                guide = "拍照界面，请对准摄像头，上光标切换前后摄像头，下光标打开关闭闪光灯，左光标切换到录像模式，确认键开始拍照，音量键放大或缩小拍摄倍数，右光标打开设置界面";
            } else {
                guide = "录像界面，请对准摄像头，上光标切换前后摄像头，下光标打开关闭闪光灯，左光标切换到拍照模式，确认键开始录像，音量键放大或缩小拍摄倍数，右光标打开设置界面";
            }
        } else {
            if (!recordMode) {
                guide = "拍照界面，请对准摄像头，单指上划切换前后摄像头，单指下划打开关闭闪光灯，右划打开设置界面，单击开始拍照，音量键放大或缩小拍摄倍数。双指上下滑动切换到录像模式。";
            } else {
                guide = "录像界面，请对准摄像头，单指上滑切换前后摄像头，单指下滑打开（或关闭）闪光灯，右滑打开设置界面，单击开始录像，音量键放大或缩小拍摄倍数，双指上下滑动切换到拍照模式。";
            }
        }
        faceHintView.setText("此界面为" + guide);
        if (welcome) {
            if (FaceSettings.isSpeakPrompt(this)) {
                speaking = true;
                // Raises speaking for the length of the guide; the completion callback is the only
                // place that lowers it again.
                MessageHelper.getInstance().speakInMode(0, guide, (dialog, which) -> {
                    speaking = false;
                });
            } else {
                MessageHelper.getInstance().speak(recordMode ? "点击录制" : "点击拍照");
            }
        }
    }

    /**
     * Adds the surface view back as its own holder callback; onResume calls it only after onPause
     * has removed it.
     */
    private void setupSurface() {
        SurfaceHolder surfaceHolder = cameraSurfaceView.getHolder();
        surfaceHolder.setKeepScreenOn(true);
        cameraSurfaceView.setFocusable(true);
        cameraSurfaceView.setBackgroundColor(40);
        surfaceHolder.addCallback(cameraSurfaceView);
    }

    @SuppressLint("NewApi")
    private void updateFaceStatus() {
        String faceStatus = "";
        if (faces != null && faces.length != 0) {
            if (faces.length > 1) {
                CameraRecorder.getInstance().setSavePath(faces.length + "个面孔");
                return;
            }
            final Point size = ScreenHelper.getScreenSize(this);
            Rect rect = faces[0].rect;
            int faceWidth = Math.abs(rect.left - rect.right);
            int faceHeight = Math.abs(rect.top - rect.bottom);
            long screenSize = size.x * size.y;
            long faceSize = faceWidth * faceHeight;
            StringBuffer sb = new StringBuffer();
            sb.append(faceSize > screenSize / 2 && faceSize < screenSize ? "大脸" : faceSize > screenSize / 3 ? "中脸" : "小脸");
            faceStatus = sb.toString();
        }

        CameraRecorder.getInstance().setSavePath(faceStatus);
    }

    /**
     * Shared by the down key and one gesture: during recording it pauses and asks whether to
     * discard; otherwise it toggles the torch.
     */
    private void cancelRecording() {
        if (recordMode && CameraRecorder.getInstance().isRecording()) {
            CameraRecorder.getInstance().pauseRecording();
            canNotify = false;
            // stopRecording(true) is used on the discard paths; canNotify comes back on either
            // answer, so reports resume even when the user declines.
            ConfirmDialog.open(this, "您确定取消本次录像吗？", (confirmed) -> {
                if (confirmed) {
                    CameraRecorder.getInstance().stopRecording(true);
                }
                canNotify = true;
            });
        } else {
            CameraRecorder.getInstance().toggleTorch();
        }
    }

    /**
     * While recording, leaving needs a confirmation that discards the video before going back; a
     * declined dialog leaves the recording paused.
     */
    private void exitActivity() {
        if (recordMode && CameraRecorder.getInstance().isRecording()) {
            CameraRecorder.getInstance().pauseRecording();
            canNotify = false;
            ConfirmDialog.open(this, "现在退出，将放弃本次录像，是否退出？", "退出", (confirmed) -> {
                if (confirmed) {
                    CameraRecorder.getInstance().stopRecording(true);
                    onBackPressed();
                }
                canNotify = true;
            });
        } else {
            onBackPressed();
        }
    }

    /**
     * During recording this action ends recording and keeps the video (stopRecording(false))
     * rather than opening settings; settings open only when nothing is recording.
     */
    private void openSettings() {
        if (recordMode && CameraRecorder.getInstance().isRecording()) {
            CameraRecorder.getInstance().pauseRecording();
            canNotify = false;
            ConfirmDialog.open(this, "您确定结束录像并保存视频吗？", (confirmed) -> {
                if (confirmed) {
                    CameraRecorder.getInstance().stopRecording(false);
                }
                canNotify = true;
            });
        } else {
            ShellActivity.launch(this, ShellActivity.API_SETTINGS);
        }
    }

    /**
     * The shutter starts or stops recording in record mode and takes a photo in photo mode.
     */
    private void shutterAction() {
        if (recordMode) {
            CameraRecorder.getInstance().toggleRecording(cameraSurfaceView.getSurfaceHolder());
        } else {
            startPhotoCapture();
        }
    }

    /**
     * Stretches the preview surface to the full screen size reported by ScreenHelper.
     */
    private void resizePreview() {
        final ViewGroup.LayoutParams params = cameraSurfaceView.getLayoutParams();
        Point point = ScreenHelper.getScreenSize(this);
        params.width = point.x;
        params.height = point.y;
        cameraSurfaceView.setLayoutParams(params);
    }

    /**
     * Does nothing during recording; otherwise it loads this app's album media of the current mode
     * in a dialog-backed background task.
     */
    private void loadMediaList() {
        if (CameraRecorder.getInstance().isRecording()) {
            return;
        }
        AsyncTaskDialog.open(this, null, "获取" + (recordMode ? "视频" : "图片"), new IAsyncTask() {
            private List<VideoInfo> videos = new ArrayList<>();
            private List<PhotoInfo> photos = new ArrayList<>();
            private VideoInfo firstVideo;
            private PhotoInfo firstPhoto;
            @Override
            public void onCanceled() {
            }

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                String albumDir = MediaFileUtil.getAlbumDir();
                ContentResolver resolver = FaceDetectActivity.this.getContentResolver();
                Cursor cursor;
                if (recordMode) {
                    // Only mp4 rows whose path contains the album directory are read, newest
                    // first; each video's details come from JSON stored in the description column,
                    // and rows without it are skipped.
                    cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "mime_type=? and _data like ?"
                            , new String[] { "video/mp4", "%" + albumDir + "%" }, "date_added desc");
                    if (cursor != null) {
                        while(cursor.moveToNext()) {
                            String desc = cursor.getString(cursor.getColumnIndex("description"));
                            if (Fusion.isEmpty(desc)) {
                                continue;
                            }
                            VideoInfo info = JSON.parseObject(desc, VideoInfo.class);
                            if (info.isExists()) {
                                if (firstVideo == null) {
                                    firstVideo = info;
                                }
                                videos.add(info);
                            }
                        }
                        cursor.close();
                    }
                } else {
                    // Photo rows are JPEGs from the album directory; a row is kept only if
                    // findPhotoInfo returns non-null and the file exists.
                    cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "mime_type=? and _data like ?",
                            new String[] { "image/jpeg", "%" + albumDir + "%" }, "date_added desc");
                    if (cursor != null) {
                        while(cursor.moveToNext()) {
                            PhotoInfo info = MediaFileUtil.findPhotoInfo(cursor);
                            if (info != null && info.isExists()) {
                                if (firstPhoto == null) {
                                    firstPhoto = info;
                                }
                                photos.add(info);
                            }
                        }
                        cursor.close();
                    }
                }
                // Returns -1 when nothing usable was found and 200 otherwise; only one of the two
                // lists is filled, based on recordMode.
                if (firstVideo == null && firstPhoto == null) {
                    return -1;
                }
                return 200;
            }

            @Override
            public boolean onFail(int code) {
                String hint = "没有" + (recordMode ? "视频" : "图片");
                // Speaks that there are no videos or no pictures, matching the current mode.
                Fusion.syncTTS(hint);
                return true;
            }

            @Override
            public boolean onSuccess() {
                if (firstVideo != null) {
                    PhotosActivity.launchVideoPlayer(FaceDetectActivity.this, videos, firstVideo);
                } else {
                    stopFaceDetection();
                    handler.removeMessages(1);
                    // Detection and the no-face tick are paused while the viewer is open and
                    // restored on dismiss. firstPhoto is always the first element added, so the
                    // start index is 0.
                    PhotoViewerDialog.open(FaceDetectActivity.this, photos.indexOf(firstPhoto), photos, new PhotoViewerDialog.PhotoViewerListener() {
                        @Override
                        public void onDismissed() {
                            startFaceDetection();
                            handler.sendEmptyMessageDelayed(1, 5000);
                            String hint = recordMode ? "录像界面" : "拍照界面";
                            Fusion.syncTTS(hint);
                        }

                        @Override
                        public void onPhotoDeleted(PhotoInfo info) {
                        }
                    });
                }
                return true;
            }
        }, false);
    }


    @SuppressLint("NewApi")
    private void startFaceDetection() {
        if (!faceDetectSupported) {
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
            // The listener is registered once per camera; stopFaceDetection resets it to null
            // when the camera goes away.
            if (faceDetectListener == null) {
                faceDetectListener = new FaceDetectForwarder(this, handler);
                CameraRecorder.getInstance().getCamera().setFaceDetectionListener(faceDetectListener);
            }
            try {
                CameraRecorder.getInstance().getCamera().startFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (faceDetectSupported) {
                // A camera that reports zero detectable faces turns the setting off for good and
                // warns once; later calls return at the first check.
                FaceSettings.setFaceDetect(this, false);
                faceDetectSupported = false;
                MessageHelper.getInstance().speakWarning("此手机不支持人脸检测，人脸检测功能无法使用！");
            }
        }
    }

    @SuppressLint("NewApi")
    private void stopFaceDetection() {
        faces = null;
        Camera.Parameters params = CameraRecorder.getInstance().getParameters();
        if (params != null && params.getMaxNumDetectedFaces() > 0) {
            // The listener reference is dropped so that startFaceDetection registers it again on
            // whatever camera is open next.
            faceDetectListener = null;
            CameraRecorder.getInstance().getCamera().setFaceDetectionListener(null);
            CameraRecorder.getInstance().getCamera().stopFaceDetection();
            faceView.clearFaces();
        }
    }

    /**
     * During recording the up action does not switch cameras: a paused recording opens its
     * temporary file in the player, and an active one does nothing.
     */
    private void switchCamera() {
        if (CameraRecorder.getInstance().isRecording()) {
            if (CameraRecorder.getInstance().isPaused()) {
                File tempVideo = CameraRecorder.getInstance().getTempVideoFile();
                if (tempVideo != null) {
                    IjkPlayerActivity.start(this, tempVideo.getAbsolutePath(), "录像");
                }
            }
            return;
        }
        // Detection must stop while the old camera is still open, because stopFaceDetection calls
        // it.
        stopFaceDetection();
        int facing = CameraRecorder.getInstance().getCameraFacing();
        // Camera facing is 0 for back and 1 for front, so (facing + 1) % 2 swaps them; the preview
        // restart then starts detection again through onPreviewStarted.
        int newFacing = (facing + 1) % 2;
        CameraRecorder.getInstance().releaseCamera();
        CameraRecorder.getInstance().setCameraFacing(newFacing);
        CameraRecorder.getInstance().openCamera();
        CameraRecorder.getInstance().startPreview(cameraSurfaceView.getSurfaceHolder(), this);
        Fusion.syncForceTTS(CameraRecorder.getInstance().getCameraName());
    }

    @Override
    public void onPreviewStarted() {
        startFaceDetection();
    }

    @Override
    public void onImage(Bitmap bm) {

    }

    @Override
    public void onImageResult(Bitmap bm, String resultPath, boolean animate) {

    }

    @Override
    public void onText(String text) {
        startFaceDetection();
    }

    @Override
    public void onStateChanged(boolean recording, boolean paused) {
        handler.post(() -> {
            handler.removeMessages(2);
            handler.sendEmptyMessage(2);
        });
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_face);

        // The stored mode is read before announceMode, so the guide matches the saved mode.
        recordMode = FaceSettings.isVideoRecordMode(this);

        cameraSurfaceView = findViewById(R.id.camera_surfaceview);
        faceView = findViewById(R.id.face_view);
        faceHintView = findViewById(R.id.face_textview);
        videoRecordView = findViewById(R.id.tv_video_recorder);
        GestureController gestureController = new GestureController(this, cameraSurfaceView);
        gestureController.setDefaultHandling(false);
        // Each action gesture stamps lastActionTime before acting, pushing spoken reports back by
        // 5 s; the mode toggle and media gestures do not.
        gestureController.registerGesture(20, (event, target) -> {
            lastActionTime = System.currentTimeMillis();
            shutterAction();
        });
        gestureController.registerGesture(1, (event, target) -> {
            lastActionTime = System.currentTimeMillis();
            switchCamera();
        });
        gestureController.registerGesture(2, (event, target) -> {
            lastActionTime = System.currentTimeMillis();
            cancelRecording();
        });
        gestureController.registerGesture(4, (event, target) -> {
            lastActionTime = System.currentTimeMillis();
            openSettings();
        });
        gestureController.registerGesture(3, (event, target) -> {
            lastActionTime = System.currentTimeMillis();
            exitActivity();
        });
        gestureController.registerGesture(-11, (event, target) -> toggleMode());
        gestureController.registerGesture(-10, (event, target) -> toggleMode());

        gestureController.registerGesture(-8, (event, target) -> loadMediaList());

        // Warns when photo addresses are enabled but GPS is off.
        if (!DeviceUtil.isGpsEnabled(FaceDetectActivity.this) && FaceSettings.isPictureAddressOpen(FaceDetectActivity.this)) {
            MessageHelper.getInstance().speakWarning("请打开位置信息");
        }

        announceMode(true);
        resizePreview();

        CameraRecorder.getInstance().setCallback(this);
        HeartbeatTimer.getInstance().start();
        // Binds the speech service only when MessageHelper does not already hold one; the guide is
        // spoken again once the connection arrives.
        if (MessageHelper.getInstance().getSpeakService() == null) {
            Intent intent = new Intent();
            intent.setAction("com.elvator.phoneapp.SpeakServiceForApp");
            intent.setPackage("com.elvator.phoneapp");
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            speakBound = true;
        }
        // Listens for FaceDetectRefreshEvent so a mode change made elsewhere, such as in settings,
        // is picked up while this screen is open.
        rxEventUtil = new RxEventUtil.Builder(this::onRecordModeChanged)
                .addObservable(FaceDetectRefreshEvent.class)
                .register()
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CameraRecorder.getInstance().setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraRecorder.getInstance().stopRecording(true);
        HeartbeatTimer.getInstance().stop();
        CameraRecorder.getInstance().setBusy(false);
        // Unbinds whenever onCreate bound, connected or not: a binding is released only so.
        if (speakBound) {
            unbindService(serviceConnection);
        }

        if (rxEventUtil != null) {
            rxEventUtil.unRegisterEvents();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastActionTime = System.currentTimeMillis();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                shutterAction();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelRecording();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: /*{整机按键}*/
                toggleMode();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: /*{整机按键}*/
                openSettings();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                switchCamera();
                return true;
            case KeyEvent.KEYCODE_BACK:
                exitActivity();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CameraRecorder.getInstance().zoom(false);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                CameraRecorder.getInstance().zoom(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        stopFaceDetection();
        handler.removeMessages(1);
        CameraRecorder.getInstance().releaseCamera();
        cameraSurfaceView.getHolder().removeCallback(cameraSurfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastActionTime = System.currentTimeMillis();
        faceDetectSupported = FaceSettings.isFaceDetect(this);
        if (paused) {
            setupSurface();
            MessageHelper.getInstance().speak(recordMode ? "录像界面" : "拍照界面");
        }
        handler.sendEmptyMessageDelayed(1, 10000);
    }
}
