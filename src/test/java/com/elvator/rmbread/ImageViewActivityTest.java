/*
 * Opens ImageViewActivity with a VIEW intent for photos made by AlbumTest's photo helper, then
 * checks paging through the photo's folder, the long-press menu, and how unreadable or unlisted
 * files are handled. NATIVE graphics mode makes Bitmap encoding and decoding real, which the WEBP
 * case uses to write a genuine image file.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.main.AlbumTest;
import com.elvator.rmbread.ocr.entity.PhotoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The photo viewer that other apps open with a photo (VIEW image/*).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewActivityTest extends AlbumTest {
    /**
     * Set by view(); each test opens one viewer.
     */
    private ImageViewActivity viewer;

    private void view(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg");
        // setup() runs the lifecycle to resumed, and idle then runs posted work such as the
        // opening speech.
        viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        idle();
    }

    private ViewPager pager() {
        return viewer.findViewById(R.id.iv_photo);
    }

    @Test
    public void showsThePhotosOfItsFolderSpeakingTheirNamesAndATapCloses() throws Exception {
        photo("照片A", Color.RED, 10);
        PhotoInfo b = photo("照片B", Color.GREEN, 5);
        File folder = new File(b.getUrl()).getParentFile();
        // A text file and an empty jpg in the same folder; a pager count of 2 shows neither is
        // paged.
        Files.write(new File(folder, "说明.txt").toPath(), new byte[10]);
        new File(folder, "空白.jpg").createNewFile();
        // Opened through a MediaStore content URI built from the photo's id rather than a file
        // path.
        view(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, b.getId()));
        assertEquals("图片查看界面！单机关闭图片，双击屏幕或双指捏合缩放图片，左右滑动切换图片，长按进入图片操作菜单！", lastSpoken());
        assertEquals(2, pager().getAdapter().getCount());
        // The folder's photos come in the order its listing gives them.
        boolean first = pager().getCurrentItem() == 0;
        // Swiping toward the other photo announces it by file name, and a second swipe the same
        // way finds no further photo.
        swipe(pager(), first ? -240 : 240);
        assertEquals((first ? "下一张," : "上一张,") + "照片A.jpg", lastSpoken());
        swipe(pager(), first ? -240 : 240);
        assertEquals(first ? "没有下一张了！" : "没有上一张了！", lastSpoken());
        View page = pageShown(pager());
        // A single tap at the page's centre, then 400 ms so it counts as a single tap, since a
        // double tap zooms; the viewer then closes.
        touch(page, page.getWidth() / 2f, page.getHeight() / 2f, 0, 0);
        later(400);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void itsMenuRecognisesInTheFullVersionRenamesAndDeletes() throws Exception {
        PhotoInfo a = photo("照片A", Color.RED, 10);
        // This time opened by a file URI.
        view(Uri.fromFile(new File(a.getUrl())));
        longPress(pageShown(pager()));
        assertEquals("图片操作菜单", lastSpoken());
        // Item 0 is refused outside the full version; the next choose(0) is followed by typing a
        // name, and the rename succeeds.
        choose(0);
        assertEquals("正式版用户才可使用此功能！", lastSpoken());
        choose(0);
        type("台阶");
        assertEquals("重命名成功", lastSpoken());
        File renamed = new File(new File(a.getUrl()).getParent(), "台阶.jpg");
        assertTrue(renamed.exists());
        // The rename also updates the MediaStore row: its path is the new file's, and the JSON in
        // its description column carries the new title.
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[]{renamed.getPath()}, null)) {
            row.moveToNext();
            assertEquals("台阶.jpg", JSON.parseObject(row.getString(row.getColumnIndex("description")), PhotoInfo.class).getTitle());
        }
        // The delete key opens the menu; item 6 asks for confirmation, after which the file is
        // gone and the viewer closes.
        pressKey(viewer, KeyEvent.KEYCODE_DEL);
        choose(6);
        answer(true);
        assertFalse(renamed.exists());
        assertTrue(spoken().contains("删除成功"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aPhotoThatCannotBeReadIsNotShown() {
        // A file that does not exist gives a toast and closes the viewer.
        view(Uri.fromFile(new File(app.getFilesDir(), "不在.jpg")));
        assertEquals("打开图片失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aPhotoOfATypeItsFolderDoesNotListHasNoMenu() throws Exception {
        // A WEBP written to a folder of its own: the pager lists nothing from it and the delete
        // key opens no menu, so the last speech is still the screen's introduction.
        File folder = new File(app.getFilesDir(), "下载");
        folder.mkdirs();
        File webp = new File(folder, "图.webp");
        try (FileOutputStream out = new FileOutputStream(webp)) {
            Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP, 90, out);
        }
        view(Uri.fromFile(webp));
        assertEquals(0, pager().getAdapter().getCount());
        pressKey(viewer, KeyEvent.KEYCODE_DEL);
        assertEquals("图片查看界面！单机关闭图片，双击屏幕或双指捏合缩放图片，左右滑动切换图片，长按进入图片操作菜单！", lastSpoken());
    }
}
