/*
 * Drives one face-camera session from start to end and checks every spoken line in order. A face
 * is reported and a photo taken, a two-finger swipe switches to video mode and stores it in
 * FaceSettings, and a video is started, paused, then ended with a right swipe that is confirmed.
 * The settings page then switches back to photo mode, and a reversed two-finger swipe opens the
 * photo viewer. Each step relies on the mode the previous one left behind, so the calls must keep
 * this order.
 */
package com.elvator.rmbread.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.main.ShellActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class FaceDetectActivityTest extends CameraTest {
    @Test
    public void theFaceCameraTakesPhotosRecordsSpeaksFacesAndShowsItsOwnMedia() throws Exception {
        FaceDetectActivity camera = Robolectric.buildActivity(FaceDetectActivity.class).setup().get();
        surfaceCreated(camera);
        View view = camera.findViewById(R.id.camera_surfaceview);
        later(6000);
        // The face box is centred on the preview, which is why the camera speaks its centred-face
        // prompt, second in the list checked below.
        seeFaces(new Rect(-150, -150, 150, 150));
        touch(view, 100, 300, 0, 0);
        await(() -> storedPhoto() != null);
        twoFingers(view, 0, 150);
        // The two-finger swipe stores record mode 1 under this key, so the next tap starts a video
        // rather than taking a photo.
        assertEquals(1, FaceSettings.getPrefs(app).getInt("FACE_CAMERA_RECORD_MODE_0", 0));
        touch(view, 100, 300, 0, 0);
        segment(0, 50);
        later(3000);
        // The 200-pixel rightward move is a right swipe, which asks whether to end and save the
        // video; answering yes saves it.
        touch(view, 100, 300, 200, 0);
        answer(true);
        assertEquals(List.of("拍照界面，请对准摄像头，单指上划切换前后摄像头，单指下划打开关闭闪光灯，右划打开设置界面，单击开始拍照，音量键放大或缩小拍摄倍数。双指上下滑动切换到录像模式。",
                "大脸在中间", "拍摄完成！", "录像模式", "开始录像！", "录像已暂停, 3秒", "您确定结束录像并保存视频吗？，右滑确定，左滑取消", "录像保存成功"), spoken());

        // A second right swipe, with no question pending, opens the settings page, as the first
        // prompt in the list describes.
        touch(view, 100, 300, 200, 0);
        ShellActivity settings = started(camera, ShellActivity.class);
        open(settings, R.string.switch_shooting_mode);
        settle();
        assertEquals("拍照模式", lastSpoken());
        assertTrue(((TextView) camera.findViewById(R.id.face_textview)).getText().toString().startsWith("此界面为拍照界面"));
        // The swipe runs opposite to the one at the top, and it opens the album's viewer instead
        // of changing mode.
        twoFingers(view, 150, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof PhotoViewerDialog);
    }
}
