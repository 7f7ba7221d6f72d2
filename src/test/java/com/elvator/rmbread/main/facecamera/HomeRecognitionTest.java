/*
 * Runs the home camera's recognition modes end to end on pictures that a test draws. SceneCamera
 * makes every photo a JPEG of the static scene bitmap. preview() feeds a drawn scene to the app's
 * preview callback as an NV21 frame, and Nv21Image supplies the YuvImage JPEG coding that the app
 * needs to turn such frames into pictures. Tests set scene, open home, pick a mode with keys 4 and
 * 6 or through preferences, and then tap or hold the camera steady. say() then feeds words to the
 * speech engine and said() waits for spoken text while the main thread's clock moves on.
 * autoRecognition() wraps the automatic modes so that their timers stop even when a check fails.
 */
package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.CameraTest;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.db.RecordDatabase;
import com.elvator.rmbread.ocr.OcrResultProvider;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.server.BackendServer;
import com.vivo.speechsdk.asr.api.ASREngine;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * The home camera's recognition: photo and description, scene questions, text recognition and
 * live description, with the camera showing what a test draws.
 */
@Config(shadows = {HomeRecognitionTest.SceneCamera.class, HomeRecognitionTest.Nv21Image.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeRecognitionTest extends CameraTest {
    // Static because Robolectric creates the shadow, which cannot reach the test instance. It must
    // be set before a photo is taken, or compress fails on null.
    private static Bitmap scene;

    /**
     * The camera, but its photos show the scene a test set.
     */
    @Implements(Camera.class)
    public static class SceneCamera extends PhotoCamera {
        /**
         * The shutter and raw callbacks are ignored; only the JPEG callback gets data, with a null
         * camera.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            // JPEG quality 95 is used, so the app decodes the scene nearly unchanged.
            scene.compress(Bitmap.CompressFormat.JPEG, 95, photo);
            jpeg.onPictureTaken(photo.toByteArray(), null);
        }
    }

    /**
     * Android's YuvImage, whose JPEG coding Robolectric lacks: an NV21 frame (BT.601) made into a
     * bitmap and coded as a JPEG.
     */
    @Implements(YuvImage.class)
    public static class Nv21Image {
        /**
         * The YuvImage that this shadow stands for, whose size and data are read.
         */
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int w = image.getWidth();
            int h = image.getHeight();
            byte[] nv21 = image.getYuvData();
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                // NV21 keeps w*h luma bytes and then one V,U pair per 2×2 block, row after row.
                // For w=4, pixel i=10 (row 2, col 2) gives 16 + 1*4 + 1*2 = 22.
                int uv = w * h + i / w / 2 * w + i % w / 2 * 2;
                // Bytes are masked to 0–255. V comes before U, and both are centred on 128.
                int y = nv21[i] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                // BT.601 inverse: white (y 255, u and v 0) comes back as 255,255,255, and values
                // past the ends are clamped.
                argb[i] = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
            }
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(double value) {
            // The cast truncates toward zero after clamping to 0–255.
            return (int) Math.max(0, Math.min(255, value));
        }
    }

    /**
     * A portrait scene: white, with text (if any) in black at (x, y), and a red block in its
     * lower half.
     */
    private static Bitmap scene(String text, float x, float y) {
        // 480×640 portrait. The red block covers rows 480–640, a quarter of the height, which is
        // why descriptions report about 75% white and 25% red.
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawRect(0, 480, 480, 640, paint);
        if (text != null) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(48);
            // y is the text's baseline, and the size is 48 px.
            canvas.drawText(text, x, y, paint);
        }
        return bitmap;
    }

    /**
     * The camera's preview shows scene: a frame at the preview size, turned as the sensor sees a
     * portrait scene, in NV21.
     */
    private static void preview(Bitmap scene) {
        Camera camera = CameraRecorder.getInstance().getCamera();
        // The scene is scaled to height×width and turned -90°, so for a 1280×720 preview it
        // becomes 720×1280 and then 1280×720, matching the preview size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        Bitmap frame = Bitmap.createBitmap(Bitmap.createScaledBitmap(scene, size.height, size.width, true), 0, 0, size.height, size.width, turn, true);
        int w = size.width;
        int h = size.height;
        // NV21 needs w*h luma bytes plus w*h/2 chroma bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = frame.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                nv21[y * w + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                // All four pixels of a 2×2 block write the same chroma slot, so the last one in
                // loop order (odd row, odd column) sets it.
                int uv = w * h + y / 2 * w + x / 2 * 2;
                // V goes at uv and U at uv+1, the order Nv21Image reads back. White gives 0
                // chroma, stored as 128; values over 127 wrap in the byte cast and are restored by
                // the decoder's mask.
                nv21[uv] = (byte) (0.5 * r - 0.419 * g - 0.081 * b + 128);
                nv21[uv + 1] = (byte) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
            }
        }
        // The frame reaches the app's preview callback as if the camera had delivered it.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * The user says words once the recogniser listens (after its start sound).
     */
    private static void say(String words) throws InterruptedException {
        // hear() fails until the recogniser listens, so the loop moves the main thread on 50 ms
        // per 10 ms of real time, and fails after 20 s of real time.
        for (long end = System.currentTimeMillis() + 20000; !ASREngine.hear(words); Thread.sleep(10)) {
            assertTrue("nobody listens", System.currentTimeMillis() < end);
            later(50);
        }
        // Runs what the heard words started.
        idle();
    }

    /**
     * Waits until text has been said, as the main thread's time goes by.
     */
    private void said(String text) throws InterruptedException {
        // The spoken lines are joined, so text that spans several utterances matches, as
        // "今天天气很好拍摄完成！正在识别今天天气很好" does below.
        await(() -> {
            later(50);
            return String.join("", speechApp.spoken).contains(text);
        });
    }

    /**
     * Opens home in photo Q&A mode on a plain scene and taps for a photo, until the question is asked for.
     */
    private void askAboutAPhoto() throws Exception {
        // A plain scene without text, so answers are about colour only.
        scene = scene(null, 0, 0);
        HomeActivity home = openHome();
        // 6 then 4 gives photo Q&A mode.
        pressKey(home, KeyEvent.KEYCODE_6);
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("拍照问答模式", lastSpoken());
        tapCamera(home);
        said("请向我提问吧");
    }

    @Test
    public void aPhotoInPhotoAndDescribeModeIsDescribed() throws Exception {
        // Evaluation off, or the tap would be refused as full-version only.
        setEvaluation(false);
        scene = scene(null, 0, 0);
        HomeActivity home = openHome();
        pressKey(home, KeyEvent.KEYCODE_4);
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("拍照并识别模式", lastSpoken());
        tapCamera(home);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        started(home, ShellActivity.class);
        // 240×320 is half the 480×640 scene, and the colour shares come from the red quarter.
        said("这是一张宽240像素、高320像素的竖向图片，画面明亮，主要颜色是白色（约占百分之75）、红色（约占百分之25）。");
        awaitStreamEnd();
    }

    @Test
    public void aPhotosTextIsReadSavedAndShown() throws Exception {
        setEvaluation(false);
        // 6, 6, 4, 4 gives photo text recognition.
        scene = scene("今天天气很好", 60, 200);
        HomeActivity home = openHome();
        pressKey(home, KeyEvent.KEYCODE_6);
        pressKey(home, KeyEvent.KEYCODE_6);
        pressKey(home, KeyEvent.KEYCODE_4);
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("拍照识别", lastSpoken());
        tapCamera(home);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(ContentDetailEditor.class.getName(), shown.getComponent().getClassName());
        // The read text goes to the editor with a trailing newline, and one manual record is
        // stored.
        assertEquals("今天天气很好\n", shown.getStringExtra("text"));
        assertEquals(1, OcrResultProvider.queryManuals().getCount());

        // A scene without text then gives "没有识别到结果".
        scene = scene(null, 0, 0);
        later(3000);
        tapCamera(home);
        said("没有识别到结果");
    }

    @Test
    public void aPhotoLeftUnreadForWantOfSpaceLeavesTheNextOneFree() throws Exception {
        setEvaluation(false);
        scene = scene("今天天气很好", 60, 200);
        OcrSettings.setMainMode(app, 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ocr_recognize_mode", -1).commit();
        HomeActivity home = openHome();
        // Free and available blocks are first set to 1000 of 100000, which makes saving the photo
        // fail; 50000 later lets the next photo through.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
        tapCamera(home);
        said("照片保存失败，您的手机剩余空间不足！");
        said("图片解析失败");

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        later(3000);
        tapCamera(home);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The second photo is read and shown, so the failed one left nothing in the way.
        assertEquals("今天天气很好\n", shadowOf(home).getNextStartedActivity().getStringExtra("text"));
    }

    @Test
    public void questionsAboutAPhotoAreAnsweredUntilTheUserSaysGoodbye() throws Exception {
        setEvaluation(false);
        askAboutAPhoto();
        say("你好");
        said("您好，请问有什么可以帮你，你可以直接提问");
        say("图上有什么颜色");
        said("主要颜色是白色（约占百分之75）、红色（约占百分之25）。");
        // The answered question is kept as one record.
        await(() -> RecordDatabase.getInstance().queryRecords(1, true, 1).getCount() == 1);
        say("再见");
        // "再见" ends the conversation and closes its dialog.
        said("好的，下次再见");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void questionsClosedAsListeningBeginsLeaveTheMicrophoneOff() throws Exception {
        setEvaluation(false);
        askAboutAPhoto();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("正在 倾听...", ((TextView) dialog.findViewById(R.id.rc_audio_state_text)).getText().toString());
        // A left swipe on the record button while the dialog is listening closes it.
        touch(dialog.findViewById(R.id.dialog_record), 300, 300, -200, 0);
        assertFalse(dialog.isShowing());
        later(1000);
        // A second later the recogniser hears nothing, so listening never began.
        assertFalse(ASREngine.hear("你好"));
    }

    @Test
    public void geminiAnswersNoQuestionThatIsNotPaidFor() throws Exception {
        setEvaluation(false);
        // Engine 0 with a signed-in account that has no balance: the question is refused and the
        // dialog closes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mode_3_engine", 0).commit();
        signIn("13800000001", "123456");
        askAboutAPhoto();
        say("图上有什么颜色");
        said("点币余额不足");
        said("停止对话");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void xunfeiAnswersAPaidQuestion() throws Exception {
        setEvaluation(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mode_3_engine", 2).commit();
        signIn("13800000001", "123456");
        // A recharge of 2 for the signed-in account lets engine 2 answer.
        BackendServer.recharge("13800000001", 2);
        askAboutAPhoto();
        say("图上有什么颜色");
        said("主要颜色是白色（约占百分之75）、红色（约占百分之25）。");
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.tv_recognize_result);
        // The dialog's result view shows the full description, not only the spoken part.
        await(() -> shown.getText().toString().equals("这是一张宽240像素、高320像素的竖向图片，画面明亮，主要颜色是白色（约占百分之75）、红色（约占百分之25）。"));
    }

    @Test
    public void aLiveDialogueAnswersAboutWhatTheCameraSeesAndEndsInSilence() throws Exception {
        setEvaluation(false);
        HomeActivity home = openHome();
        // One press of 6 gives scene questions, which answer from the preview frame and not from a
        // photo.
        pressKey(home, KeyEvent.KEYCODE_6);
        preview(scene(null, 0, 0));
        tapCamera(home);
        said("请向我提问吧");
        say("前面是什么");
        said("主要颜色是白色");
        // An empty utterance first asks the user to speak again; a second one ends the dialogue
        // and closes it.
        say("");
        said("没有听到您的声音，请重新开始说话");
        say("");
        said("没有听到您的声音，已退出本次对话");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSteadyCameraSpeaksWhatItSees() throws Exception {
        setEvaluation(false);
        openHome();
        preview(scene(null, 0, 0));
        // The default live description speaks only once the camera is held steady.
        moveThenHoldSteady();
        // The 720x1280 frame comes capped at 500 KB (in RGB 565), at half its size.
        said("这是一张宽360像素、高640像素的竖向图片，画面明亮，主要颜色是白色");
    }

    /**
     * Automatic text recognition, until the home camera leaves it for the next mode, which ends
     * its timers (the screen outlives the test).
     */
    private void autoRecognition(int mode, ThrowingRunnable run) throws Throwable {
        setEvaluation(false);
        // Main mode 2 with the given ocr_recognize_mode puts home straight into automatic text
        // recognition.
        OcrSettings.setMainMode(app, 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ocr_recognize_mode", mode).commit();
        HomeActivity home = openHome();
        try {
            run.run();
        } finally {
            // Key 6 leaves the mode even when run fails, so its timers stop before the next test.
            pressKey(home, KeyEvent.KEYCODE_6);
        }
    }

    @Test
    public void timedAutoRecognitionReadsEachCaptureIntoOneSession() throws Throwable {
        scene = scene("今天天气很好", 60, 200);
        autoRecognition(1, () -> {
            said("今天天气很好拍摄完成！正在识别今天天气很好");
            try (Cursor session = OcrResultProvider.queryAutoDateCounts()) {
                assertTrue(session.moveToFirst());
                // Column 1 of the first session row counts its captures: two, one for each reading
                // heard.
                assertEquals(2, session.getInt(1));
            }
        });
    }

    @Test
    public void timedAutoRecognitionOnlySavingTakesAPhotoEachInterval() throws Throwable {
        // A take_photo_save of 1 only saves images, so each interval speaks "拍摄完成！" without
        // reading.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("take_photo_save", 1).commit();
        scene = scene("今天天气很好", 60, 200);
        autoRecognition(1, () -> await(() -> {
            later(50);
            return speechApp.spoken.stream().filter("拍摄完成！"::equals).count() == 2;
        }));
    }

    @Test
    public void smartAutoRecognitionWaitsForTheTextToBeInPlace() throws Throwable {
        // The text at x 96 is where the smart mode accepts it.
        scene = scene("今天天气很好", 96, 200);
        autoRecognition(0, () -> {
            // The same text at x 4 lies too far left, so placing advice is spoken until the frame
            // shows it in place.
            preview(scene("今天天气很好", 4, 200));
            said("左边点");
            preview(scene);
            said("正好");
            said("今天天气很好");
        });
    }

    @Test
    public void smartAutoRecognitionGoesOnPlacingTheTextAndWaitsForItAgain() throws Throwable {
        // auto_time_interval is set to 10 before home opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("auto_time_interval", 10).commit();
        scene = scene("今天天气很好", 96, 200);
        autoRecognition(0, () -> {
            preview(scene);
            said("拍摄完成！正在识别今天天气很好");
            // Only a "正好" spoken after the first reading counts, so the index is taken here.
            int read = speechApp.spoken.size();
            await(() -> {
                later(50);
                return speechApp.spoken.lastIndexOf("正好") >= read;
            });
            // The text leaves the picture before the interval is over: no photo is taken of it.
            preview(scene(null, 0, 0));
            int left = speechApp.spoken.size();
            // About 14 s of real time, moving the main thread 50 ms per 10 ms, with no text in
            // view.
            for (long end = System.currentTimeMillis() + 14000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                later(50);
            }
            assertTrue(speechApp.spoken.lastIndexOf("拍摄完成！") < left);
        });
    }
}
