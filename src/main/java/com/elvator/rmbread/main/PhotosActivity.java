/*
 * Lists the album's JPEG photos and MP4 videos from the media store, keeping only rows whose path
 * contains the album directory, in one of three modes: all, photos only or videos only. The mode
 * is read from default preferences before the base activity is created and saved again on every
 * pause. Loading is lazy: the list fragment finds itemList null, runs a background query that
 * fills photos, videos and itemList, and then refreshes itself to show the rows. Per-item menus,
 * the photo viewer and multi-select actions rename, share, play or delete files, then remove the
 * same entity from photos, videos and itemList so the three stay in step. Playing a video records
 * it, so onResume can drop it if its file has gone.
 */
package com.elvator.rmbread.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.PluginChecker;
import com.elvator.common.TouchFormActivity;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.PhotoViewerDialog;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.entity.ContentEntity;
import com.elvator.rmbread.main.recognition.RecognitionSession;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.rmbread.ocr.entity.OCRListItem;
import com.elvator.rmbread.ocr.entity.PhotoInfo;
import com.elvator.rmbread.ocr.entity.VideoInfo;
import com.elvator.rmbread.ocr.fragment.OcrListFragment;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.video.IjkPlayerActivity;
import com.elvator.rmbread.video.VideoFileUtils;
import com.elvator.support.Fusion;
import com.elvator.rmbread.ocr.posttask.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.rmbread.ocr.posttask.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 描述: 展示设备相册中，含有特定字符串标识的所有照片
 */
public class PhotosActivity extends BaseListActivity<ContentEntity> implements ListHost {
    /**
     * Marker views under the three mode tabs. Only getTitleViews assigns them, and
     * updateTabVisibility shows the one for the current mode.
     */
    private View allTextTag;
    private View photoTextTag;
    private View videoTextTag;
    /**
     * Photos from the last load, in cursor order (newest added first). The photo viewer is opened
     * with an index into this list, so every deletion must remove from it too.
     */
    private List<PhotoInfo> photos;
    /**
     * Rows shown by the list fragment: photos and videos together, sorted by capture date. Null
     * means a reload is needed; fillListView then starts the background query instead of copying
     * rows, and setMode clears it to force that.
     */
    private List<BeanListItem> itemList = null;
    /**
     * Videos from the last load. This is the playlist passed to the player, and onResume removes
     * from it.
     */
    private List<VideoInfo> videos;
    /**
     * Last video handed to the player. It is never cleared, so every later onResume checks again
     * whether its file still exists.
     */
    private VideoInfo lastVideo;
    /**
     * ALL_MODE runs both queries, PHOTO_MODE skips the video query and VIDEO_MODE skips the photo
     * query. The value is stored as an int in preferences, so changing these numbers changes what
     * a saved mode means.
     */
    private static final int ALL_MODE = 0;
    private static final int PHOTO_MODE = 1;
    private static final int VIDEO_MODE = 2;
    private int mode = ALL_MODE;
    /**
     * Default shared preferences, which keep the chosen mode across launches.
     */
    private SharedPreferences prefs;

    @Override
    public int getListMode() {
        return 1;
    }

    /**
     * The root album list. setMode and openItemMenu act on it directly, whatever page is in front.
     */
    private CommonListFragment listFragment;

    /**
     * 播放视频，并记录当前播放的视频，返回时检查其是否已被删除。
     */
    private void rememberAndPlayVideo(List<VideoInfo> videoInfos, VideoInfo videoInfo) {
        lastVideo = videoInfo;
        launchVideoPlayer(this, videoInfos, videoInfo);
    }

    /**
     * Builds a File playlist from every video's url in list order and starts the player at the
     * chosen video's position. The position comes from indexOf, so it relies on VideoInfo.equals;
     * a video not in the list gives -1, which is passed on unchanged. Example: with three videos
     * and the second chosen, the index is 1.
     */
    public static void launchVideoPlayer(Context context, List<VideoInfo> videoInfos, VideoInfo videoInfo) {
        int videoIndex = videoInfos.indexOf(videoInfo);
        List<File> videoList = new ArrayList<>();
        for (VideoInfo video : videoInfos) {
            videoList.add(new File(video.getUrl()));
        }
        IjkPlayerActivity.startPlaylist(context, videoList, videoIndex);
    }

