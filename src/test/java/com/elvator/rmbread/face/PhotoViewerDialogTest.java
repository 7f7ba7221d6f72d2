/*
 * Opens the album's viewer on three photos of known colours and ages, then exercises it through
 * swipes, keys and its menu. The open helper fills the shared fields: three photos, the album
 * activity and the viewer. Every test must call it first, except the last, which opens the viewer
 * directly with a list it supplies. Spoken output is the main thing checked, including the
 * captions made on the device, which are matched by the colour they name.
 */
package com.elvator.rmbread.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.HackyViewPager;
import com.elvator.rmbread.main.AlbumTest;
import com.elvator.rmbread.main.PhotosActivity;
import com.elvator.rmbread.ocr.entity.PhotoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The album's photo viewer, opened from the album's list.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerDialogTest extends AlbumTest {
    /**
     * Kept because closing the viewer hands focus back to this list, which the later presses act
     * on.
     */
    private PhotosActivity album;
    private PhotoViewerDialog viewer;
    private PhotoInfo a, b, c;

    /**
     * Three photos in the album; a press on the newest opens the viewer.
     */
    private void open() throws Exception {
        // The ages 10, 5 and 1 minutes put c (blue) first in the newest-first list, then b
        // (green), then a (red).
        a = photo("照片A", Color.RED, 10);
        b = photo("照片B", Color.GREEN, 5);
        c = photo("照片C", Color.BLUE, 1);
        album = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        await(() -> album.getListItems().size() == 3);
        // Presses down until the list's first row, the newest photo c, is selected, so the viewer
        // opens on c.
        while (album.mListView.getSelectedPosition() != 0) {
            pressKey(album, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        pressKey(album, KeyEvent.KEYCODE_ENTER);
        viewer = (PhotoViewerDialog) ShadowDialog.getLatestDialog();
    }

    private HackyViewPager pager() {
        return viewer.findViewById(R.id.iv_photo);
    }

    /**
     * A press of the key on the viewer.
     */
    private void key(int keyCode) {
        pressKey(viewer.getWindow(), keyCode);
    }

    /**
     * Waits until the on-device captioner's description of a photo of the colour has been said
     * after the prefix.
     */
    private void awaitSaid(String prefix, String colour) throws InterruptedException {
        // A caption counts only if it starts with the prefix plus the words for "this is a
        // picture" and names the colour as the main one.
        await(() -> spoken().stream().anyMatch(said -> said.startsWith(prefix + "这是一张") && said.contains("主要颜色是" + colour)));
    }

    /**
     * A left swipe on the menu shown, which closes it.
     */
    private static void closeMenu() {
        // A negative dx is a left swipe, which closes a menu that is showing.
        touch(ShadowDialog.getLatestDialog().findViewById(R.id.menu_list), 300, 300, -200, 0);
    }

    @Test
    public void swipesSpeakEachPhotoReadOnTheDeviceAndTheEnds() throws Exception {
        open();
        awaitSaid("", "蓝色");
        // A leftward swipe moves to the next, older photo, here from c to b.
        swipe(pager(), -240);
        awaitSaid("下一张：", "绿色");
        swipe(pager(), -240);
        awaitSaid("下一张：", "红色");
        // a is the last photo, so a further swipe only says there is no next one.
        swipe(pager(), -240);
        assertEquals("没有下一张了！", lastSpoken());
        swipe(pager(), 240);
        assertTrue(lastSpoken().startsWith("上一张：") && lastSpoken().contains("绿色"));
        // The first of these two swipes goes back to c; the second finds nothing before c and says
        // so.
        swipe(pager(), 240);
        swipe(pager(), 240);
        assertEquals("没有上一张了！", lastSpoken());
    }

    @Test
    public void aTapOrTheCentreKeyClosesTheViewerAndALongPressOrDeleteOpensItsMenu() throws Exception {
        open();
        View page = pageShown(pager());
        longPress(page);
        assertEquals("图片操作菜单", lastSpoken());
        closeMenu();
        key(KeyEvent.KEYCODE_DEL);
        assertEquals("图片操作菜单", lastSpoken());
        closeMenu();
        // A single tap in the page's centre closes the viewer, and the album speaks its own prompt
        // with the "all" filter.
        touch(page, page.getWidth() / 2f, page.getHeight() / 2f, 0, 0);
        later(400);
        assertFalse(viewer.isShowing());
        assertEquals("相册界面，当前：全部", lastSpoken());
        // The album's selection is still on c, so ENTER reopens the viewer for the next check.
        pressKey(album, KeyEvent.KEYCODE_ENTER);
        viewer = (PhotoViewerDialog) ShadowDialog.getLatestDialog();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(viewer.isShowing());
    }

    @Test
    public void itsMenuRecognisesOnlyInTheFullVersionAndDeletesThePhotoShown() throws Exception {
        open();
        key(KeyEvent.KEYCODE_DEL);
        // Item 0 of the menu is recognition, which is refused while the app runs as the evaluation
        // version.
        choose(0);
        assertEquals("正式版用户才可使用此功能！", lastSpoken());
        closeMenu();
        key(KeyEvent.KEYCODE_DEL);
        // Item 9 deletes the photo shown, and answering yes confirms it; the pager drops from
        // three pages to two.
        choose(9);
        answer(true);
        assertFalse(new File(c.getUrl()).exists());
        assertTrue(spoken().contains("删除成功"));
        assertEquals(2, pager().getAdapter().getCount());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Once the viewer closes, the album reloads its list and now holds only two rows.
        await(() -> album.getListItems().size() == 2);
    }

    /**
     * As the home camera opens it, with a listener that keeps no list of its own: after a delete
     * the menu is still about the photo shown.
     */
    @Test
    public void afterADeleteTheMenuIsAboutThePhotoShown() throws Exception {
        a = photo("照片A", Color.RED, 10);
        b = photo("照片B", Color.GREEN, 5);
        album = Robolectric.buildActivity(PhotosActivity.class).setup().get();
        // The list holds b then a, and the viewer opens on b, at position 0.
        PhotoViewerDialog.open(album, 0, new ArrayList<>(Arrays.asList(b, a)), new PhotoViewerDialog.PhotoViewerListener() {
            @Override
            public void onDismissed() {
            }

            @Override
            public void onPhotoDeleted(PhotoInfo photoInfo) {
            }
        });
        viewer = (PhotoViewerDialog) ShadowDialog.getLatestDialog();
        key(KeyEvent.KEYCODE_DEL);
        choose(9);
        answer(true);
        key(KeyEvent.KEYCODE_DEL);
        View menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
        // Two downward swipes on the menu of the photo left after the delete bring it to the name
        // row, which must name a, not the deleted b.
        touch(menu, 300, 300, 0, 200);
        touch(menu, 300, 300, 0, 200);
        assertEquals("名称,照片A", lastSpoken());
    }
}
