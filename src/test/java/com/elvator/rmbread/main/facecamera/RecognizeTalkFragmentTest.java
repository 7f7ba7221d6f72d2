package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.main.ShellActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognizeTalkFragmentTest extends AppTest {

    /**
     * A JPEG picture, red on its left three quarters and white on the rest.
     */
    private File picture() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 300, 300, paint);
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private ShellActivity talk(File picture) {
        bindSpeechApp();
        String params = "{\"columId\":0,\"data_type\":0,\"main_type\":0,\"url\":\"" + picture.getPath() + "\"}";
        return Robolectric.buildActivity(ShellActivity.class, new Intent(app, ShellActivity.class)
                .putExtra("mode", ShellActivity.EXCHANGE_TALK).putExtra("params", params)).setup().get();
    }

    @Test
    public void vivoDescribesThePhotoClauseByClause() throws Exception {
        ShellActivity shell = talk(picture());
        await(() -> String.join("|", speechApp.spoken).contains("百分之"));
        System.out.println(speechApp.spoken);
        System.out.println(shell.getListItems());
    }
}
