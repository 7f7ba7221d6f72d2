/*
 * Drives the home camera through Robolectric to check four things: photos saved to the album,
 * recordings that are paused, resumed and saved from the menu that follows them, faces spoken by
 * where they are, and the AI photo modes that only the full version allows. Each test opens home
 * through the CameraTest base and changes mode with keys: 4 changes the variant within a mode and
 * 6 moves on to the next mode. It then taps the camera and moves the main thread's clock on with
 * later(). Finally it checks what was spoken, which files and MediaStore rows exist, and which
 * activity or dialog was started. Recorder state is read from the CameraRecorder singleton, which
 * the recording tests share with home.
 */
package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.CameraTest;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.dialog.RecognizeDialog;
import com.elvator.rmbread.main.dialog2.LoadingDialog;
import com.elvator.rmbread.ocr.entity.PhotoInfo;
import com.elvator.rmbread.video.IjkPlayerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FaceCameraFragmentTest extends CameraTest {
    @Test
    public void aTapTakesAPhotoIntoTheAlbum() throws InterruptedException {
        // The album folder outlives a test: a photo that another test took in this same second
        // would give this one a numbered name.
        for (File old : new File(MediaFileUtil.getAlbumDir()).listFiles()) {
            old.delete();
        }
        HomeActivity home = openHome();
        tapCamera(home);
        // The photo is stored after the tap has returned, so the test polls for it instead of
        // reading it at once.
        await(() -> storedPhoto() != null);
        PhotoInfo photo = storedPhoto();
        // The title is "照片" followed by the year, month, day, hour, minute and second, each with
        // its Chinese unit. Two photos in one second would therefore share a name, which is why
        // the album is emptied first.
        assertTrue(photo.getTitle(), photo.getTitle().matches("照片\\d{4}年\\d\\d月\\d\\d日\\d\\d时\\d\\d分\\d\\d秒"));
        // The stored url must be exactly the title plus ".jpg" inside the album directory, and the
        // file there must be non-empty.
        assertEquals(new File(MediaFileUtil.getAlbumDir(), photo.getTitle() + ".jpg").getPath(), photo.getUrl());
        assertTrue(new File(photo.getUrl()).length() > 0);
        assertEquals("高", photo.getQuality());
        assertEquals("拍摄完成！", lastSpoken());
    }

    @Test
    public void aRecordingPausesResumesAndIsSavedFromTheMenuAfterIt() throws Exception {
        HomeActivity home = openHome();
        // One press of 4 from the photo mode gives record mode; item 8 on home then reads "开始录像".
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("开始录像", home.getItemTitle(8));
        tapCamera(home);
        segment(0, 100);
        later(3000);
        // The second tap pauses the recording, so item 8 changes to "继续录像".
        tapCamera(home);
        assertEquals("继续录像", home.getItemTitle(8));
        later(3000);
        // This tap resumes. The 3000 ms spent paused are not counted: 3 s before the pause plus
        // the 2 s after this tap make the "录像已暂停, 5秒" heard when the swipe below pauses it again.
        tapCamera(home);
        segment(1, 50);
        later(2000);
        // A swipe over the content layout pauses the recording and opens the recording menu, which
        // announces "视频录制操作界面".
        touch(home.findViewById(R.id.content_layout), 100, 200, 200, 0);
        ShellActivity menu = started(home, ShellActivity.class);
        // Item 3 asks for a name; the typed "海边" becomes the saved file's name, and no extension
        // is needed.
        open(menu, 3);
        type("海边");
        // Item 2 previews: it starts the player on temp.dmmp4 in the video temp directory, not on
        // the album file, because nothing has been saved yet.
        open(menu, 2);
        await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent preview = shadowOf(menu).getNextStartedActivity();
        assertEquals(IjkPlayerActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(new File(MediaFileUtil.getVideoTempDir(), "temp.dmmp4").getPath(), preview.getStringExtra("videoPath"));
        // Item 0 saves. The file takes the typed name plus ".mp4", it is registered in
        // MediaStore's video table, and row 0 turns to "已保存".
        open(menu, 0);
        File saved = new File(MediaFileUtil.getAlbumDir(), "海边.mp4");
        assertTrue(saved.exists());
        // The first two spoken lines come from opening home, so the list starts at index 2.
        assertEquals(List.of("录像模式", "开始录像！", "录像已暂停, 3秒", "继续录像！", "录像已暂停, 5秒", "视频录制操作界面",
                "请输入视频名称，保存时将使用该名称，无需扩展名", "名称已设置为海边", "录像保存成功"), spoken().subList(2, spoken().size()));
        try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(saved.getPath(), row.getString(row.getColumnIndex("_data")));
        }
        assertEquals("已保存", row(menu, 0).cmdStr);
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
        // Key 8 asks whether to cancel. Answering no keeps the recording, which stays paused from
        // the question on.
        pressKey(home, KeyEvent.KEYCODE_8);
        assertEquals("当前正在录像，是否取消本次录像？，右滑确定，左滑取消", lastSpoken());
        answer(false);
        assertTrue(CameraRecorder.getInstance().isPaused());
        // Back asks whether to leave. Yes stops the recorder and leaves no 0.dmmp4 in the temp
        // directory.
        pressKey(home, KeyEvent.KEYCODE_BACK);
        assertEquals("现在退出，将放弃本次录像，是否退出？，右滑退出，左滑取消", lastSpoken());
        answer(true);
        assertFalse(CameraRecorder.getInstance().isRecording());
        assertFalse(new File(MediaFileUtil.getVideoTempDir(), "0.dmmp4").exists());
    }

    @Test
    public void theMenuAfterARecordingRecordsAgainUnderstandsDeletesAndAsksToSave() throws IOException {
        HomeActivity home = recording(2500);
        // The delete key opens the recording menu for the current recording.
        pressKey(home, KeyEvent.KEYCODE_DEL);
        ShellActivity menu = started(home, ShellActivity.class);
        open(menu, 1);
        // At 2.5 s, item 1 refuses because of the recording's length.
        assertEquals("视频录制时长必须大于等于4秒", lastSpoken());
        // Item 4, confirmed, finishes the menu to record again.
        open(menu, 4);
        answer(true);
        assertTrue(menu.isFinishing());
        // Robolectric does not deliver a finished activity's result on its own, so the menu's
        // result is handed to home here; home then restarts recording half a second later.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, shadowOf(menu).getResultCode(),
                shadowOf(menu).getResultIntent());
        later(500);
        assertEquals("开始录像！", lastSpoken());
        segment(0, 50);
        // After 4.5 s more, item 1 passes the length check but stops at the full-version check,
        // since evaluation is still on.
        later(4500);
        pressKey(home, KeyEvent.KEYCODE_DEL);
        menu = started(home, ShellActivity.class);
        open(menu, 1);
        assertEquals("正式版用户才可使用此功能！", lastSpoken());
        // Item 5, confirmed, ends the menu and stops the recorder without saving.
        open(menu, 5);
        answer(true);
        assertTrue(menu.isFinishing());
        assertFalse(CameraRecorder.getInstance().isRecording());

        later(2000);
        tapCamera(home);
        segment(0, 50);
        pressKey(home, KeyEvent.KEYCODE_DEL);
        menu = started(home, ShellActivity.class);
        // Leaving the menu with an unsaved recording asks to save it; yes saves it and closes the
        // menu.
        pressKey(menu, KeyEvent.KEYCODE_BACK);
        assertEquals("当前视频未保存，是否保存？，右滑确定，左滑取消", lastSpoken());
        answer(true);
        assertEquals("录像保存成功", lastSpoken());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void facesAreSpokenWhereTheyAreAndKeptWithThePhoto() throws Exception {
        HomeActivity home = openHome();
        // Faces are announced only after time has passed, so each set of faces waits 6 s. The
        // 300-wide rect centred on zero is spoken as the big face in the middle, and the 100-wide
        // one as the small face.
        later(6000);
        seeFaces(new Rect(-150, -150, 150, 150), new Rect(300, -500, 400, -400));
        later(6000);
        seeFaces(new Rect(300, -500, 400, -400));
        later(6000);
        seeFaces(new Rect(-150, -150, 150, 150));
        tapCamera(home);
        await(() -> storedPhoto() != null);
        // The photo keeps the face description that was current when it was taken.
        assertEquals("大脸", storedPhoto().getFaceInfo());
        // An empty face list is spoken as "无面孔" once the clock moves on.
        seeFaces();
        later(10000);
        assertEquals(List.of("2个面孔", "小脸在右下方", "大脸在中间", "拍摄完成！", "无面孔"), spoken().subList(2, spoken().size()));
        // Two presses of 6 leave the face camera for text recognition, where a seen face is no
        // longer spoken: the last line stays the mode's announcement.
        pressKey(home, KeyEvent.KEYCODE_6);
        pressKey(home, KeyEvent.KEYCODE_6);
        later(6000);
        seeFaces(new Rect(-150, -150, 150, 150));
        later(10000);
        assertEquals("文字识别，当前为智能自动识别模式", lastSpoken());
    }

    @Test
    public void theAiActionsAreForTheFullVersionAndThenReachTheirRecognition() throws Exception {
        HomeActivity home = openHome();
        // Two presses of 4 reach photo-and-describe mode.
        pressKey(home, KeyEvent.KEYCODE_4);
        pressKey(home, KeyEvent.KEYCODE_4);
        assertEquals("拍照并识别模式", lastSpoken());
        moveThenHoldSteady();
        // While evaluation is on, holding the camera steady requests no autofocus.
        assertFalse(shadowOf(CameraRecorder.getInstance().getCamera()).hasRequestedAutoFocus());
        // Each of the three AI modes refuses a tap in the evaluation version; key 6 moves on to
        // the next one.
        for (int mode = 0; mode < 3; mode++) {
            tapCamera(home);
            assertEquals("正式版用户才可使用此功能！", lastSpoken());
            pressKey(home, KeyEvent.KEYCODE_6);
        }

        setEvaluation(false);
        moveThenHoldSteady();
        // With evaluation off, holding steady makes the camera autofocus.
        assertTrue(shadowOf(CameraRecorder.getInstance().getCamera()).hasRequestedAutoFocus());
        tapCamera(home);
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent talk = shadowOf(home).getNextStartedActivity();
        assertEquals(ShellActivity.class.getName(), talk.getComponent().getClassName());
        // The describe mode hands the photo to ShellActivity mode 11, with params JSON whose
        // main_type is 0 and whose url points at the temporary OCR photo.
        assertEquals(11, talk.getIntExtra("mode", 0));
        JSONObject params = JSON.parseObject(talk.getStringExtra("params"));
        assertEquals(0, params.getIntValue("main_type"));
        assertTrue(params.getString("url").endsWith("/ocr/ocr_temp.jpg"));
        pressKey(home, KeyEvent.KEYCODE_6);
        tapCamera(home);
        // The next mode answers a tap with a RecognizeDialog, which is shown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RecognizeDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pressKey(home, KeyEvent.KEYCODE_6);
        tapCamera(home);
        // The mode after that shows a LoadingDialog and says "正在识别", then reports that nothing was
        // recognised.
        await(() -> ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("正在识别", lastSpoken());
        await(() -> lastSpoken().equals("没有识别到结果"));
    }

}
