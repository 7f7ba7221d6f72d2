/*
 * Opens the camera settings screen from home with a right swipe and walks it through every switch
 * and list. It checks each spoken reply and the stored preferences, then takes a photo and checks
 * that the settings reached the camera and the stored photo. A second test opens the picture size
 * list before any preview and finds it empty.
 */
package com.elvator.rmbread.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;

import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.resolution.VideoResolution;


import org.junit.Test;

import java.util.List;

public class CameraSettingsFragmentTest extends CameraTest {
    @Test
    public void eachCameraSettingIsStoredAndReachesTheCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setEvaluation(false);
        HomeActivity home = openHome();
        // A 200-pixel rightward swipe on the camera's content opens the settings.
        touch(home.findViewById(R.id.content_layout), 100, 200, 200, 0);
        ShellActivity settings = started(home, ShellActivity.class);
        assertEquals("拍摄设置界面", lastSpoken());
        // Each switch row is opened once; the replies below are, in this order, 已关闭, 已关闭, 已开启,
        // 已关闭, 已开启.
        for (int id : new int[]{R.string.single_word_switch, R.string.face_detect, R.string.picture_turnlight,
                R.string.picture_ka_sound, R.string.picture_position}) {
            open(settings, id);
        }
        open(settings, R.string.video_quality);
        // The video quality list's row is opened by its level, here superHigh's.
        open(settings, VideoResolution.superHigh.getLevel());
        open(settings, R.string.picture_quality);
        assertEquals(List.of("高", "中", "低"), List.of(row(settings, R.string.quality_high).cmdStr,
                row(settings, R.string.quality_middle).cmdStr, row(settings, R.string.quality_low).cmdStr));
        open(settings, R.string.quality_low);
        open(settings, R.string.picture_size);
        // Row 1 is the second picture size that CameraTest offers, 1280x720, which the row then
        // shows together with its ratio.
        openAt(settings, 1);
        // The first two spoken lines, said as home opens, are skipped; each chosen value gets 设置成功
        // and then the settings screen's title again.
        assertEquals(List.of("拍摄设置界面", "已关闭", "已关闭", "已开启", "已关闭", "已开启", "视频录制质量设置", "设置成功", "拍摄设置界面",
                "照片质量选择界面", "设置成功", "拍摄设置界面", "照片分辨率选择界面", "设置成功", "拍摄设置界面"),
                spoken().subList(2, spoken().size()));
        assertEquals("1280x720(16:9)", row(settings, R.string.picture_size).cmdDes);
        assertEquals(VideoResolution.superHigh.getLevel(), FaceSettings.getPrefs(app).getInt("video_quality_2024", 0));
        assertTrue(FaceSettings.isPictureAddressOpen(app));

        // Lets the event bus pass the new settings on before the camera is checked.
        settle();
        // The flash is in torch mode, with picture_turnlight having answered 已开启.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraRecorder.getInstance().getParameters().getFlashMode());
        later(6000);
        // Counts what has been said so far, so that only the photo's words are compared at the
        // end.
        int said = spoken().size();
        seeFaces(new Rect(-150, -150, 150, 150));
        moveThenHoldSteady();
        assertFalse(shadowOf(CameraRecorder.getInstance().getCamera()).hasRequestedAutoFocus());
        tapCamera(home);
        await(() -> storedPhoto() != null);
        // The stored photo carries the low quality and the 1280x720 size chosen above.
        assertEquals("低", storedPhoto().getQuality());
        assertEquals("1280x720", storedPhoto().getResolving_power());
        assertEquals(List.of("拍摄完成！"), spoken().subList(said, spoken().size()));
    }

    @Test
    public void thePictureSizeRowListsNoSizesBeforeTheCameraHasShownAny() {
        // Built without the camera view's surface, so the camera has offered no sizes yet.
        HomeActivity home = openHomeBeforePreview();
        touch(home.findViewById(R.id.content_layout), 100, 200, 200, 0);
        ShellActivity settings = started(home, ShellActivity.class);
        open(settings, R.string.picture_size);
        assertEquals("照片分辨率选择界面", lastSpoken());
        // The list is empty even though the screen's title is spoken.
        assertTrue(settings.getListItems().isEmpty());
    }
}
