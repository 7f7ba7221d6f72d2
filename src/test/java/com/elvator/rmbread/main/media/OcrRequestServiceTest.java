/*
 * Checks OcrRequestService on a generated picture of one line of text. recognizeBitmap must report
 * a device-side description exactly once and free the camera, and recognizeImage must read the
 * text with each engine type. The charged engine is tried signed out, then signed in without
 * coins, then after a small top-up. read() polls the fields the callback fills, so it resets them
 * before every request.
 */
package com.elvator.rmbread.main.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.main.callback.ResultCallback;
import com.elvator.rmbread.ocr.enumrate.EngineType;
import com.elvator.server.BackendServer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Text recognition by each engine: on the device (tesseract), vivo's gateway (for the vivo and
 * Tencent choices) and the backend's Baidu recognition, which is charged.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrRequestServiceTest extends AppTest {
    /**
     * Written by the callback and read by read(); resetting them per request keeps one engine's
     * result from passing for the next one's.
     */
    private String text;
    private String error;

    private String picture() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        // 48 px black text on a 480 by 200 white canvas, saved as PNG, which is lossless.
        canvas.drawText("今天天气很好", 60, 120, paint);
        File file = new File(app.getCacheDir(), "text.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * What the engine makes of the picture: its text, or the error it reports.
     */
    private String read(EngineType engine, String path) throws InterruptedException {
        text = null;
        error = null;
        // Only onSpeechText and onError count; partial and final results and progress are ignored.
        OcrRequestService.recognizeImage(engine, path, 0, new ResultCallback() {
            @Override
            public void onPartialResult(String message) {
            }

            @Override
            public void onFinalResult(String message) {
            }

            @Override
            public void onSpeechText(String result) {
                text = result;
            }

            @Override
            public void onProgress(int angle) {
            }

            @Override
            public void onError(String message) {
                error = message;
            }
        });
        await(() -> text != null || error != null);
        // A text result wins if both fields were set.
        return text != null ? text : error;
    }

    @Test
    public void aPictureDescribedOnTheDeviceIsReportedOnceAndFreesTheCamera() throws Exception {
        List<String> reports = new ArrayList<>();
        OcrRequestService.recognizeBitmap(BitmapFactory.decodeFile(picture()), (ok, description) -> reports.add(ok + "：" + description));
        await(() -> !reports.isEmpty());
        // Half a second plus an idle gives any second report time to arrive, so the size check
        // shows there was exactly one.
        Thread.sleep(500);
        idle();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("true：这是一张宽480像素、高200像素的横向图片"));
        assertFalse(CameraRecorder.getInstance().isBusy());
    }

    @Test
    public void eachEngineReadsThePictureAndBaiduIsCharged() throws Exception {
        String path = picture();
        // local and tengxun return the text with a trailing newline, baidu without one.
        assertEquals("今天天气很好\n", read(EngineType.local, path));
        assertEquals("今天天气很好\n", read(EngineType.tengxun, path));
        // Signed out, baidu reports an expired sign-in; signed in with no coins it reports
        // insufficient coins; a top-up of 5 coins pays for one read.
        assertEquals("登录已失效，请重新登录", read(EngineType.baidu, path));
        signIn("13800000001", "123456");
        assertTrue(read(EngineType.baidu, path).startsWith("点币余额不足"));
        BackendServer.recharge("13800000001", 5);
        assertEquals("今天天气很好", read(EngineType.baidu, path));
    }
}
