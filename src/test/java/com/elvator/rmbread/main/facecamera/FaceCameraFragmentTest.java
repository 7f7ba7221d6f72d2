package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.video.IjkPlayerActivity;
import com.elvator.rmbread.face.CameraTest;
import com.elvator.rmbread.ocr.entity.PhotoInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FaceCameraFragmentTest extends CameraTest {
    /**
     * The photo's row in the media store, read back as the album reads it.
     */
    private PhotoInfo storedPhoto() {
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return row.moveToFirst() ? JSON.parseObject(row.getString(row.getColumnIndex("picasa_id")), PhotoInfo.class) : null;
        }
    }

    @Test
    public void aTapTakesAPhotoIntoTheAlbum() throws InterruptedException {
        HomeActivity home = openHome();
        tapCamera(home);
        await(() -> storedPhoto() != null);
        PhotoInfo photo = storedPhoto();
        assertTrue(photo.getTitle(), photo.getTitle().matches("照片\\d{4}年\\d\\d月\\d\\d日\\d\\d时\\d\\d分\\d\\d秒"));
        assertEquals(new File(com.elvator.rmbread.face.util.MediaFileUtil.getAlbumDir(), photo.getTitle() + ".jpg").getPath(), photo.getUrl());
        assertTrue(new File(photo.getUrl()).length() > 0);
        assertEquals("高", photo.getQuality());
        assertTrue(spoken().contains("拍摄完成！"));
    }

    @Test
    public void aRecordingPausesResumesAndIsSavedFromTheMenuAfterIt() throws Exception {
        HomeActivity home = openHome();
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("开始录像", home.getItemTitle(8));
        tapCamera(home);
        segment(0, 100);
        later(3000);
        tapCamera(home);
        assertEquals("继续录像", home.getItemTitle(8));
        later(3000);
        tapCamera(home);
        segment(1, 50);
        later(2000);
        touch(home.findViewById(R.id.content_layout), 100, 200, 200, 0);
        ShellActivity menu = started(home, ShellActivity.class);
        open(menu, 3);
        type("海边");
        open(menu, 2);
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent preview = shadowOf(menu).getNextStartedActivity();
        assertEquals(IjkPlayerActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(new File(MediaFileUtil.getVideoTempDir(), "temp.dmmp4").getPath(), preview.getStringExtra("videoPath"));
        open(menu, 0);
        File saved = new File(MediaFileUtil.getAlbumDir(), "海边.mp4");
        assertTrue(saved.exists());
        assertEquals(List.of("录像模式", "开始录像！", "录像已暂停, 3秒", "继续录像！", "录像已暂停, 5秒", "视频录制操作界面",
                "请输入视频名称，保存时将使用该名称，无需扩展名", "名称已设置为海边", "录像保存成功"), spoken().subList(2, spoken().size()));
        try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(saved.getPath(), row.getString(row.getColumnIndex("_data")));
        }
        assertEquals("已保存", row(menu, 0).cmdStr);
    }

    private static void answer(boolean yes) {
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_layout), 200, 300, yes ? 200 : -200, 0);
    }

    /**
     * Home in record mode, recording for ms.
     */
    private HomeActivity recording(long ms) throws IOException {
        HomeActivity home = openHome();
        pressKey(home, KeyEvent.KEYCODE_4);
        later(2000);
        tapCamera(home);
        segment(0, 50);
        later(ms);
        return home;
    }

    @Test
    public void cancellingOrLeavingARecordingAsksFirst() throws IOException {
        HomeActivity home = recording(2500);
        pressKey(home, KeyEvent.KEYCODE_8);
        assertEquals("当前正在录像，是否取消本次录像？，右滑确定，左滑取消", spoken().get(spoken().size() - 1));
        answer(false);
        assertTrue(CameraRecorder.getInstance().isPaused());
        pressKey(home, KeyEvent.KEYCODE_BACK);
        assertEquals("现在退出，将放弃本次录像，是否退出？，右滑退出，左滑取消", spoken().get(spoken().size() - 1));
        answer(true);
        assertFalse(CameraRecorder.getInstance().isRecording());
        assertFalse(new File(MediaFileUtil.getVideoTempDir(), "0.dmmp4").exists());
    }

    @Test
    public void theMenuAfterARecordingRecordsAgainUnderstandsDeletesAndAsksToSave() throws IOException {
        HomeActivity home = recording(2500);
        pressKey(home, KeyEvent.KEYCODE_DEL);
        ShellActivity menu = started(home, ShellActivity.class);
        open(menu, 1);
        assertEquals("视频录制时长必须大于等于4秒", spoken().get(spoken().size() - 1));
        open(menu, 4);
        answer(true);
        assertTrue(menu.isFinishing());
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, shadowOf(menu).getResultCode(),
                shadowOf(menu).getResultIntent());
        later(500);
        assertEquals("开始录像！", spoken().get(spoken().size() - 1));
        segment(0, 50);
        later(4500);
        pressKey(home, KeyEvent.KEYCODE_DEL);
        menu = started(home, ShellActivity.class);
        open(menu, 1);
        assertEquals("正式版用户才可使用此功能！", spoken().get(spoken().size() - 1));
        open(menu, 5);
        answer(true);
        assertTrue(menu.isFinishing());
        assertFalse(CameraRecorder.getInstance().isRecording());

        later(2000);
        tapCamera(home);
        segment(0, 50);
        pressKey(home, KeyEvent.KEYCODE_DEL);
        menu = started(home, ShellActivity.class);
        pressKey(menu, KeyEvent.KEYCODE_BACK);
        assertEquals("当前视频未保存，是否保存？，右滑确定，左滑取消", spoken().get(spoken().size() - 1));
        answer(true);
        assertEquals("录像保存成功", spoken().get(spoken().size() - 1));
        assertTrue(menu.isFinishing());
    }
}
