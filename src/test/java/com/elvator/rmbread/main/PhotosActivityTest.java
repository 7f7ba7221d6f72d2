/*
 * Tests the album tab: its newest-first list of the app's photos and videos, the filters for all,
 * photos or videos, and the kept filter. It also covers the photo and video menus (info, viewer,
 * rename, share, path, delete, play, trim, recognise) and multi-select. start opens the activity
 * and waits until the rows match the titles given, so every check after it sees a loaded list.
 * Files come from AlbumTest's helpers, and mediaRow reads back the JSON that the app writes into
 * the media store.
 */
package com.elvator.rmbread.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.PhotoViewerDialog;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.rmbread.ocr.entity.PhotoInfo;
import com.elvator.rmbread.ocr.entity.VideoInfo;
import com.elvator.rmbread.video.IjkPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The album tab: its list in three modes, the photo and video menus and multi-select.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosActivityTest extends AlbumTest {
    private ActivityController<PhotosActivity> controller;
    private PhotosActivity album;

    private void start(String... rows) throws InterruptedException {
        controller = Robolectric.buildActivity(PhotosActivity.class).setup();
        album = controller.get();
        // Waits until the rows shown are exactly these titles in this order, which also proves
        // newest-first order.
        await(() -> rows().equals(Arrays.asList(rows)));
    }

    /**
     * The titles of the rows shown.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (ListItem item : album.getListItems()) {
            // Media rows give their item's title, and other rows are commands, such as the
            // select-all row in multi-select.
            rows.add(item instanceof BeanListItem ? ((BeanListItem) item).getItem() : ((CmdItem) item).cmdStr);
        }
        return rows;
    }

    /**
     * Moves the focus down by presses, then presses ENTER.
     */
    private void down(int presses) {
        for (int i = 0; i < presses; i++) {
            pressKey(album, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        pressKey(album, KeyEvent.KEYCODE_ENTER);
    }

    /**
     * Focuses the list's row (from the album's tab, the rows come after the tabs and the modes)
     * and opens its menu with the delete key.
     */
    private void menuOf(int row) {
        // The selected position counts list rows only, so 0 is the first media row.
        while (album.mListView.getSelectedPosition() != row) {
            pressKey(album, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        pressKey(album, KeyEvent.KEYCODE_DEL);
    }

    private String menuRow(int id) {
        return row(album, id).cmdDes;
    }

    private Intent started() {
        return shadowOf(album).getNextStartedActivity();
    }

    /**
     * The app's JSON in the media row of the file, or null when it has none.
     */
    private String mediaRow(Uri table, File file) {
        // Looks the row up by its _data path and returns the DESCRIPTION column, where AlbumTest
        // stores the app's JSON.
        try (Cursor cursor = app.getContentResolver().query(table, null, "_data = ?", new String[]{file.getPath()}, null)) {
            return cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION)) : null;
        }
    }

    @Test
    public void listsPhotosAndVideosNewestFirstInThreeModesAndKeepsTheMode() throws Exception {
        // The ages 10, 5 and 1 minutes give the order C, B, A; the row for a file outside the
        // album folder is not listed.
        photo("照片A", Color.RED, 10);
        albumVideo("录像B", 5000, 5);
        photo("照片C", Color.BLUE, 1);
        record(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", new File("/sdcard/DCIM/别处.jpg"),
                new java.util.Date(), "{\"title\":\"别处\"}");
        start("照片C", "录像B", "照片A");
        assertEquals("相册界面，当前：全部", lastSpoken());
        // Four downs and ENTER pick the photo filter, which leaves only the two photos.
        down(4);
        assertTrue(spoken().contains("照片已选中"));
        await(() -> rows().equals(Arrays.asList("照片C", "照片A")));
        // Destroying and restarting the activity shows that the photo filter is kept and spoken in
        // the prompt.
        controller.pause().stop().destroy();
        start("照片C", "照片A");
        assertEquals("相册界面，当前：照片", lastSpoken());
        // Five downs from the restarted page pick the video filter, leaving only the video.
        down(5);
        await(() -> rows().equals(Arrays.asList("录像B")));
    }

    @Test
    public void aVideoDescribedInPlainTextIsLeftOut() throws Exception {
        albumVideo("录像B", 5000, 5);
        // A row whose description is plain text rather than JSON is left out of the list, so only
        // B is shown.
        record(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", new File(MediaFileUtil.getAlbumDir(), "家庭聚会.mp4"),
                new java.util.Date(), "家庭聚会");
        start("录像B");
    }

    @Test
    public void anEmptyAlbumSaysSo() throws Exception {
        controller = Robolectric.buildActivity(PhotosActivity.class).setup();
        // With no rows at all, the page says it found no pictures or videos.
        awaitSpoken("没有找到任何图片和视频");
    }
    @Test
    public void photoMenuShowsTheInfoOpensTheViewerAndRecognisesOnlyInTheFullVersion() throws Exception {
        PhotoInfo a = photo("照片A", Color.RED, 10);
        start("照片A");
        menuOf(0);
        assertEquals("图片操作菜单", album.getCurrentFragment().getPromptText());
        // The info rows come from the photo's stored JSON: resolution, quality, formatted size,
        // date, address and path.
        assertEquals("480x160", menuRow(R.string.photo_info_dimension));
        assertEquals("高", menuRow(R.string.photo_info_quality));
        assertEquals(OcrSettings.formatSize(a.getSize()), menuRow(R.string.photo_info_size));
        assertEquals(OcrSettings.dateFormat.format(a.getCdate()), menuRow(R.string.photo_info_cdate));
        assertEquals("北京市", menuRow(R.string.photo_info_address));
        assertEquals(a.getUrl(), menuRow(R.string.photo_info_url));
        open(album, R.string.check_photo);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof PhotoViewerDialog);
        // Dismissing the viewer returns to the photo menu, which speaks its prompt again.
        viewer.dismiss();
        idle();
        assertEquals("图片操作菜单", lastSpoken());
        open(album, R.string.photo_recognize);
        // In the evaluation version, recognition only speaks a refusal and starts nothing.
        assertEquals("正式版用户才可使用此功能！", lastSpoken());
        assertNull(started());
        setEvaluation(false);
        open(album, R.string.photo_recognize);
        Intent shell = started();
        assertEquals(ShellActivity.class.getName(), shell.getComponent().getClassName());
        // Recognition starts ShellActivity in mode 11, and data_type 0 marks a photo (the video
        // test gets 1).
        assertEquals(11, shell.getIntExtra("mode", -1));
        assertEquals(0, JSON.parseObject(shell.getStringExtra("params")).getIntValue("data_type"));
    }

    @Test
    public void photoMenuRenamesUnlessTheNameIsTaken() throws Exception {
        photo("照片A", Color.RED, 10);
        PhotoInfo c = photo("照片C", Color.BLUE, 1);
        start("照片C", "照片A");
        menuOf(0);
        open(album, R.string.photo_info_title);
        type("照片A");
        // Renaming to a name already in the folder fails and speaks that the file exists.
        assertEquals("重命名失败, 文件已存在", lastSpoken());
        open(album, R.string.photo_info_title);
        type("门口");
        assertEquals("重命名成功", lastSpoken());
        File renamed = new File(new File(c.getUrl()).getParent(), "门口.jpg");
        assertTrue(renamed.exists());
        assertFalse(new File(c.getUrl()).exists());
        // A rename moves the file and its media row: the old path has no row, and the new row's
        // title keeps the extension.
        assertNull(mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(c.getUrl())));
        assertEquals("门口.jpg", JSON.parseObject(mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, renamed), PhotoInfo.class).getTitle());
        assertEquals("门口.jpg", menuRow(R.string.photo_info_title));
    }

    @Test
    public void photoMenuSharesAndOpensTheFileManagerThatIsInstalled() throws Exception {
        PhotoInfo a = photo("照片A", Color.RED, 10);
        start("照片A");
        menuOf(0);
        open(album, R.string.share_photo);
        // The share row starts a chooser, and the wrapped intent sends the JPEG through the app's
        // FileProvider URI.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(FileProvider.getUriForFile(app, "com.elvator.rmbread.fileprovider", new File(a.getUrl())),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // With no file manager installed, the path row only asks the user to install one.
        shadowOf(app).checkActivities(true);
        open(album, R.string.photo_info_url);
        assertEquals("请安装新版慧眼工具箱后再试", lastSpoken());
        // The first pass has only the first package installed, so it is chosen. The second pass
        // adds the other package, which is then chosen over the first, and both passes pass the
        // photo's path.
        for (String manager : new String[]{"com.elvator.toolbox", "com.elvator.filemanager"}) {
            ComponentName activity = new ComponentName(manager, manager + ".Main");
            IntentFilter filter = new IntentFilter("com.elvator.filemanager.action.opendir");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
            open(album, R.string.photo_info_url);
            Intent opened = started();
            assertEquals(manager, opened.getPackage());
            assertEquals(a.getUrl(), opened.getStringExtra("path"));
        }
    }

    @Test
    public void photoMenuDeletesAfterAsking() throws Exception {
        photo("照片A", Color.RED, 10);
        PhotoInfo c = photo("照片C", Color.BLUE, 1);
        start("照片C", "照片A");
        menuOf(0);
        open(album, R.string.delete_photo);
        // Answering no keeps the file; only the second attempt, confirmed, deletes it.
        answer(false);
        assertTrue(new File(c.getUrl()).exists());
        open(album, R.string.delete_photo);
        assertTrue(lastSpoken().startsWith("确定要删除此图片吗？"));
        answer(true);
        assertFalse(new File(c.getUrl()).exists());
        // The deleted path is handed to the media scanner, and the row leaves the list.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(c.getUrl()));
        assertTrue(spoken().contains("删除成功"));
        assertEquals(Arrays.asList("照片A"), rows());
    }

    @Test
    public void videoMenuPlaysTrimsAndRecognisesOnlyInTheFullVersion() throws Exception {
        albumVideo("录像B", 5000, 5);
        VideoInfo d = albumVideo("录像D", 6000, 8);
        start("录像B", "录像D");
        // Row 1 is D, the older video, at 8 minutes against B's 5, so the menu shows D's date.
        menuOf(1);
        assertEquals("视频操作菜单", album.getCurrentFragment().getPromptText());
        assertEquals(OcrSettings.dateFormat.format(d.getCdate()), menuRow(2));
        open(album, 4);
        Intent play = started();
        assertEquals(IjkPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The play row opens the player at playlist position 1, D's place in the list.
        assertEquals(1, play.getIntExtra("playlistPos", -1));
        open(album, 7);
        Intent trim = started();
        // Row 7 opens the trim screen on D's file with video_edit set.
        assertEquals(d.getUrl(), trim.getStringExtra("videoPath"));
        assertTrue(trim.getBooleanExtra("video_edit", false));
        open(album, R.string.video_recognize);
        assertEquals("正式版用户才可使用此功能！", lastSpoken());
        setEvaluation(false);
        open(album, R.string.video_recognize);
        Intent shell = started();
        assertEquals(11, shell.getIntExtra("mode", -1));
        // A video sends data_type 1, where a photo sends 0.
        assertEquals(1, JSON.parseObject(shell.getStringExtra("params")).getIntValue("data_type"));
    }

    @Test
    public void videoMenuRenamesSharesShowsThePathAndDeletes() throws Exception {
        VideoInfo b = albumVideo("录像B", 5000, 5);
        start("录像B");
        menuOf(0);
        // Row 0 of the video menu renames, and the new title keeps .mp4, in the media row as in
        // the menu.
        open(album, 0);
        type("散步");
        assertEquals("重命名成功", lastSpoken());
        File renamed = new File(new File(b.getUrl()).getParent(), "散步.mp4");
        assertEquals("散步.mp4", JSON.parseObject(mediaRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, renamed), VideoInfo.class).getTitle());
        assertEquals("散步.mp4", menuRow(0));
        open(album, 5);
        assertEquals("video/mp4", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The path row passes the renamed file's path, so it follows the rename.
        open(album, 3);
        assertEquals(renamed.getPath(), started().getStringExtra("path"));
        open(album, 6);
        answer(true);
        assertFalse(renamed.exists());
        assertTrue(spoken().contains("删除成功"));
        // Deleting the only item leaves the list with no rows at all.
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void aVideoThePlayerDeletedLeavesTheList() throws Exception {
        VideoInfo b = albumVideo("录像B", 5000, 5);
        photo("照片A", Color.RED, 10);
        start("录像B", "照片A");
        // Six downs and ENTER on the video open the player.
        down(6);
        assertEquals(IjkPlayerActivity.class.getName(), started().getComponent().getClassName());
        // Deleting the file stands in for a delete in the player. On resume the album reads again,
        // and a row whose file is gone is dropped.
        new File(b.getUrl()).delete();
        controller.pause().resume();
        assertEquals(Arrays.asList("照片A"), rows());
    }

    @Test
    public void multiSelectSharesOrDeletesTheChosenItems() throws Exception {
        PhotoInfo a = photo("照片A", Color.RED, 10);
        VideoInfo b = albumVideo("录像B", 5000, 5);
        PhotoInfo c = photo("照片C", Color.BLUE, 1);
        start("照片C", "录像B", "照片A");
        // A long press on the content switches to multi-select, which puts a select-all row first.
        longPress(album.findViewById(R.id.content_layout));
        assertTrue(spoken().contains("切换为多选模式"));
        assertEquals("全部选中", rows().get(0));
        // With nothing chosen, the delete key only says that nothing is selected.
        pressKey(album, KeyEvent.KEYCODE_DEL);
        assertEquals("您还未选中任何选项", lastSpoken());
        // Rows 1 and 2 after select-all are C and B, and ENTER marks each of them.
        for (int row : new int[]{1, 2}) {
            while (album.mListView.getSelectedPosition() != row) {
                pressKey(album, KeyEvent.KEYCODE_DPAD_DOWN);
            }
            pressKey(album, KeyEvent.KEYCODE_ENTER);
            assertEquals("已选中", lastSpoken());
        }
        pressKey(album, KeyEvent.KEYCODE_DEL);
        assertEquals("多选操作菜单", album.getCurrentFragment().getPromptText());
        // Row 0 shares both chosen items in one ACTION_SEND_MULTIPLE, so the stream list holds 2.
        open(album, 0);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Row 1 deletes, after confirmation, only the chosen C and B, and A is left in the list.
        open(album, 1);
        answer(true);
        assertFalse(new File(c.getUrl()).exists());
        assertFalse(new File(b.getUrl()).exists());
        assertTrue(new File(a.getUrl()).exists());
        assertEquals(Arrays.asList("照片A"), rows());
    }
}
