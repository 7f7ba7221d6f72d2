/*
 * Base class for the camera tests. Before each test it clears the singletons and bus subscribers
 * that earlier tests left, describes both cameras, adds an accelerometer, mounts storage with free
 * space, installs MediaStoreProvider under the media authority and installs and binds the speech
 * app. Its helpers then act as the user and the device would: they open home, tap, report faces
 * and motion, and write recorded segments. Others wait for the bus and for speech, and storedPhoto
 * reads back what the app saved. Every helper relies on cameras having run first.
 */
package com.elvator.rmbread.face;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.MediaStoreProvider;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.recognition.RecognitionSession;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.PhotoInfo;
import com.elvator.rmbread.ocr.helper.FocusController;
import com.elvator.rmbread.ocr.helper.SoundPlayer;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A device with a back and a front camera (Robolectric's), room on its storage and a media store;
 * the camera hands over the bytes of a real photo. The camera's classes are instrumented so that
 * their System.currentTimeMillis (the face prompts' pauses) follows Robolectric's clock.
 */
@Config(shadows = CameraTest.PhotoCamera.class,
        instrumentedPackages = {"com.elvator.rmbread.main.facecamera", "com.elvator.rmbread.face"})
public abstract class CameraTest extends AppTest {
    /**
     * Robolectric's camera, but a picture taken is a small JPEG, as a device's would be.
     */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * The Camera this shadow belongs to, so takePicture can call its real methods.
         */
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Like a device's, taking a picture ends face detection.
            camera.stopFaceDetection();
            // The shutter callback is optional, raw is never called, and jpeg is called before
            // takePicture returns, so a null jpeg throws.
            if (shutter != null) {
                shutter.onShutter();
            }
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            // A blank 64 by 48 bitmap compressed as JPEG at quality 90 gives a small set of real
            // JPEG bytes.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
            // The camera argument passed to the callback is null.
            jpeg.onPictureTaken(photo.toByteArray(), null);
        }
    }

    @Before
    public void cameras() {
        // The camera's singletons and the event bus's subscribers outlive a test; each test starts
        // with none.
        ReflectionHelpers.<Map<?, ?>>getField(RxBus.getInstance(), "subjectMapper").clear();
        for (Class<?> type : new Class<?>[]{CameraRecorder.class, FocusController.class, SoundPlayer.class}) {
            // With its static instance field set to null, each class's getInstance makes a fresh
            // object.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // Facing 0 is the back camera and 1 the front, the values of Camera.CameraInfo's facing
        // constants, and each camera's id equals its facing.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            // The info is added before Camera.open so that open finds a camera with this id.
            ShadowCamera.addCameraInfo(facing, info);
            // What the camera offers: sizes, zoom and face detection; a flash on the back.
            Camera camera = Camera.open(facing);
            Camera.Parameters parameters = camera.getParameters();
            for (String sizes : new String[]{"picture-size-values", "preview-size-values", "video-size-values"}) {
                // The same three sizes in this order for every list; picking row 1 of the picture
                // sizes gives 1280x720.
                parameters.set(sizes, "1920x1080,1280x720,640x480");
            }
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 30);
            parameters.set("max-num-detected-faces-hw", 5);
            if (facing == 0) {
                shadowOf(parameters).setSupportedFlashModes("off", "auto", "on", "torch");
            }
            // Releasing the camera leaves it free for the app to open.
            camera.release();
        }
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor in moveThenHoldSteady finds this accelerometer.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // The external storage directory gets 100000 blocks in all, 50000 free and 50000
        // available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // media is the authority MediaStore's URIs use, so the app's media store calls reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PackageInfo speechAppPackage = new PackageInfo();
        speechAppPackage.packageName = "com.elvator.phoneapp";
        // The package is installed before bindSpeechApp runs.
        shadowOf(app.getPackageManager()).installPackage(speechAppPackage);
        bindSpeechApp();
        // A device's clock has run for a while since it started.
        later(60000);
    }

    /**
     * Opens the home camera as a user would, who has agreed to everything before: the camera is
     * shown and its preview running.
     */
    protected HomeActivity openHome() {
        HomeActivity home = openHomeBeforePreview();
        surfaceCreated(home);
        return home;
    }

    /**
     * The same, before the camera view's surface is made, so no preview has run yet.
     */
    protected HomeActivity openHomeBeforePreview() {
        // The permissions are granted before the activity is built, so its setup finds them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        OcrSettings.setDisclaimerAgreed(app, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the work the activity posted while it was set up.
        idle();
        return home;
    }

    /**
     * The device makes the camera view's surface, as it does once the view is shown.
     */
    protected static void surfaceCreated(Activity activity) {
        surfaceCreated((SurfaceView) activity.findViewById(R.id.camera_surfaceview));
    }

    /**
     * Focuses "更多" with a tap and opens it with another.
     */
    protected static ShellActivity openMore(HomeActivity home) {
        View button = home.findViewById(R.id.btn_more);
        for (int i = 0; i < 2; i++) {
            // Both taps land on the content layout at the button's left edge plus 10 and at y 10.
            // The first tap focuses the button and the second opens it, and the 400 ms after each
            // keeps the two from counting as a double tap.
            touch(home.findViewById(R.id.content_layout), button.getLeft() + 10, 10, 0, 0);
            later(400);
        }
        return started(home, ShellActivity.class);
    }

    /**
     * Opens the row at position of a list screen, as a tap on it does.
     */
    protected static void openAt(ShellActivity screen, int position) {
        // Passes a null view and the position as the id, then idle runs what the click posted.
        screen.mListView.performItemClick(null, position, position);
        idle();
    }

    /**
     * A tap on the camera's picture, away from every button; it waits out the double-tap time.
     */
    protected static void tapCamera(Activity activity) {
        View content = activity.findViewById(R.id.content_layout);
        // The middle of the content layout, away from the buttons.
        touch(content, content.getWidth() / 2f, content.getHeight() / 2f, 0, 0);
        later(400);
    }

    /**
     * The camera detects faces at rects (its -1000..1000 coordinates) and tells its listener.
     */
    protected static void seeFaces(Rect... rects) {
        Camera camera = CameraRecorder.getInstance().getCamera();
        Camera.Face[] faces = new Camera.Face[rects.length];
        for (int i = 0; i < rects.length; i++) {
            faces[i] = new Camera.Face();
            // Only rect is set, and every other field keeps Camera.Face's defaults; Rect(-150,
            // -150, 150, 150) is a 300-wide box at the frame's centre.
            faces[i].rect = rects[i];
        }
        // The listener is the one the app set on this Camera, read from its private field; if the
        // app set none, this throws.
        ReflectionHelpers.<Camera.FaceDetectionListener>getField(camera, "mFaceListener").onFaceDetection(faces, camera);
        idle();
    }

    /**
     * The phone is moved, then held steady for a second.
     */
    protected void moveThenHoldSteady() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // x goes 0 and then 5 three times, with gravity 9.8 on z: the jump from 0 to 5 is the
        // move, and the equal readings 600 ms apart after it are the steady hold.
        for (float x : new float[]{0, 5, 5, 5}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 9.8f}).build());
            later(600);
        }
    }

    /**
     * The photo's row in the media store, read back as the album reads it.
     */
    protected PhotoInfo storedPhoto() {
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // The photo's info is stored as JSON in the picasa_id column; with no row this returns
            // null, and try-with-resources closes the cursor either way.
            return row.moveToFirst() ? JSON.parseObject(row.getString(row.getColumnIndex("picasa_id")), PhotoInfo.class) : null;
        }
    }

    /**
     * The event bus hands on what was posted, which it gathers for 100 ms.
     */
    protected static void settle() throws InterruptedException {
        // 300 ms is three times the bus's 100 ms of gathering, and idle then runs the deliveries
        // on the main thread.
        Thread.sleep(300);
        idle();
    }

    /**
     * Waits for the end of a description's stream, which comes after its last words are said:
     * the end (its final result) leaves the speech session no longer busy. A test that ended
     * before it would leave it on its way to the main thread, where it would lay out the dead
     * test's list in the next test's set-up.
     */
    protected static void awaitStreamEnd() throws InterruptedException {
        await(() -> !RecognitionSession.getInstance().isBusy());
    }

    /**
     * What the recorder writes for its n-th segment: an MP4 holding frames AAC frames of silence
     * (1024 samples at 44.1 kHz each).
     */
    protected static void segment(int n, int frames) throws IOException {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        // length is 7 + 4 = 11, the number of bytes each frame below writes; it is split across
        // two of them, its high bits as length >> 3 and its low three bits shifted up by 5.
        int length = 7 + 4;
        for (int i = 0; i < frames; i++) {
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, (byte) (length >> 3),
                    (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC, 0, 0, 0, 0});
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        // Named n + ".dmmp4" in the video temp directory, so segment 0 is 0.dmmp4, the file the
        // recorder tests check for.
        try (FileOutputStream out = new FileOutputStream(new File(MediaFileUtil.getVideoTempDir(), n + ".dmmp4"))) {
            // DefaultMp4Builder makes the MP4 container from the track, and writeContainer writes
            // it through the file's channel; the stream closes when the block ends.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }
}
