package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.KeyEvent;

import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.CameraTest;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.ocr.OcrResultProvider;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

/**
 * The home camera's recognition: photo and description, scene questions, text recognition and
 * live description, with the camera showing what a test draws.
 */
@Config(shadows = HomeRecognitionTest.SceneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeRecognitionTest extends CameraTest {
    private static Bitmap scene;

    /**
     * The camera, but its photos show the scene a test set.
     */
    @Implements(Camera.class)
    public static class SceneCamera extends PhotoCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 95, photo);
            jpeg.onPictureTaken(photo.toByteArray(), null);
        }
    }

    /**
     * A portrait scene: white, with text (if any) in black at (x, y), and a red block in its
     * lower half.
     */
    private static Bitmap scene(String text, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawRect(0, 480, 480, 640, paint);
        if (text != null) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(48);
            canvas.drawText(text, x, y, paint);
        }
        return bitmap;
    }

    private void said(String text) throws InterruptedException {
        await(() -> String.join("", speechApp.spoken).contains(text));
    }

    @Test
    public void aPhotoInPhotoAndDescribeModeIsDescribed() throws Exception {
        setEvaluation(false);
        scene = scene(null, 0, 0);
        HomeActivity home = openHome();
        pressKey(home, KeyEvent.KEYCODE_4);
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("拍照并识别模式", spoken().get(spoken().size() - 1));
        tapCamera(home);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        started(home, ShellActivity.class);
        said("这是一张宽240像素、高320像素的竖向图片，画面明亮，主要颜色是白色（约占百分之75）、红色（约占百分之25）。");
    }

    @Test
    public void aPhotosTextIsReadSavedAndShown() throws Exception {
        setEvaluation(false);
        scene = scene("今天天气很好", 60, 200);
        HomeActivity home = openHome();
        pressKey(home, KeyEvent.KEYCODE_6);
        pressKey(home, KeyEvent.KEYCODE_6);
        pressKey(home, KeyEvent.KEYCODE_4);
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("拍照识别", spoken().get(spoken().size() - 1));
        tapCamera(home);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent shown = shadowOf(home).getNextStartedActivity();
        assertEquals(ContentDetailEditor.class.getName(), shown.getComponent().getClassName());
        assertEquals("今天天气很好\n", shown.getStringExtra("text"));
        assertEquals(1, OcrResultProvider.queryManuals().getCount());

        scene = scene(null, 0, 0);
        later(3000);
        tapCamera(home);
        said("没有识别到结果");
    }
}
