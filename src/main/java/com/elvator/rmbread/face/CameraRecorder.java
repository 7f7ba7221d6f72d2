/*
 * Wraps the legacy android.hardware.Camera as a single shared instance that runs the preview,
 * takes still photos, turns cached preview frames into bitmaps for recognition, and records video
 * in pausable segments. openCamera must run first, then startPreview, which configures picture
 * size, preview size, orientation and flash and starts feeding frames into onPreviewFrame.
 * captureFrame and grabPreviewBitmap read the latest cached NV21 buffer. Recording hands the
 * camera to a MediaRecorder that writes one temp file per segment: pausing stops the recorder,
 * resuming starts a new file, and stopRecording or resolveOutputPath joins the files with
 * mp4parser. Results and state changes go out through the RecognizeCallback.
 */
package com.elvator.rmbread.face;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import com.coremedia.iso.boxes.Container;
import com.elvator.common.EffectPlayer;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.callback.RecognizeCallback;
import com.elvator.rmbread.main.resolution.VideoResolution;
import com.elvator.rmbread.ocr.helper.FocusController;
import com.elvator.rmbread.ocr.helper.SoundPlayer;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.enumrate.ModelCameraDuration;
import com.elvator.rmbread.video.VideoFileUtils;
import com.elvator.support.Fusion;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import rx.functions.Action0;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the FocusController trigger listener, so the controller can ask for a focus-and-capture,
 * and as the preview callback, so every preview frame is cached.
 */
public class CameraRecorder implements FocusController.AutoTriggerListener, PreviewCallback {
    /**
     * Created lazily by getInstance; nothing ever sets it back to null.
     */
    private static CameraRecorder instance;

    /**
     * Set by startPreview and by pictureCallback's restart, and cleared only by releaseCamera.
     * autoFocus, takePicture and startRecording check it first.
     */
    public boolean previewing = false;

    /**
     * Width and height that captureFrame and grabPreviewBitmap use to read the NV21 buffer. It is
     * taken from the parameters requested in startPreview.
     */
    Camera.Size previewSize;
    /**
     * Latest buffer from onPreviewFrame. It is replaced on every frame and read without copying.
     */
    private byte[] previewFrame;

    /**
     * Passed to Camera.open. It also selects the mirroring in the bitmap paths, the orientation
     * entries and the per-facing settings keys.
     */
    private int cameraFacing = CameraInfo.CAMERA_FACING_BACK;

    private String savePath;
    private RecognizeCallback callback;

    /**
     * Filled by applyPictureSize. startPreview passes it to setPictureSize and uses its aspect to
     * choose the preview size.
     */
    private int pictureWidth;
    int pictureHeight;

    private SoundPlayer soundPlayer;
    private Camera camera;

    /**
     * Target of the merge in stopRecording. A fresh path is chosen by startRecording, and
     * stopRecording clears it.
     */
    private String videoPath;
    private MediaRecorder recorder;
    private Camera.Parameters parameters;
    /**
     * Elapsed-realtime stamp of the last toggle that was accepted; toggleRecording uses it to
     * ignore rapid repeats.
     */
    private long lastToggleTime = 0;
    private boolean paused;
    private boolean recording;
    /**
     * True from the start of a recorder launch until pause, stop or resolveOutputPath clears it.
     * While it is true, onTrigger does nothing.
     */
    private boolean starting = false;
    /**
     * Milliseconds from every segment closed by pauseRecording. segmentStart is the
     * elapsedRealtime at which the running segment began.
     */
    private long baseDuration;
    private long segmentStart;
    /**
     * Segment files in recording order. The list size names the next file, and mergeSegments joins
     * the files in this order.
     */
    private final List<File> segmentFiles = new ArrayList<>();
    private boolean busy = false;

    /**
     * Together with busy, gates onTrigger. Both are set only from outside through their setters.
     */
    private boolean focusEnabled = false;
    private Context context;
    private FocusController focusController;