    /**
     * Opens a sub-page for one photo, with info rows built from the PhotoInfo plus command rows.
     * Clicks are dispatched on cmdStrId, which for these rows is the string resource id, so each
     * case label matches the id used when the row was added.
     */
    private void showPhotoMenu(final BeanListItem item) {
        final PhotoInfo photoInfo = ((PhotoInfo) item.getEntity());
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<ListItem> listItems) {
                listItems.add(new OCRListItem(R.string.photo_recognize, mActivity.getString(R.string.photo_recognize)));
                listItems.add(new CmdItem(R.string.check_photo, mActivity.getString(R.string.check_photo)));
                listItems.add(new OCRListItem(R.string.photo_info_title, mActivity.getString(R.string.photo_info_title), photoInfo.getTitle()));
                listItems.add(new OCRListItem(R.string.photo_info_dimension, mActivity.getString(R.string.photo_info_dimension), photoInfo.getResolving_power()));
                listItems.add(new OCRListItem(R.string.photo_info_size, mActivity.getString(R.string.photo_info_size), OcrSettings.formatSize(photoInfo.getSize())));
                listItems.add(new OCRListItem(R.string.photo_info_quality, mActivity.getString(R.string.photo_info_quality), photoInfo.getQuality()));
                listItems.add(new OCRListItem(R.string.photo_info_cdate, mActivity.getString(R.string.photo_info_cdate), OcrSettings.dateFormat.format(photoInfo.getCdate())));
                listItems.add(new OCRListItem(R.string.photo_info_address, mActivity.getString(R.string.photo_info_address), photoInfo.getAddress()));
                listItems.add(new OCRListItem(R.string.photo_info_url, mActivity.getString(R.string.photo_info_url), photoInfo.getUrl()));
                listItems.add(new CmdItem(R.string.share_photo, mActivity.getString(R.string.share_photo)));
                listItems.add(new CmdItem(R.string.delete_photo, mActivity.getString(R.string.delete_photo)));
            }

            @Override
            public String getPromptText() {
                return "图片操作菜单";
            }

