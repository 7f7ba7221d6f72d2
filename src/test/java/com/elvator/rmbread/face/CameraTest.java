package com.elvator.rmbread.face;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.MediaStoreProvider;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.ocr.OcrSettings;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

/**
 * A device with a back and a front camera (Robolectric's), room on its storage and a media store;
 * the camera hands over the bytes of a real photo.
 */
@Config(shadows = CameraTest.PhotoCamera.class)
public abstract class CameraTest extends AppTest {
    /**
     * Robolectric's camera, but a picture taken is a small JPEG, as a device's would be.
     */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) {
                shutter.onShutter();
            }
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
            jpeg.onPictureTaken(photo.toByteArray(), null);
        }
    }

    @Before
    public void cameras() throws ReflectiveOperationException {
        // The camera's singletons and the event bus's subscribers outlive a test; each test starts
        // with none.
        Field subscribers = RxBus.class.getDeclaredField("subjectMapper");
        subscribers.setAccessible(true);
        ((Map<?, ?>) subscribers.get(RxBus.getInstance())).clear();
        for (Class<?> type : new Class<?>[]{CameraRecorder.class, FocusController.class, SoundPlayer.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
            // What the camera offers: sizes, zoom and face detection; a flash on the back.
            Camera camera = Camera.open(facing);
            Camera.Parameters parameters = camera.getParameters();
            for (String sizes : new String[]{"picture-size-values", "preview-size-values", "video-size-values"}) {
                parameters.set(sizes, "1920x1080,1280x720,640x480");
            }
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 30);
            parameters.set("max-num-detected-faces-hw", 5);
            if (facing == 0) {
                shadowOf(parameters).setSupportedFlashModes("off", "auto", "on", "torch");
            }
            camera.release();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PackageInfo speechAppPackage = new PackageInfo();
        speechAppPackage.packageName = "com.elvator.phoneapp";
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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        OcrSettings.setDisclaimerAgreed(app, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        surfaceCreated(home);
        return home;
    }

    /**
     * The device makes the camera view's surface, as it does once the view is shown.
     */
    protected static void surfaceCreated(Activity activity) {
        SurfaceView view = activity.findViewById(R.id.camera_surfaceview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A tap on the camera's picture, away from every button; it waits out the double-tap time.
     */
    protected static void tapCamera(Activity activity) {
        View content = activity.findViewById(R.id.content_layout);
        touch(content, content.getWidth() / 2f, content.getHeight() / 2f, 0, 0);
        later(400);
    }

    /**
     * The activity of type that starter started last, created and resumed.
     */
    protected static <T extends Activity> T started(Activity starter, Class<T> type) {
        Intent intent = shadowOf(starter).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * What the recorder writes for its n-th segment: an MP4 holding frames AAC frames of silence
     * (1024 samples at 44.1 kHz each).
     */
    protected static void segment(int n, int frames) throws IOException {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        int length = 7 + 4;
        for (int i = 0; i < frames; i++) {
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, (byte) (length >> 3),
                    (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC, 0, 0, 0, 0});
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        try (FileOutputStream out = new FileOutputStream(new File(MediaFileUtil.getVideoTempDir(), n + ".dmmp4"))) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }
}