    private CameraRecorder() {
        // 创建后未被使用的空拍照回调
        new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };
    }

    /**
     * Bound to the looper of the thread that first calls getInstance. requireNonNull throws if
     * that thread has no Looper, and every delayed task below runs on that thread.
     */
    private final Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Ignores the success flag. One second after focusing ends, it unlocks the focus controller
     * and cancels autofocus, which lets onTrigger fire again.
     */
    private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera mCamera) {
            handler.postDelayed(() -> {
                focusController.unlock();
                if (camera != null) {
                    camera.cancelAutoFocus();
                }
            }, 1000);
        }
    };

    /**
     * 快门回调
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            if (soundPlayer != null) {
                soundPlayer.playSound(R.raw.shutter);
            }
        }
    };

    /**
     * 图片回调，用于拍照
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The camera stops its preview when it takes a picture, so the preview is restarted
            // here before the slow processing begins.
            CameraRecorder.this.camera.startPreview();
            previewing = true;

            Utils.forceSpeakDefault("拍摄完成！");
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;

            // RGB_565 uses two bytes per pixel instead of four, which halves the memory of the
            // full-size photo.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            // Rotation, compression and saving run on a pool thread. As a result, onText is called
            // from that thread, while onPostExecute calls onPreviewStarted on the main thread.
            AsyncTask<Bitmap, Void, Void> task = new AsyncTask<Bitmap, Void, Void>() {
                @Override
                protected Void doInBackground(Bitmap... params) {
                    Bitmap src = params[0];
                    Bitmap desc = src;
                    Matrix matrix = new Matrix();
                    // In portrait, a landscape-shaped photo is turned 90 degrees about its centre,
                    // and front-camera photos are also mirrored. A portrait-shaped front photo is
                    // only mirrored. In landscape, nothing is changed.
                    if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        if (desc.getWidth() > desc.getHeight()) {
                            matrix.setRotate(90f, desc.getWidth() / 2, desc.getHeight() / 2);
                            if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                                // 前置摄像头，旋转图片后，需要翻转
                                matrix.postScale(1, -1);
                            }
                            desc = Bitmap.createBitmap(desc, 0, 0, desc.getWidth(), desc.getHeight(), matrix, true);
                        } else if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                            // 前置摄像头，需要翻转
                            matrix.postScale(-1, 1);
                            desc = Bitmap.createBitmap(desc, 0, 0, desc.getWidth(), desc.getHeight(), matrix, true);
                        }
                    }
                    // createBitmap made a new bitmap only if a transform was applied. The source
                    // is recycled only then, so the bitmap still in use is never freed.
                    if (desc != src) {
                        src.recycle(); // 释放原来图片的内存
                        src = desc;
                    }
                    // 根据设置来压缩
                    desc = compressBitmap(src);
                    // 保存图片到文件
                    String fileName = MediaFileUtil.savePhoto(context, desc, savePath);
                    // compressBitmap returns its input unchanged at the top quality setting. The
                    // pre-compression bitmap is therefore recycled only when a new one was made.
                    if (src != desc) {
                        src.recycle(); // 释放原来图片的内存
                    }
                    desc.recycle(); // 释放原来图片的内存

                    if (callback != null) {
                        callback.onText(fileName);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (callback != null) {
                        callback.onPreviewStarted();
                    }
                }
            };
            // On API 11 and later, executeOnExecutor puts the task on the parallel pool instead of
            // the default serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
            } else {
                task.execute(bitmap);
            }
        }
    };

    /**
     * 根据设置压缩图片
     */
    private Bitmap compressBitmap(Bitmap desc) {
        // Round-trips the bitmap through JPEG at quality 50 for the middle setting and 20 for any
        // other non-top setting. The result keeps its width and height but loses detail, and the
        // caller recycles the input.
        String pictureQuality = FaceSettings.getPictureQuality(context);
        if ("高".equals(pictureQuality)) {
            return desc;
        }
        int compressQuality = "中".equals(pictureQuality) ? 50 : 20;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        desc.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Parses the raw size list string, for example "1920x1080,1280x720". A ratio of 0 asks for
     * 16:9 and 1 asks for 4:3. If the key is absent, the screen size is returned; if no entry has
     * the ratio, null is returned.
     */
    private Camera.Size pickPreviewSize(Context context, Camera.Parameters parameters, int ratio) {
        // 16:9
        boolean ratio169 = ratio == 0;

        String previewSizeValueString = parameters.get("preview-size-values");
        if (previewSizeValueString == null) {
            previewSizeValueString = parameters.get("preview-size-value");
        }
        if (previewSizeValueString == null) {
            return camera.new Size(getDisplayMetrics(context).widthPixels, getDisplayMetrics(context).heightPixels);
        }

        int w = 0;
        int h = 0;
        int minDiff = Integer.MAX_VALUE;
        for (String newSize : previewSizeValueString.split(",")) {
            newSize = newSize.trim();
            int dimPosition = newSize.indexOf('x');
            // Entries without an 'x' or with non-numeric parts are skipped, not treated as errors.
            if (dimPosition == -1) {
                continue;
            }
            int newX;
            int newY;
            try {
                newX = Integer.parseInt(newSize.substring(0, dimPosition));
                newY = Integer.parseInt(newSize.substring(dimPosition + 1));
            } catch (NumberFormatException nfe) {
                continue;
            }
            Point screenResolution = new Point(getDisplayMetrics(context).widthPixels, getDisplayMetrics(context).heightPixels);
            // Scores a size by its distance from the screen in pixels. For a 1080x2340 screen,
            // 1920x1080 scores 840 + 1260 = 2100. Only exact 16:9 (ratio 0) or 4:3 (ratio 1) sizes
            // may replace the best match so far, also on a tie.
            int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
            // On a tie with a matching ratio, the loop stops at once, so entries after that one
            // are never scored.
            if (newDiff == minDiff && (ratio169 ? 9 * newX == 16 * newY : ratio == 1 && 3 * newX == 4 * newY)) {
                w = newX;
                h = newY;
                break;
            } else if (newDiff < minDiff) {
                if (ratio169 && 9 * newX == 16 * newY) {
                    w = newX;
                    h = newY;
                    minDiff = newDiff;
                } else if (ratio == 1 && 3 * newX == 4 * newY) {
                    w = newX;
                    h = newY;
                    minDiff = newDiff;
                }
            }
        }
        // w and h stay 0 unless an entry of the requested ratio was found.
        if (w > 0 && h > 0) {
            return camera.new Size(w, h);
        }

        return null;
    }

    /**
     * Keeps the largest-area size that is exactly 16:9 or 4:3. For example, 4000x3000 (12,000,000
     * pixels) beats 1920x1080. It returns null if no size has either ratio.
     */
    private Camera.Size pickSizeByRatio(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width * 9 == size.height * 16 || size.height * 4 == size.width * 3) {
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * The calls follow MediaRecorder's required order: camera and sources, then output format,
     * then encoders, sizes and output file, then prepare, then start. The camera is unlocked first
     * so the recorder can take it over.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void startMediaRecorder(final SurfaceHolder surfaceHolder) {
        DMRMBApplication.getInstance().stopVoiceService();
        this.starting = true;
        try {
            // 解锁摄像头, Both objects must be first unlocked by camera.unlock().
            // The camera can only be used by one object at a time.
            camera.unlock();

            // Later segments reuse the same recorder. reset returns it to its initial state so it
            // can be configured again.
            if (recorder == null) {
                recorder = new MediaRecorder();
            } else {
                recorder.reset();
            }
            recorder.setCamera(camera); // 设置MediaRecorder的camera即可打开camera
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 麦克风
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioChannels(2);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); // Camera
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // 视频输出格式
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // 音频格式：AAC
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); // 视频格式：H264
            // Only in portrait, the hint uses the same third (back) or fourth (front) entry that
            // startPreview passes to setRotation.
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                int[] durations = ModelCameraDuration.getPreviewDuration();
                if (cameraFacing == CameraInfo.CAMERA_FACING_BACK) {
                    recorder.setOrientationHint(durations[2]);
                } else {
                    recorder.setOrientationHint(durations[3]);
                }
            }

            // The front camera always records at the high resolution. The back camera reads the
            // saved level and falls back to the level of the first supported resolution.
            VideoResolution videoResolution = VideoResolution.high;
            if (cameraFacing == CameraInfo.CAMERA_FACING_BACK) {
                VideoResolution lowestResolution = VideoResolution.supportedResolutions().get(0);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                videoResolution = VideoResolution.findByLevel(sharedPreferences.getInt("video_quality_2024", lowestResolution.getLevel()));
            }
            recorder.setVideoEncodingBitRate(videoResolution.getBitrate());
            recorder.setVideoSize(videoResolution.getWidth(), videoResolution.getHeight());

            // The file is named after the current segment count, so the first segment is 0.dmmp4
            // and the segment after one pause is 1.dmmp4.
            File segment = createSegmentFile();
            recorder.setOutputFile(segment.getPath()); // 输出文件
            recorder.setPreviewDisplay(surfaceHolder.getSurface()); // 预览

            recorder.prepare(); // 准备
            recorder.start(); // 开始录制
            this.recording = true;
            this.paused = false;
            this.segmentStart = SystemClock.elapsedRealtime();
            // The segment is listed only after start succeeds. A failed launch therefore leaves no
            // entry behind. On success, starting stays true.
            this.segmentFiles.add(segment);

        } catch (Exception e) {
            Utils.forceSpeakDefault("录像出错，或当前视频质量不支持，请切换视频质量再试！");
            e.printStackTrace();
            this.starting = false;
            this.recording = false;
            this.paused = false;
            notifyState();
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CameraRecorder getInstance() {
        if (instance == null) {
            instance = new CameraRecorder();
        }
        return instance;
    }

    /**
     * mkdirs is allowed to fail when the directory already exists. The name depends on how many
     * segments are already listed.
     */
    private File createSegmentFile() {
        File dir = new File(MediaFileUtil.getVideoTempDir());
        dir.mkdirs();
        return new File(dir, segmentFiles.size() + ".dmmp4");
    }

    /**
     * Reads the field once, so the null check and the call see the same callback.
     */
    private void notifyState() {
        RecognizeCallback cb = this.callback;
        if (cb != null) {
            cb.onStateChanged(recording, paused);
        }
    }

    /**
     * First halves the JPEG quality (100, 50, 25, 12, 6, 3, 1) until the encoded bytes fit maxSize
     * KB, stopping when the quality reaches 0. With maxSize 500, the limit is 512,000 bytes. It
     * then decodes the result and, while the decoded pixel memory still exceeds the limit, decodes
     * again with inSampleSize 2 and then 3. The loop ends at 3 whatever the size.
     */
    public Bitmap compressToSize(Bitmap bitMap, int maxSize) {
        int quality = 100;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 1;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitMap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        //循环判断压缩后图片是否大于maxSize kb,大于继续压缩
        while (baos.toByteArray().length > maxSize * 1024) {
            quality /= 2;
            if (quality <= 0 || quality >= 100) {
                break;
            }
            baos.reset();//重置baos即清空baos
            bitMap.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里压缩quality%，把压缩后的数据存放到baos中
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        // This first decode uses default options. Only the re-decodes in the loop below use the
        // RGB_565 options.
        Bitmap resultBitmap = BitmapFactory.decodeStream(isBm, null, null);

        // 比较图片的大小和设定的大小，大于的话，缩小图片大小
        int sampleSize = 1;
        while (resultBitmap.getByteCount() > maxSize * 1024) {
            sampleSize++;
            opts.inSampleSize = sampleSize;
            resultBitmap.recycle();
            resultBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, opts);

            if (sampleSize >= 3) {
                break;
            }
        }
        try {
            isBm.close();
        } catch (IOException e) {
        }
        return resultBitmap;
    }


    /**
     * Protected so that a subclass can supply different metrics. pickPreviewSize calls it for the
     * screen size.
     */
    protected DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Returns early while busy, while focus is disabled, while a recording is starting, or when
     * the application reports no OCR model is needed. After 300 ms, if the controller is unlocked
     * and the autofocus request went out, it locks, plays the focus sound and passes the current
     * frame to onImage. The frame is grabbed right after focusing is requested, not when focusing
     * ends.
     */
    @Override
    public void onTrigger() {
        if (busy || !focusEnabled || starting || !DMRMBApplication.getInstance().needsOcrModel()) {
            return;
        }

        handler.postDelayed(() -> {
            if (!focusController.isLocked() && autoFocus()) {
                focusController.lock();
                soundPlayer.playSound(R.raw.camera_focus);// 声音聚焦
                if (callback != null) {
                    Bitmap bitmap = captureFrame();
                    callback.onImage(bitmap);
                }
            }
        }, 300);
    }

    /**
     * openCamera opens only when no camera is held, so a new facing takes effect after
     * releaseCamera and openCamera.
     */
    public void setCameraFacing(int cameraFacing) {
        this.cameraFacing = cameraFacing;
    }

    /**
     * A size saved for this facing as "WxH" wins. If there is none, the method picks the largest
     * 16:9 or 4:3 supported size and saves it, so later calls use the saved branch. A camera that
     * lists no picture sizes gets its preview size instead.
     */
    public void applyPictureSize(Camera.Parameters parameters) {
        String defaultPictureSize = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? FaceSettings.getPictureSizeBack(context) :
                FaceSettings.getPictureSizeFront(context);
        if (Fusion.isEmpty(defaultPictureSize)) {
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            if (sizes == null || sizes.size() == 0) {
                pictureWidth = parameters.getPreviewSize().width;
                pictureHeight = parameters.getPreviewSize().height;
            } else {
                Map<Integer, List<String>> options = cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? FaceSettings.getPictureAllSizeBack(context) :
                    FaceSettings.getPictureAllSizeFront(context);
                // The list of offered sizes is built only once per facing. It keeps sizes larger
                // than 800x600 in both dimensions that are exactly 16:9 or 4:3, and stores them
                // under the facing id.
                if (Fusion.isEmpty(options)) {
                    Map<Integer, List<String>> picSizes = new HashMap<>();
                    List<String> sizesString = new ArrayList<>();
                    for (Camera.Size size : sizes) {
                        int w = size.width;
                        int h = size.height;
                        if (w > 800 && h > 600) {
                            if (9 * w == 16 * h || 4 * h == 3 * w) {
                                sizesString.add(size.width + "x" + size.height);
                            }
                        }
                    }
                    picSizes.put(cameraFacing, sizesString);
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        FaceSettings.savePictureAllSizeBack(context, picSizes);
                    } else {
                        FaceSettings.savePictureAllSizeFront(context, picSizes);
                    }
                }
                Camera.Size size = pickSizeByRatio(sizes);
                pictureWidth = size.width;
                pictureHeight = size.height;
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    FaceSettings.savePictureSizeBack(context, pictureWidth + "x" + pictureHeight);
                } else {
                    FaceSettings.savePictureSizeFront(context, pictureWidth + "x" + pictureHeight);
                }
            }
        } else {
            // The saved value is split on 'x', so "4000x3000" gives width 4000 and height 3000.
            String[] arr = defaultPictureSize.split("x");
            pictureWidth = Integer.parseInt(arr[0]);
            pictureHeight = Integer.parseInt(arr[1]);
        }
    }

    /**
     * Needs a running preview. It picks a new output path, resets the duration and deletes
     * leftover segments from an earlier session, then launches the recorder inside the speakOrRun
     * callback.
     */
    public void startRecording(SurfaceHolder surfaceHolder) {
        if (!previewing) {
            return;
        }
        if (camera != null) {
            videoPath = MediaFileUtil.newVideoPath();
            this.paused = false;
            this.baseDuration = 0L;
            for (File file : segmentFiles) {
                file.delete();
            }
            segmentFiles.clear();
            Utils.speakOrRun("开始录像！", () -> {
                // 启动录像
                startMediaRecorder(surfaceHolder);
                // A failed launch already notified the callback inside startMediaRecorder, so the
                // callback is notified here only on success.
                if (recording) {
                    notifyState();
                }
            }, true);
        }
    }

    /**
     * Stores the context that most other methods read. A second call while previewing only stops
     * the preview and returns.
     */
    public void startPreview(SurfaceHolder holder, Context context) {
        this.context = context;
		Log.d("OCR", "Enter into this doStartPreview and this model:" + android.os.Build.MODEL);
        if (previewing) {
            //Already previewing: stop the preview and return.
            camera.stopPreview();
            return;
        }

        // Registering this object as the listener is what routes the controller's triggers to
        // onTrigger.
        focusController = FocusController.getInstance(context);
        soundPlayer = SoundPlayer.getInstance();
        focusController.setListener(this);

        //Start the camera preview
        if (camera != null) {
            parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.set("jpeg-quality", 90);
            // applyPictureSize fills pictureWidth and pictureHeight, so it must run before
            // setPictureSize.
            applyPictureSize(parameters);
            parameters.setPictureSize(pictureWidth, pictureHeight);

            // 根据拍照像素比选择相机的预览像素比例
            if (9 * pictureWidth == 16 * pictureHeight) {
                Size size = pickPreviewSize(context, parameters, 0);
                parameters.setPreviewSize(size.width, size.height);
            } else if (3 * pictureWidth == 4 * pictureHeight) {
                Size size = pickPreviewSize(context, parameters, 1);
                parameters.setPreviewSize(size.width, size.height);
            }
            // Entries 0 and 1 of the orientation array rotate the on-screen preview for the back
            // and front camera. Entries 2 and 3 set the JPEG rotation. Neither is applied in
            // landscape.
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                int[] durations = ModelCameraDuration.getPreviewDuration();
                if (cameraFacing == CameraInfo.CAMERA_FACING_BACK) {
                    camera.setDisplayOrientation(durations[0]);
                    parameters.setRotation(durations[2]);
                } else {
                    camera.setDisplayOrientation(durations[1]);
                    parameters.setRotation(durations[3]);
                }
            }

            // If the camera rejects the parameters, the error is only logged and the preview
            // starts with the camera's current settings.
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored value of 0, or no stored value, falls into the auto branch of setFlashMode.
            int flashMode = sharedPreferences.getInt("picture_turnlight", 0);
            setFlashMode(flashMode);
            previewSize = parameters.getPreviewSize();
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                // The frame callback is set after startPreview, so onPreviewFrame starts caching
                // buffers from here on.
                camera.setPreviewCallback(CameraRecorder.this);
                camera.cancelAutoFocus();
            } catch (IOException e) {
                e.printStackTrace();
            }

            previewing = true;
            // Re-read so that zoom and getSupportedVideoSizes work from the values the camera
            // actually holds.
            parameters = camera.getParameters();
            if (focusController != null) {
                focusController.unlock();
                focusController.reset();
                focusController.start();
            }
        }
        // The callback is notified even when no camera was open.
        if (this.callback != null) {
            this.callback.onPreviewStarted();
        }
    }

    public void setCallback(RecognizeCallback callback) {
        this.callback = callback;
    }

    /**
     * 拍照
     */
    public void takePicture(final Action0 action) {
        if (!previewing || camera == null) {
            action.call();
            return;
        }
        boolean shutter = FaceSettings.isPictureSound(context);
        try {
            camera.takePicture(shutter ? shutterCallback : null, null, pictureCallback);
        } catch (Throwable e) {
            e.printStackTrace();
            action.call();
        }
    }

    /**
     * 识别某一个画面
     */
    public void recognizeFrame(final String from) {
        handler.postDelayed(() -> {
            if (autoFocus()) {
                focusController.lock();
                if (callback != null) {
                    Bitmap bitmap = captureFrame();
                    callback.onImageResult(bitmap, from, true);
                }
            }
        }, 300);
    }

    /**
     * 识别某一张图片
     */
    public void recognizeImage(final String from, final String filePath) {
        handler.postDelayed(() -> {
            if (callback != null) {
                Bitmap original = Utils.loadBitmap(filePath);
                if (original == null) {
                    Utils.speakDefault("图片解析失败");
                    return;
                }
                Bitmap bitmap = getInstance().compressToSize(original, 500);
                original.recycle();
                callback.onImageResult(bitmap, from, false);
            }
        }, 300);
    }

    public void setStarting(boolean starting) {
        this.starting = starting;
    }

    /**
     * State 1 prefers torch over on. State 2 turns the flash off. Any other value selects auto. If
     * the camera does not support off or auto, the method returns without changing anything.
     */
    public void setFlashMode(int flashState) {
        if (camera == null || camera.getParameters() == null
                || camera.getParameters().getSupportedFlashModes() == null) {
            return;
        }

        Camera.Parameters parame = camera.getParameters();
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();

        // If neither torch nor on is supported, setParameters still runs with the mode unchanged.
        if (flashState == 1) {// 打开
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                parame.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                parame.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            try {
                camera.setParameters(parame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (flashState == 2) {// 关闭
            if (!flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
                return;
            parame.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(parame);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {// 自动
            if (!flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
                return;
            parame.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            try {
                camera.setParameters(parame);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Returns true once the focus request has been issued, not when focusing succeeds. It returns
     * false without a preview or when the camera throws.
     */
    public boolean autoFocus() {
        // 未开始预览时不对焦
        if (!previewing) {
            return false;
        }
        try {
            camera.autoFocus(autoFocusCallback);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses each segment as a Movie and sorts its tracks by handler type into video and audio.
     * Each group is concatenated in list order with AppendTrack, and the result is written to
     * path. Two segments with one video and one audio track each give one video and one audio
     * track that play back to back. Errors are only logged and path is returned regardless, so
     * callers check that the file exists.
     */
    public String mergeSegments(String path) {
    	long time = System.currentTimeMillis();
        List<Movie> inMovies = new ArrayList<>();
    	try {
            for (int i = 0; i < segmentFiles.size(); i++) {
                if(segmentFiles == null || segmentFiles.get(i) == null) {
                    continue;
                }
            	Log.e("Util_","=====paths.get(i):"+segmentFiles.get(i));
                inMovies.add(MovieCreator.build(segmentFiles.get(i).getAbsolutePath()));
            }
            List<Track> videoTracks = new ArrayList<Track>();
            List<Track> audioTracks = new ArrayList<Track>();
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    if ("vide".equals(t.getHandler())) {
                        videoTracks.add(t);
                    }
                    if ("soun".equals(t.getHandler())) {
                        audioTracks.add(t);
                    }
                }
            }

            Movie outMovie = new Movie();

            if (videoTracks.size() > 0) {
                outMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }
            if (audioTracks.size() > 0) {
                outMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(outMovie);

            FileChannel fc = new RandomAccessFile(String.format(path), "rw").getChannel();
            out.writeContainer(fc);
            fc.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("Util_","merge use time:"+(System.currentTimeMillis()-time));
        return path;
    }

    /**
     * A non-empty cameraPath is returned only if the file exists. Otherwise, while a recorder is
     * still held, the segments are merged into tempVideoPath. Every other outcome speaks the
     * failure message and returns null. stopRecording sets recorder to null, so merging here works
     * only before a stop.
     */
    public String resolveOutputPath(String cameraPath, String tempVideoPath) {
        starting = false;
        if (!Fusion.isEmpty(cameraPath)) {
            if(!new File(cameraPath).exists()) {
                Utils.forceSpeakDefault("没用获取到录像视频文件");
                return null;
            }
            return cameraPath;
        } else if (recorder != null) {
            if (Fusion.isEmpty(segmentFiles)) {
                Utils.forceSpeakDefault("没用获取到录像视频文件");
                return null;
            }
            if (tempVideoPath != null) {
                getInstance().mergeSegments(tempVideoPath);
                if (new File(tempVideoPath).exists()) {
                    return tempVideoPath;
                }
            }
        }
        Utils.forceSpeakDefault("没用获取到录像视频文件");
        return null;
    }

    /**
     * Opens the camera only when none is held. If opening fails, the failure is spoken and camera
     * stays null; most later methods check for null.
     */
    @SuppressLint("NewApi")
    public void openCamera() {
        try {
            if (camera == null) {

                camera = Camera.open(cameraFacing);
            }
        } catch (RuntimeException re) {
            re.printStackTrace();
            Utils.forceSpeakDefault("摄像头打开失败，请检查手机拍照权限！");
        }
    }

    public void setFocusEnabled(boolean focusEnabled) {
        this.focusEnabled = focusEnabled;
    }

    /**
     * Stops and releases the recorder, then, unless caption is set, merges the segments into
     * videoPath and registers the file. Segments, the temp merge file and the recording flags are
     * always cleared afterwards. It returns null when caption is set, when no recorder was held,
     * or when saving failed.
     */
    public String stopRecording(boolean caption) {
        starting = false;
        String videoPath = null;
        if (recorder != null) {
            // A paused recording was already stopped in pauseRecording. Calling stop on a recorder
            // that isn't running throws, so stop is called only while it is actively recording.
            // It also throws when the recorder has had no valid data yet, e.g. stopped right
            // after it started; the recorder is still released and the segments cleaned below.
            if (recording && !paused) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            recorder.release();
            recorder = null;

            // With caption set, no merge happens here but the segments are still deleted below. In
            // that case the merged file must be produced before this call, for example through
            // resolveOutputPath or getTempVideoFile.
            if (!caption && this.videoPath != null) {
                videoPath = getInstance().mergeSegments(this.videoPath);
                File file = new File(videoPath);
                String message;
                if (file.exists()) {
                    String path = file.getName();
                    try {
                        // Drops the last four characters of the file name, so a name like "a.mp4"
                        // is registered as "a".
                        path=path.substring(0, path.length() - 4);
                        MediaFileUtil.saveVideoRecord(DMRMBApplication.getInstance(), path,videoPath);
                        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_ON_TIME, false);
                        message = "录像保存成功";
                    } catch (Exception e) {
                        message = "录像保存失败";
                        videoPath=null;
                    }
                } else {
                    videoPath = null;
                    message = "录像保存失败";
                }
                Utils.forceSpeak(message, true);
            }
        }
        for (File file : segmentFiles) {
            file.delete();
        }
        segmentFiles.clear();
        File tempVideoFile = new File(MediaFileUtil.getVideoTempDir());
        new File(tempVideoFile, "temp.dmmp4").delete();

        this.recording = false;
        this.paused = false;
        this.videoPath = null;
        notifyState();
        return videoPath;
    }

    /**
     * The frame callback is cleared before stopPreview so that no frame arrives while the camera
     * is being released. previewing is cleared so that later captures and recordings are refused.
     */
    public void releaseCamera(){
        if(camera != null){
            camera.setPreviewCallback(null);
            camera.stopPreview();
            focusController.stop();
            previewing = false;
            camera.release();
            camera = null;
        }
    }

    /**
     * Works only while paused. startMediaRecorder starts the next numbered segment and resets
     * segmentStart, so getRecordedDuration continues from baseDuration.
     */
    public void resumeRecording(SurfaceHolder surfaceHolder) {
        if (!recording || !paused) {
            return;
        }
        starting = true;

        Utils.speakOrRun("继续录像！", () -> {
            //重新启动录像
            startMediaRecorder(surfaceHolder);
            if (recording) {
                notifyState();
            }
        },true);
    }

    public void setSavePath(String path) {
        this.savePath = path;
    }

    /**
     * 捕获画面
     */
    public Bitmap captureFrame() {
        byte[] previewFrame = this.previewFrame;
        if(previewFrame != null && previewFrame.length !=0) {
            int width = previewSize.width;
            int height = previewSize.height;

            YuvImage image = new YuvImage(previewFrame, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream fos = new ByteArrayOutputStream(previewFrame.length);
            if (!image.compressToJpeg(new Rect(0, 0, width, height), 100, fos)) {
                return null;
            }
            byte[] data = fos.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            matrix.setRotate(90f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
            if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                // 前置摄像头，旋转图片后，需要翻转
                matrix.postScale(1, -1);
            }
            Bitmap bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle(); // 释放原来图片的内存
            // Caps the frame at 500 KB before the portrait fix-up, so the final rotation works on
            // the smaller bitmap, and the capped one is returned when no fix-up is needed.
            bitmap = compressToSize(bit, 500);
            bit.recycle(); // 释放原来图片的内存
            bit = bitmap;
            if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    matrix.setRotate(90f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                    if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                        // 前置摄像头，旋转图片后，需要翻转
                        matrix.postScale(1, -1);
                    }
                    bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } else if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
                    // 前置摄像头，需要翻转
                    matrix.postScale(-1, 1);
                    bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
            if (bit != bitmap) {
                bitmap.recycle(); // 释放原来图片的内存
                bitmap = bit;
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Ignores calls less than 2000 ms after the last accepted one: after a toggle at 10,000 ms, a
     * call at 11,500 ms is dropped and one at 12,000 ms runs. The stamp is updated only on
     * accepted calls. The method then starts, pauses or resumes depending on the recording and
     * paused flags.
     */
    public void toggleRecording(SurfaceHolder surfaceHolder) {
        if (SystemClock.elapsedRealtime() - lastToggleTime < 2000) {
            return;
        }
        lastToggleTime = SystemClock.elapsedRealtime();

        if (this.recording) {
            if (this.paused) {
                resumeRecording(surfaceHolder);
            } else {
                pauseRecording();
            }
        } else {
            startRecording(surfaceHolder);
        }
    }

    /**
     * 缩放画面
     */
    public void zoom(boolean isZoomIn) {
        if (this.parameters == null) {
            return;
        }
        if (!this.parameters.isZoomSupported()) {
            Utils.forceSpeakDefault("此手机不支持缩放功能！");
            return;
        }
        int maxZoom = parameters.getMaxZoom();
        int unit = maxZoom / 10;
        if (maxZoom % 10 != 0) {
            unit++;
        }
        int zoomNew = parameters.getZoom();
        if (isZoomIn) {
            if (zoomNew >= maxZoom) {
                Utils.speakDefault("已经是最大倍数了！");
                return;
            } else {
                zoomNew = zoomNew + unit;
                // The announced count is zoom divided by step, rounded up, so a zoom of 95 with
                // step 10 is announced as 10.
                int steps = zoomNew / unit;
                if (zoomNew % unit != 0) {
                    steps++;
                }
                Utils.speakDefault("放大" + steps + "倍！");
            }

        } else {
            if (zoomNew <= 0) {
                Utils.speakDefault("已经是最小倍数了！");
                return;
            } else {
                zoomNew = zoomNew - unit;
                if (zoomNew <= 0) {
                    Utils.speakDefault("已恢复为原大小！");
                } else {
                    int steps = zoomNew / unit;
                    if (zoomNew % unit != 0) {
                        steps++;
                    }
                    Utils.speakDefault("放大" + steps + "倍！");
                }
            }
        }

        if (zoomNew >= maxZoom) {
            zoomNew = maxZoom;
        } else if (zoomNew <= 0) {
            zoomNew = 0;
        }
        parameters.setZoom(zoomNew);
        try {
            // If the camera rejects the zoom, the error is ignored, but the cached parameters keep
            // the new value.
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
    }

    public Camera getCamera() {
        return this.camera;
    }

    public int getCameraFacing() {
        return cameraFacing;
    }

    public String getCameraName() {
        return cameraFacing == CameraInfo.CAMERA_FACING_BACK ? "后置摄像头" : "前置摄像头";
    }

    /**
     * Refreshes the cache from the camera. If reading throws, the previous cached value is
     * returned.
     */
    public Camera.Parameters getParameters() {
        if (camera != null) {
            try {
                this.parameters = camera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this.parameters;
        }
        return null;
    }

    /**
     * Deletes any old temp.dmmp4 and merges the current segments into it. The segments are kept,
     * so recording can continue. The File is returned whether or not the merge produced it.
     */
    public File getTempVideoFile() {
        File tempVideoFile = new File(MediaFileUtil.getVideoTempDir());
        tempVideoFile = new File(tempVideoFile, "temp.dmmp4");
        tempVideoFile.delete();
        getInstance().mergeSegments(tempVideoFile.getAbsolutePath());
        return tempVideoFile;
    }

    /**
     * Returns -1 when not recording. Otherwise it adds the running segment's time unless paused: a
     * first segment of 5,000 ms, paused, then resumed 2,000 ms ago gives 7,000.
     */
    public long getRecordedDuration() {
        if (!recording) {
            return -1L;
        }
        long duration = baseDuration;
        duration += paused ? 0 : SystemClock.elapsedRealtime() - segmentStart;
        return duration;
    }

	public long getBaseDuration() {
		return baseDuration;
	}

	/**
	 * Returns null until startPreview or getParameters has cached parameters.
	 */
	public List<Camera.Size> getSupportedVideoSizes() {
		if (parameters== null) { return null;}
		return parameters.getSupportedVideoSizes();
	}

	/**
	 * Performs only the first stage of captureFrame: JPEG round trip, 90-degree turn and front
	 * mirroring. It applies no size cap and no portrait correction.
	 */
	public Bitmap grabPreviewBitmap() {
		byte[] nv21Bytes = this.previewFrame;
		if (nv21Bytes == null) { return null; }

		int width = previewSize.width;
        int height = previewSize.height;

        YuvImage image = new YuvImage(nv21Bytes, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream fos = new ByteArrayOutputStream(nv21Bytes.length);
        if (!image.compressToJpeg(new Rect(0, 0, width, height), 100, fos)) {
			return null;
		}
        byte[] data = fos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix matrix = new Matrix();
        matrix.setRotate(90f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
            // 前置摄像头，旋转图片后，需要翻转
            matrix.postScale(1, -1);
        }
        Bitmap bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle(); // 释放原来图片的内存
		return bit;
	}

    public boolean isStarting() {
        return starting;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Stores only the reference. All decoding happens later, when a frame is requested.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        this.previewFrame = data;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Stops the recorder, which closes the current segment file, and adds its length to
     * baseDuration: a segment started at 10,000 ms and paused at 16,000 ms adds 6,000. The
     * recorder is kept for the next start. starting is cleared, so onTrigger works while paused.
     */
    public void pauseRecording() {
        if (!recording || paused) {
            return;
        }
        starting = false;
        try {
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        baseDuration += SystemClock.elapsedRealtime() - segmentStart;
        Utils.speak("录像已暂停, " + VideoFileUtils.formatDuration((int)baseDuration), true);
        paused = true;
        notifyState();
    }


    /**
     * 后置摄像头切换闪光灯，前置摄像头不支持
     */
    public void toggleTorch() {
        if (cameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
            Utils.forceSpeakDefault("前置摄像头不支持闪光灯！");
            return;
        }

        if (camera == null || camera.getParameters() == null
                || camera.getParameters().getSupportedFlashModes() == null) {
            Utils.forceSpeakDefault("前置摄像头不支持闪光灯！");
            return;
        }

        Camera.Parameters parame = camera.getParameters();
        String curFlashMode = camera.getParameters().getFlashMode();
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();

        if (Camera.Parameters.FLASH_MODE_OFF.equals(curFlashMode)) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                parame.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON))
                parame.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            try {
                camera.setParameters(parame);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.speakDefault("闪光灯已开启！");
        } else {
            if (!flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
                return;
            parame.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(parame);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.speakDefault("闪光灯已关闭！");
        }
    }
}
