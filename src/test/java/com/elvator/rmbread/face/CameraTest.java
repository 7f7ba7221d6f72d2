package com.elvator.rmbread.face;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.MediaStoreProvider;
import com.elvator.rmbread.face.util.MediaFileUtil;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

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
        // The camera's singletons outlive a test; each test starts with none.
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
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        bindSpeechApp();
        // A device's clock has run for a while since it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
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