            @Override
            public void onCmdItemClicked(final CmdItem cmdItem) {
                // Built fresh on each click from the current url, so after a rename the next click
                // works on the new path.
                final File file = new File(photoInfo.getUrl());
                switch (cmdItem.cmdStrId) {
                    case R.string.photo_recognize:
                        // Recognition runs only when the application reports needsOcrModel().
                        // Otherwise the user is told by speech and nothing else happens.
                        if (!DMRMBApplication.getInstance().needsOcrModel()) {
                            Utils.speakDefault("正式版用户才可使用此功能！");
                            return;
                        }
                        MainHelper.recognizeImage(mActivity, photoInfo.getUrl(), true);
                        break;
                    case R.string.check_photo:
                        // The viewer pages through the whole photos list, starting at this photo.
                        // If a photo is deleted there, this menu may refer to a removed entity, so
                        // dismissal returns to the album list; if nothing changed, dismissal calls
                        // postOnCreate on the activity instead.
                        PhotoViewerDialog.open(mActivity, photos.indexOf(photoInfo), photos, new PhotoViewerDialog.PhotoViewerListener() {
                            boolean photoChanged = false;

                            @Override
                            public void onPhotoDeleted(PhotoInfo info) {
                                photoChanged = true;
                                photos.remove(info);
                                // Rows are matched by entity identity, not equality, and only the
                                // first match is removed.
                                for (Iterator<BeanListItem> iterator = itemList.iterator(); iterator.hasNext(); ) {
                                    BeanListItem listItem = iterator.next();
                                    if (listItem.getEntity() == info) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onDismissed() {
                                if (photoChanged) {
                                    mActivity.back();
                                } else {
                                    PhotosActivity.this.postOnCreate();
                                }
                            }
                        });
                        break;
                    case R.string.photo_info_title:
                        // The dialog is prefilled with the current name without its extension. The
                        // new path keeps the old directory and the extension that getFileExtension
                        // gives for the old file, and an existing target is refused before
                        // renameTo is tried.
                        InputDialog.openInput(mActivity, "请输入图片名称", null,
                                VideoFileUtils.getFileNameWithoutExtension(photoInfo.getUrl()), InputType.TYPE_CLASS_TEXT,
                                InputDialog.DefaultValidator, str -> {
                                    String msg;
                                    File newFile = new File(file.getParent(), str + VideoFileUtils.getFileExtension(file));
                                    if (newFile.exists()) {
                                        msg = "重命名失败, 文件已存在";
                                    } else if (file.renameTo(newFile)) {
                                        // The entity, the row title and the media store record
                                        // change only after the file system rename succeeds. The
                                        // media record is located through the old absolute path
                                        // captured in file.
                                        photoInfo.rename(newFile);
                                        if (item != null) {
                                            item.setItem(photoInfo.getTitle());
                                        }
                                        MediaFileUtil.updatePhotoRecord(mActivity, photoInfo, file.getAbsolutePath());
                                        refreshFragment();
                                        msg = "重命名成功";
                                    } else {
                                        msg = "重命名失败";
                                    }
                                    Utils.speakDefault(msg);
                                });
                        break;
                    case R.string.share_photo:
                        VideoFileUtils.shareFile(mActivity, file);
                        break;
                    case R.string.delete_photo:
                        ConfirmDialog.open(mActivity, "确定要删除此图片吗？", confirm -> {
                            if (confirm) {
                                // The path is scanned after deletion so the media store drops its
                                // row. Both in-memory lists are updated before returning to the
                                // album list. A file that cannot be removed is told as such.
                                if (!file.delete()) {
                                    Utils.forceSpeakDefault("删除失败");
                                    return;
                                }
                                MediaFileUtil.scanMediaFile(mActivity, file.getAbsolutePath());
                                photos.remove(photoInfo);
                                itemList.remove(item);
                                Utils.forceSpeakDefault("删除成功");
                                mActivity.back();
                            }
                        });
                        break;
                    case R.string.photo_info_url:
                        // Opens the file manager at this photo's path.
                        MediaFileUtil.openFileManager(mActivity, photoInfo.getUrl());
                        break;
                }
            }
        });
    }

    /**
     * Opens a sub-page for one video. Apart from the recognition row, its rows use small literal
     * ids 0 to 8 rather than string resource ids; Android resource ids are large values, so the
     * two sets do not collide. Rows 1, 2 and 8 (size, time, place) have no case and do nothing
     * when clicked.
     */
    private void showVideoMenu(final BeanListItem item) {
        final VideoInfo videoInfo = ((VideoInfo) item.getEntity());
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<ListItem> listItems) {
                listItems.add(new CmdItem(R.string.video_recognize, mActivity.getString(R.string.video_recognize)));
                listItems.add(new CmdItem(4, "播放视频"));
                listItems.add(new CmdItem(7, "修剪视频"));
                // The name row shows the row's current title, which a rename updates through
                // setItem.
                listItems.add(new CmdItem(0, "名称", item.getItem()));
                listItems.add(new CmdItem(1, "大小", OcrSettings.formatSize(videoInfo.getSize())));
                listItems.add(new CmdItem(2, "拍摄时间", OcrSettings.dateFormat.format(videoInfo.getCdate())));
                listItems.add(new CmdItem(8, "拍摄地点", videoInfo.getAddress()));
                listItems.add(new CmdItem(3, "路径", videoInfo.getUrl()));
                listItems.add(new CmdItem(5, "分享视频"));
                listItems.add(new CmdItem(6, "删除视频"));
            }

            @Override
            public String getPromptText() {
                return "视频操作菜单";
            }

            @Override
            public void onCmdItemClicked(CmdItem cmdItem) {
                final File file = new File(videoInfo.getUrl());
                switch (cmdItem.cmdStrId) {
                    case R.string.video_recognize:
                        MainHelper.recognizeVideo(mActivity, videoInfo.getUrl(), 0, true);
                        break;
                    case 0: // 重命名
                        InputDialog.openInput(mActivity, "请输入视频名称", null,
                                VideoFileUtils.getFileNameWithoutExtension(videoInfo.getUrl()), InputType.TYPE_CLASS_TEXT,
                                InputDialog.DefaultValidator, str -> {
                                    String msg;
                                    File newFile = new File(file.getParent(), str + VideoFileUtils.getFileExtension(file));
                                    if (newFile.exists()) {
                                        msg = "重命名失败, 文件已存在";
                                    } else if (file.renameTo(newFile)) {
                                        videoInfo.rename(newFile);
                                        // Keeps the list row's title in step with the renamed
                                        // file; the media record is then found by the old path.
                                        item.setItem(videoInfo.getTitle());
                                        MediaFileUtil.updateVideoRecord(mActivity, videoInfo, file.getAbsolutePath());
                                        refreshFragment();
                                        msg = "重命名成功";
                                    } else {
                                        msg = "重命名失败";
                                    }
                                    Utils.speakDefault(msg);
                                });
                        break;
                    case 6: // 删除
                        // 弹确认框
                        ConfirmDialog.open(mActivity, "确定要删除该视频吗?", confirm -> {
                            if (confirm) {
                                // The file is deleted, the path is rescanned, and the video is
                                // removed from videos and itemList so all three agree. A file that
                                // cannot be removed is told as such.
                                if (!file.delete()) {
                                    Utils.forceSpeakDefault("删除失败");
                                    return;
                                }
                                MediaFileUtil.scanMediaFile(mActivity, file.getAbsolutePath());
                                videos.remove(videoInfo);
                                itemList.remove(item);
                                Utils.forceSpeakDefault("删除成功");
                                mActivity.back();
                            }
                        });
                        break;
                    case 5: // 分享
                        VideoFileUtils.shareFile(mActivity, file);
                        break;
                    case 3: // 路径
                        MediaFileUtil.openFileManager(mActivity, videoInfo.getUrl());
                        break;
                    case 4: // 播放视频
                        // Goes through rememberAndPlayVideo so that onResume can notice if the
                        // file disappears while the player is open.
                        rememberAndPlayVideo(videos, videoInfo);
                        break;
                    case 7: // 修剪
                        // Opens the player on this single file for trimming, not on the playlist.
                        IjkPlayerActivity.start(mActivity, videoInfo.getUrl(), videoInfo.getTitle(), true);
                        break;
                }
            }
        });
    }

    /**
     * Switching mode announces it, moves the tab marker and drops itemList so the next
     * fillListView reloads with the new filter. It also rewrites the current level's entry prompt
     * to name the new mode before refreshing. photos and videos are not cleared here, so a list
     * whose query is skipped keeps its earlier contents.
     */
    private void setMode(int mode) {
        this.mode = mode;
        Fusion.syncForceTTS(getModeName() + "已选中");
        updateTabVisibility();
        itemList = null;
        CommonListLevel currentLevel = getCurrentLevel();
        currentLevel.enterString = listFragment.getPromptText() + ",";
        listFragment.refreshFragment();
    }

    /**
     * Creates and enters the root list page. fillListView runs twice per load: first with itemList
     * null, when it creates an empty list, starts the query and adds no rows; then from onSuccess,
     * when the filled itemList is copied into the rows. As a result, the rows and itemList have
     * the same order in normal mode, which onRightFling relies on.
     */
    private void initList() {
        enter(listFragment = new OcrListFragment(this) {
            @Override
            public void fillListView(List<ListItem> listItems) {
                // Each fill leaves multi-select mode, so no selection survives a reload.
                multiMode = false;
                if (itemList == null) {
                    itemList = new ArrayList<>();
                    // itemList is assigned before the task starts, so a second fillListView during
                    // the load copies the partly built list rather than starting another query.
                    AsyncTaskDialog.open(mActivity, null, "", new IAsyncTask() {

                        @Override
                        public Integer doInBackground(AsyncTaskDialog dialog) {
                            // Both queries match rows whose DATA path contains the album directory
                            // anywhere, using a LIKE pattern with % on both sides, and return the
                            // newest added first.
                            String albumDir = MediaFileUtil.getAlbumDir();
                            if (mode != VIDEO_MODE) {
                                String mime = "image/jpeg";
                                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                Cursor cursor = mActivity.getContentResolver().query(
                                        uri, null, MediaStore.Images.Media.MIME_TYPE
                                                + "=? and " + MediaStore.Images.Media.DATA + " like ?", new String[]{mime, "%" + albumDir + "%"}, "date_added desc");
                                if (cursor != null) {
                                    photos = new ArrayList<>();
                                    while (cursor.moveToNext()) {
                                        // Rows for which findPhotoInfo returns null are skipped.
                                        PhotoInfo photoInfo = MediaFileUtil.findPhotoInfo(cursor);
                                        if (photoInfo == null) {
                                            continue;
                                        }
                                        // When the entity reports its file missing, the row's own
                                        // DATA path is tried. A file found there is adopted
                                        // through rename; otherwise the row is dropped.
                                        if (!photoInfo.isExists()) {
                                            String url = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                                            File file = new File(url);
                                            if (!file.exists()) {
                                                continue;
                                            }
                                            photoInfo.rename(file);
                                        }
                                        photos.add(photoInfo);
                                        BeanListItem item = new BeanListItem(photoInfo.getTitle(), photoInfo.getDescription(), photoInfo);
                                        item.setIcons(R.drawable.icon_xc);
                                        itemList.add(item);
                                    }
                                    cursor.close();
                                }
                            }
                            if (mode != PHOTO_MODE) {
                                String mime = "video/mp4";
                                Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                Cursor cursor = mActivity.getContentResolver().query(
                                        uri, null, MediaStore.Video.Media.MIME_TYPE
                                                + "=? and " + MediaStore.Video.Media.DATA + " like ?", new String[]{mime, "%" + albumDir + "%"}, "date_added desc");
                                if (cursor != null) {
                                    videos = new ArrayList<>();
                                    while (cursor.moveToNext()) {
                                        // Video metadata is the JSON stored in the row's
                                        // DESCRIPTION column. Rows with an empty description,
                                        // unparsable JSON or a null result are skipped, so videos
                                        // that lack that JSON never appear.
                                        String desc = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION));
                                        if (Fusion.isEmpty(desc)) {
                                            continue;
                                        }
                                        VideoInfo videoInfo;
                                        try {
                                            videoInfo = JSON.parseObject(desc, VideoInfo.class);
                                        } catch (JSONException e) {
                                            continue;
                                        }
                                        if (videoInfo == null) {
                                            continue;
                                        }
                                        if (!videoInfo.isExists()) {
                                            String url = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                                            File file = new File(url);
                                            if (!file.exists()) {
                                                continue;
                                            }
                                            videoInfo.rename(file);
                                        }
                                        videos.add(videoInfo);
                                        BeanListItem item = new BeanListItem(videoInfo.getTitle(), videoInfo.getDescription(), videoInfo);
                                        item.setIcons(R.drawable.icon_sp);
                                        itemList.add(item);
                                    }
                                    cursor.close();
                                }
                            }
                            // Merges the two query results into one list ordered by capture date,
                            // newest first. Example: for a photo at 1000 ms and a video at 2000
                            // ms, comparing photo to video gives Long.compare(2000, 1000) = 1, so
                            // the video comes first. An entity of neither type counts as -1 and
                            // sorts to the end. Both entity types need a non-null getCdate, since
                            // getTime is called on it.
                            Collections.sort(itemList, (o1, o2) -> {
                                Object o1Obj = o1.getEntity();
                                long date1 = -1;
                                if (o1Obj instanceof VideoInfo) {
                                    date1 = ((VideoInfo) o1Obj).getCdate().getTime();
                                } else if (o1Obj instanceof PhotoInfo) {
                                    date1 = ((PhotoInfo) o1Obj).getCdate().getTime();
                                }
                                Object o2Obj = o2.getEntity();
                                long date2 = -1;
                                if (o2Obj instanceof VideoInfo) {
                                    date2 = ((VideoInfo) o2Obj).getCdate().getTime();
                                } else if (o2Obj instanceof PhotoInfo) {
                                    date2 = ((PhotoInfo) o2Obj).getCdate().getTime();
                                }
                                return Long.compare(date2, date1);
                            });
                            // 列表为空时播报提示
                            if (Fusion.isEmpty(itemList)) {
                                Utils.speakDefault(mode == ALL_MODE ? "没有找到任何图片和视频"
                                        : mode == PHOTO_MODE ? "没有找到任何图片" : "没有找到任何视频");
                            }
                            // Every path returns 200; no other value is produced here.
                            return 200;
                        }

                        @Override
                        public boolean onSuccess() {
                            // Triggers the second fillListView pass, which copies itemList into
                            // the rows.
                            refreshFragment();
                            return true;
                        }

                        @Override
                        public boolean onFail(int result) {
                            return false;
                        }

                        @Override
                        public void onCanceled() {

                        }
                    }, false);
                } else {
                    // Adds the BeanListItem objects themselves, so selection flags and titles set
                    // on rows are set on itemList's entries.
                    listItems.addAll(itemList);
                }
            }

            @Override
            public String getPromptText() {
                // setMode also uses this as the level's entry prompt, so it has to reflect the
                // current mode.
                return "相册界面，当前：" + getModeName();
            }

            @Override
            public void onDataItemClicked(ListItem listItem) {
                // In multi-select a tap only toggles the row. Unselecting a row puts selectAllItem
                // back at position 0, so the first row there is that control rather than a media
                // row.
                if (multiMode) {
                    boolean wasSelected = listItem.isSelected();
                    listItem.setSelected(!wasSelected);
                    if (wasSelected) {
                        getListModel().set(0, selectAllItem);
                    }
                    Utils.speakDefault(!wasSelected ? "已选中" : "取消选中");
                    refreshModel();
                    return;
                }
                if (listItem instanceof BeanListItem) {
                    BeanListItem item = ((BeanListItem) listItem);
                    if (item.getEntity() instanceof PhotoInfo) {
                        PhotoInfo photoInfo = ((PhotoInfo) item.getEntity());
                        // Tapping a photo opens the viewer on the photos list, and tapping a video
                        // plays the videos playlist from that video. Deletions in the viewer
                        // update both lists. On dismissal the list is redrawn, and outside normal
                        // mode postOnCreate is also called.
                        PhotoViewerDialog.open(mActivity, photos.indexOf(photoInfo), photos, new PhotoViewerDialog.PhotoViewerListener() {
                            @Override
                            public void onPhotoDeleted(PhotoInfo info) {
                                photos.remove(info);
                                for (Iterator<BeanListItem> iterator = itemList.iterator(); iterator.hasNext(); ) {
                                    BeanListItem listItem = iterator.next();
                                    if (listItem.getEntity() == info) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                            }

                            @Override
                            public void onDismissed() {
                                refreshFragment();
                                if (!PluginChecker.isNormalMode()) {
                                    PhotosActivity.this.postOnCreate();
                                }
                            }
                        });
                    } else if (item.getEntity() instanceof VideoInfo) {
                        VideoInfo videoInfo = (VideoInfo) item.getEntity();
                        rememberAndPlayVideo(videos, videoInfo);
                    }

                }
            }

            // A right fling acts on the selection in multi mode and on the highlighted row
            // otherwise.
            @Override
            public void onRightFling() {
                if (multiMode) {
                    List<ListItem> list = getListModel();
                    final List<BeanListItem> beanListItems = new ArrayList<>();
                    // Starts at 1 because position 0 holds the select-all row in multi mode.
                    for (int i = 1; i < list.size(); i++) {
                        ListItem listItem = list.get(i);
                        if (listItem.isSelected() && listItem instanceof BeanListItem) {
                            beanListItems.add(((BeanListItem) listItem));
                        }
                    }
                    if (!beanListItems.isEmpty()) {
                        mActivity.enter(new CommonListFragment(mActivity) {
                            @Override
                            public void fillListView(List<ListItem> listItems) {
                                listItems.add(new CmdItem(1, "删除"));
                                listItems.add(new CmdItem(0, "分享"));
                            }

                            @Override
                            public String getPromptText() {
                                return "多选操作菜单";
                            }

                            @Override
                            public void onCmdItemClicked(CmdItem cmd) {
                                // Files and entities are split by type on each click, from the
                                // selection captured when the fling opened this menu.
                                List<File> files = new ArrayList<>();
                                List<PhotoInfo> photoInfos = new ArrayList<>();
                                List<VideoInfo> videoInfos = new ArrayList<>();
                                for (BeanListItem beanListItem : beanListItems) {
                                    if (beanListItem.getEntity() instanceof PhotoInfo) {
                                        PhotoInfo photoInfo = (PhotoInfo) beanListItem.getEntity();
                                        files.add(new File(photoInfo.getUrl()));
                                        photoInfos.add(photoInfo);
                                    } else if (beanListItem.getEntity() instanceof VideoInfo) {
                                        VideoInfo videoInfo = (VideoInfo) beanListItem.getEntity();
                                        files.add(new File(videoInfo.getUrl()));
                                        videoInfos.add(videoInfo);
                                    }
                                }
                                switch (cmd.cmdStrId) {
                                    case 1:
                                        // 删除
                                        ConfirmDialog.open(mActivity, "确定要删除选中图片或视频吗?", confirm -> {
                                            if (confirm) {
                                                // Each file is deleted and its path rescanned before
                                                // the entities are removed from photos, videos and
                                                // itemList in bulk. A file that cannot be removed
                                                // makes the result a failure.
                                                boolean deleted = true;
                                                // &= does not short-circuit, so every file is
                                                // attempted and rescanned even after one fails.
                                                // Example: with three files where the second cannot
                                                // be deleted, the result is false, yet the third is
                                                // still removed. The entities leave all three lists
                                                // whatever the outcome.
                                                for (File f : files) {
                                                    deleted &= f.delete();
                                                    MediaFileUtil.scanMediaFile(mActivity, f.getAbsolutePath());
                                                }
                                                if (!photoInfos.isEmpty()) {
                                                    photos.removeAll(photoInfos);
                                                }
                                                if (!videoInfos.isEmpty()) {
                                                    videos.removeAll(videoInfos);
                                                }
                                                itemList.removeAll(beanListItems);
                                                Utils.forceSpeakDefault(deleted ? "删除成功" : "删除失败");
                                                mActivity.back();
                                            }
                                        });
                                        break;
                                    case 0:
                                        // 分享
                                        if (files.size() > 1) {
                                            ArrayList<Uri> fileUris = new ArrayList<>();
                                            for (File f : files) {
                                                fileUris.add(FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", f));
                                            }
                                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                            intent.setType("*/*");
                                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            mActivity.startActivity(Intent.createChooser(intent, "分享"));
                                        } else {
                                            VideoFileUtils.shareFile(mActivity, files.get(0));
                                        }
                                        break;
                                }
                            }
                        });
                    } else {
                        Utils.speakDefault("您还未选中任何选项");
                    }
                } else {
                    // Outside multi mode the rows are exactly itemList, so the list view's
                    // position indexes itemList directly; -1 means nothing is highlighted.
                    int selectedIndex = mActivity.mListView.getSelectedPosition();
                    if (selectedIndex != -1) {
                        BeanListItem listItem = itemList.get(selectedIndex);
                        if (listItem.getEntity() instanceof PhotoInfo) {
                            showPhotoMenu(listItem);
                        } else if (listItem.getEntity() instanceof VideoInfo) {
                            showVideoMenu(listItem);
                        }
                    } else {
                        Utils.speakDefault("请选中某一项后，再右滑操作！");
                    }
                }
            }
        });
    }

    /**
     * Any mode other than 0 or 1 is named as video.
     */
    private String getModeName() {
        return mode == ALL_MODE ? "全部" : (mode == PHOTO_MODE ? "照片" : "视频");
    }

    private void updateTabVisibility() {
        allTextTag.setVisibility(mode == ALL_MODE ? View.VISIBLE : View.INVISIBLE);
        photoTextTag.setVisibility(mode == PHOTO_MODE ? View.VISIBLE : View.INVISIBLE);
        videoTextTag.setVisibility(mode == VIDEO_MODE ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onItemSelected(int pos) {
        // The three mode tabs are numbered right after the tab bar's tabs. bindTitleClick,
        // getItemTitle and isTabChecked use 4, 5 and 6, so they line up only while there are
        // four tabs.
        LinearLayout[] tabViews = actionHelper.tabLayouts;
        // Positions below tabViews.length or above tabViews.length + 2 leave the mode unchanged.
        if (pos == tabViews.length) {
            setMode(ALL_MODE);
        } else if (pos == tabViews.length + 1) {
            setMode(PHOTO_MODE);
        } else if (pos == tabViews.length + 2) {
            setMode(VIDEO_MODE);
        }
    }

    /**
     * Titles for the mode tabs at positions 4 to 6; any other position gets an empty string.
     */
    @Override
    public String getItemTitle(int pos) {
        switch (pos) {
            case 4:
                return "全部";
            case 5:
                return "照片";
            case 6:
                return "视频";
        }
        return "";
    }

    /**
     * True only for the mode tab that matches the current mode; positions outside 4 to 6 are never
     * checked.
     */
    public boolean isTabChecked(int pos) {
        if (pos == 4) {
            return mode == ALL_MODE;
        }
        if (pos == 5) {
            return mode == PHOTO_MODE;
        }
        if (pos == 6) {
            return mode == VIDEO_MODE;
        }
        return false;
    }

    /**
     * Returns the three mode tab containers. As a side effect it caches the three marker views
     * that updateTabVisibility uses later.
     */
    @Override
    public LinearLayout[] getTitleViews() {
        LinearLayout photos_videoList = findViewById(R.id.photos_video);
        LinearLayout photoList = findViewById(R.id.photos);
        LinearLayout videoList = findViewById(R.id.video);
        allTextTag = findViewById(R.id.all_text_tag);
        photoTextTag = findViewById(R.id.photo_text_tag);
        videoTextTag = findViewById(R.id.video_text_tag);
        return new LinearLayout[]{photos_videoList, photoList, videoList};
    }

    /**
     * Refresh toggles multi-select on the root list page; on any other page it does nothing.
     */
    @Override
    public void onRefresh() {
        CommonListLevel currentLevel = getCurrentLevel();
        if (currentLevel != null && currentLevel.getCurrentPage() instanceof OcrListFragment) {
            ((OcrListFragment) currentLevel.getCurrentPage()).toggleMultiMode();
        }
    }

    /**
     * Clicks pass the fixed positions 4 to 6, which onItemSelected resolves against the tab bar
     * length.
     */
    @Override
    public void bindTitleClick() {
        LinearLayout photos_videoList = findViewById(R.id.photos_video);
        LinearLayout photoList = findViewById(R.id.photos);
        LinearLayout videoList = findViewById(R.id.video);
        photos_videoList.setOnClickListener(v -> onItemSelected(4));
        photoList.setOnClickListener(v -> onItemSelected(5));
        videoList.setOnClickListener(v -> onItemSelected(6));
    }

    @Override
    protected String getPageTitle() {
        return "照片";
    }

    /**
     * Picks the list layout according to whether PluginChecker reports normal mode.
     */
    public int getListLayoutId() {
        return PluginChecker.isNormalMode() ? R.layout.activity_main_photos_normal_list : R.layout.activity_main_photos_list;
    }

    private void reset() {
    }

    @Override
    public TouchFormActivity getActivity() {
        return this;
    }

    /**
     * Leaves one sub-page if one is in front, then opens the item menu for the highlighted row or
     * the selection.
     */
    @Override
    public void openItemMenu() {
        if (getCurrentLevel().getCurrentPage() != listFragment) {
            back();
        }
        listFragment.onRightFling();
    }

    /**
     * Saved on every pause, so onCreate restores the mode chosen last.
     */
    @Override
    protected void onPause() {
        super.onPause();
        prefs.edit().putInt("mine_photos_mode_2025", mode).apply();
    }

    /**
     * Closes the recognition session singleton after the base back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        RecognitionSession.getInstance().close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id and the stored mode are both in place before super.onCreate runs. initList
        // then enters the root page, whose first fill starts the load.
        setmListLayout(getListLayoutId());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mode = prefs.getInt("mine_photos_mode_2025", ALL_MODE);
        super.onCreate(savedInstanceState);
        updateTabVisibility(); // 设置面板状态
        reset();
        initList();
    }

    /**
     * If the last played video's file is gone, the video leaves videos and its row leaves
     * itemList; remove returns false once it is already gone, so this cleanup runs at most once
     * per video. After that, a deeper page is left with back, or the root page is redrawn.
     * Otherwise, at the root level, the current mode is announced.
     */
    @Override
    protected void onResume() {
        if (lastVideo != null) {
            if (!lastVideo.isExists() && videos.remove(lastVideo)) {
                Iterator<BeanListItem> iterator = itemList.iterator();
                while (iterator.hasNext()) {
                    BeanListItem item = iterator.next();
                    if (item.getEntity() == lastVideo) {
                        iterator.remove();
                        break;
                    }
                }
                if (mCurrentLevel > 1) {
                    back();
                } else {
                    getCurrentLevel().getCurrentPage().refreshFragment();
                }
            } else if (mCurrentLevel == 1) {
                Log.d("devtrace", "Enter into this onResume:" + getModeName());
                Fusion.syncForceTTS("相册界面，当前" + getModeName());
            }
        } else {
            Log.d("devtrace", "Enter into this onResume1111:" + getModeName());
            reset();
        }
        super.onResume();
        ifPlayEnterStringOnResume = true;
    }
}
