/*
 * Lets the user browse and play local videos by voice and touch. onCreate opens a home page with
 * three commands and the play history, and each further screen is an anonymous CommonListFragment
 * pushed with enter(). Video lists come from MediaStore queries run in AsyncTaskDialog jobs; the
 * folder page also lists files on disk. Playback goes to IjkPlayerActivity as a playlist. The
 * shared historyChanged flag, set on playback and on VideoItem renames, makes the home page reload
 * history on its next fill and makes onResume prune missing files from the last played list.
 */
package com.elvator.rmbread.video;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;

import app.storage.KeyHandler;
import app.storage.StorageUtils;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.MainHelper;
import com.elvator.rmbread.main.recognition.RecognitionSession;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.posttask.AsyncTaskDialog;
import com.elvator.rmbread.ocr.posttask.IAsyncTask;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MineVideosActivity extends CommonListActivity implements KeyHandler.KeyTapListener {
    /**
     * Both VideoItem constructors use this to show a file's last-modified time as year, month and
     * day, with Chinese unit characters between the numbers.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
    /**
     * Created in onCreate and closed in onDestroy; every history query, deletion, clear and path
     * update goes through it.
     */
    private PlayRecordHelper playHistoryDb;
    /**
     * Set by playHistoryItem, playVideoItem and VideoItem.renameFile, and cleared by the home
     * page's fillListView when it rebuilds history; onResume reads it to decide whether to prune
     * the playlist.
     */
    private boolean historyChanged = false;
    /**
     * Stays true until the first onResume finishes, so the spoken introduction plays once and
     * ifPlayEnterStringOnResume is false only on that first resume.
     */
    private boolean firstResume = true;
    /**
     * dispatchKeyEvent feeds every key down and up into this handler, and it reports taps back
     * through onKeyTap once onCreate has registered the activity.
     */
    private KeyHandler keyHandler = new KeyHandler();

    /**
     * Static, so every instance shares it; readers loop only up to this count, so entries left in
     * the array from an earlier scan are ignored.
     */
    private static int storageRootCount = 0;
    /**
     * Filled by scanStorageRoots and read by VideoItem(File) to turn folder paths into titles
     * relative to a storage root.
     */
    private static File[] storageRoots = new File[16];

    /**
     * 扫描可用的存储根目录并记录到数组中
     */
    @SuppressLint("NewApi")
    public static int scanStorageRoots(Context context) {
        // Resetting the count first makes a rescan overwrite the array from index 0 instead of
        // appending after the old roots.
        storageRootCount = 0;
        String[] paths = StorageUtils.getStoragePaths(context, false);
        if (paths != null) {
            int length = paths.length;

            for (int i = 0; i < length; ++i) {
                String path = paths[i];
                File storageDir = new File(path);
                // A path is kept only if it is a directory with nonzero total space whose listing
                // does not return null, so unmounted or unreadable volumes are dropped.
                if (storageDir.isDirectory() && storageDir.getTotalSpace() > 0 && storageDir.listFiles() != null) {
                    storageRoots[storageRootCount++] = storageDir;
                }
            }
        }
        // The count of usable roots, which is also the number of leading array slots that were
        // just filled.
        return storageRootCount;
    }

    /**
     * Pushes a page listing the videos that sit directly in folder, merging MediaStore rows with a
     * scan of the folder itself.
     */
    private void openFolder(final File folder) {
        enter(new CommonListFragment(this) {
            private List<VideoItem> videoItems;

            @Override
            public String getPromptText() {
                return "视频列表界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                // A null list means this is the first fill, so loading starts once; later fills
                // reuse the list. On the first fill the empty list is added below at once, and the
                // rows appear when onSuccess refreshes the page.
                if (videoItems == null) {
                    videoItems = new ArrayList<VideoItem>();
                    AsyncTaskDialog.open(mActivity, null, "获取视频", new IAsyncTask() {

                        @Override
                        public boolean onSuccess() {
                            refreshFragment();
                            return true;
                        }

                        @Override
                        public boolean onFail(int code) {
                            // Leaves the empty page before speaking that no video was found.
                            mActivity.back();
                            Utils.forceSpeakDefault("没有任何视频");
                            return true;
                        }

                        @Override
                        public void onCanceled() {
                        }

                        @Override
                        public Integer doInBackground(AsyncTaskDialog dialog) {
                            Set<String> paths = new HashSet<>();
                            // The trailing separator keeps the LIKE prefix to this folder's
                            // contents, so for /sdcard/Movies the pattern /sdcard/Movies/% does
                            // not match /sdcard/Movies2/a.mp4.
                            String folderPath = folder.getAbsolutePath() + File.separator;
                            ContentResolver contentResolver = getContentResolver();
                            Cursor cur = contentResolver.query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE},
                                    MediaStore.Video.Media.DATA + " like ?",
                                    new String[]{folderPath + "%"}, null);
                            if (cur != null) {
                                while (cur.moveToNext()) {
                                    String path = cur.getString(0);
                                    File file = new File(path);
                                    // The prefix also matches files in subfolders; comparing the
                                    // parent keeps direct children only, so
                                    // /sdcard/Movies/trip/a.mp4 is skipped when listing
                                    // /sdcard/Movies.
                                    if (!folder.equals(file.getParentFile())) {
                                        continue;
                                    }
                                    // Remembers MediaStore paths so the disk scan below does not
                                    // add the same file twice.
                                    paths.add(path);
                                    // false stops the constructor from probing the file for a
                                    // duration when MediaStore has none, which keeps a large
                                    // folder quick to load.
                                    videoItems.add(new VideoItem(file, cur.getLong(1), cur.getLong(2), false));
                                }
                                cur.close();
                            }
                            // Picks up video files on disk that MediaStore has not indexed,
                            // selected by file name through FileExplorer.FileItem.isVideo.
                            File[] listFiles = folder.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String filename) {
                                    return FileExplorer.FileItem.isVideo(filename);
                                }
                            });
                            if (listFiles != null) {
                                for (File file : listFiles) {
                                    // The duplicate check compares the absolute path exactly with
                                    // the MediaStore DATA string; these extra files use the
                                    // one-argument constructor, which shows only date and size.
                                    if (!paths.contains(file.getAbsolutePath())) {
                                        videoItems.add(new VideoItem(file));
                                    }
                                }
                            }

                            // Sorts by title using VideoItem.compareTo and the Chinese collator,
                            // so the MediaStore rows and disk rows end up interleaved by name.
                            Collections.sort(videoItems);
                            // Returns -1 when nothing was found and 200 otherwise, the same codes
                            // every loader in this class returns.
                            return videoItems.isEmpty() ? -1 : 200;
                        }
                    }, false);
                }
                listItems.addAll(videoItems);
            }

            @Override
            public void onDataItemClicked(ListItem item) {
                VideoItem videoItem = (VideoItem) item;
                playVideoItem(videoItems, videoItem);
            }

            @Override
            public void onRightFling() {
                // -1 means no row is selected; otherwise the position indexes videoItems directly,
                // because this page has no command rows before the videos.
                int position = mActivity.mListView.getSelectedPosition();
                if (position == -1) {
                    Utils.speakDefault("请选中某一项后，再右滑操作！");
                } else {
                    VideoItem item = videoItems.get(position);
                    showVideoMenu(videoItems, item);
                }
            }
        });
    }

    /**
     * Operation menu for one history entry; historyItems is the home page's own list, so removals
     * here show up when the user goes back.
     */
    private void showHistoryMenu(final List<HistoryItem> historyItems, final HistoryItem item) {
        enter(new CommonListFragment(this) {

            @Override
            public void fillListView(List<ListItem> listItems) {
                // The recognize command uses a string resource id as its command id, and the
                // switch below tells it apart from the small ids 0 to 7.
                listItems.add(new CmdItem(R.string.video_recognize, mActivity.getString(R.string.video_recognize)));
                listItems.add(new CmdItem(0, "播放"));
                listItems.add(new CmdItem(1, "修剪视频"));
                listItems.add(new CmdItem(2, "视频名称", item.getItem()));
                listItems.add(new CmdItem(3, "路径", item.file.getAbsolutePath()));
                listItems.add(new CmdItem(4, "分享视频"));
                listItems.add(new CmdItem(5, "删除历史"));
                listItems.add(new CmdItem(6, "删除历史和文件"));
                listItems.add(new CmdItem(7, "清空"));
            }

            @Override
            public String getPromptText() {
                return "播放历史操作菜单";
            }

            @Override
            public void onCmdItemClicked(CmdItem cmdItem) {
                final File file = item.file;
                switch (cmdItem.cmdStrId) {
                    case R.string.video_recognize:
                        MainHelper.recognizeVideo(mActivity, file.getAbsolutePath(), 0, false);
                        break;
                    case 0:
                        playHistoryItem(historyItems, item);
                        break;
                    case 1:
                        IjkPlayerActivity.start(mActivity, file.getAbsolutePath(), item.getItem(), true);
                        break;
                    case 2:
                        InputDialog.openInput(mActivity, "请输入视频名称", null, VideoFileUtils.getFileNameWithoutExtension(file),
                                InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, etInput -> {
                                    // The new file stays in the same folder and keeps the original
                                    // extension as VideoFileUtils returns it; only the base name
                                    // comes from the input.
                                    File newFile = new File(file.getParent(), etInput + VideoFileUtils.getFileExtension(file));
                                    String prompt;
                                    // An existing target is reported as a failure before renameTo
                                    // is tried, so no other file is replaced.
                                    if (newFile.exists()) {
                                        prompt = "重命名失败, 文件已存在";
                                    } else if (file.renameTo(newFile)) {
                                        // Updates the item in place (MediaStore, play record,
                                        // title and file), so the refreshed menu shows the new
                                        // name and path.
                                        item.renameFile(newFile);
                                        refreshFragment();
                                        prompt = "重命名成功";
                                    } else {
                                        prompt = "重命名失败";
                                    }
                                    Utils.speakDefault(prompt);
                                });
                        break;
                    case 3:
                        MediaFileUtil.openFileManager(mActivity, item.file.getAbsolutePath());
                        break;
                    case 4:
                        VideoFileUtils.shareFile(mActivity, file);
                        break;
                    case 5:
                    case 6:
                        // Commands 5 and 6 share one confirmation flow; only command 6 also
                        // deletes the video file.
                        final boolean deleteMedia = cmdItem.cmdStrId == 6;
                        ConfirmDialog.open(mActivity, "确定要删除该" + (deleteMedia ? "文件和历史" : "历史") + "吗?", isOk -> {
                            if (isOk) {
                                if (deleteMedia) {
                                    file.delete();
                                    // After deleting, the path is passed to
                                    // MediaFileUtil.scanMediaFile, so the media index is told that
                                    // the file is gone.
                                    MediaFileUtil.scanMediaFile(mActivity, file.getAbsolutePath());
                                }
                                playHistoryDb.deleteRecord(file.getAbsolutePath());
                                // Removes the entry from the shared history list, then back()
                                // closes this menu and returns to the home page.
                                historyItems.remove(item);
                                mActivity.back();
                                Utils.forceSpeakDefault("删除成功");
                            }
                        });
                        break;
                    case 7:
                        ConfirmDialog.open(mActivity, "确定要清空播放历史吗？", isOk -> {
                            if (isOk) {
                                // Empties the database and the home page's list in place, so the
                                // home page shows no history after going back.
                                playHistoryDb.clearRecords();
                                historyItems.clear();
                                mActivity.back();
                                Utils.forceSpeakDefault("清空成功");
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * Operation menu for one video; videoItems is the list of the page that opened it (a folder
     * page or the search page), and changes to it show up there.
     */
    private void showVideoMenu(final List<VideoItem> videoItems, final VideoItem item) {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<ListItem> listItems) {
                listItems.add(new CmdItem(R.string.video_recognize, mActivity.getString(R.string.video_recognize)));
                listItems.add(new CmdItem(0, "播放"));
                listItems.add(new CmdItem(1, "修剪视频"));
                listItems.add(new CmdItem(2, "视频名称", item.getItem()));
                listItems.add(new CmdItem(3, "路径", item.file.getAbsolutePath()));
                listItems.add(new CmdItem(4, "分享视频"));
                listItems.add(new CmdItem(5, "删除"));
            }

            @Override
            public String getPromptText() {
                return "视频操作菜单";
            }

            @Override
            public void onCmdItemClicked(CmdItem cmdItem) {
                final File file = item.file;
                switch (cmdItem.cmdStrId) {
                    case R.string.video_recognize:
                        MainHelper.recognizeVideo(mActivity, file.getAbsolutePath(), 0, false);
                        break;
                    case 0:
                        playVideoItem(videoItems, item);
                        break;
                    case 1:
                        IjkPlayerActivity.start(mActivity, file.getAbsolutePath(), item.getItem(), true);
                        break;
                    case 2:
                        InputDialog.openInput(mActivity, "请输入视频名称", null, VideoFileUtils.getFileNameWithoutExtension(file),
                                InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, etInput -> {
                                    File newFile = new File(file.getParent(), etInput + VideoFileUtils.getFileExtension(file));
                                    String prompt;
                                    if (newFile.exists()) {
                                        prompt = "重命名失败, 文件已存在";
                                    } else if (file.renameTo(newFile)) {
                                        item.renameFile(newFile);
                                        refreshFragment();
                                        prompt = "重命名成功";
                                    } else {
                                        prompt = "重命名失败";
                                    }
                                    Utils.speakDefault(prompt);
                                });
                        break;
                    case 3:
                        MediaFileUtil.openFileManager(mActivity, item.file.getAbsolutePath());
                        break;
                    case 4:
                        VideoFileUtils.shareFile(mActivity, file);
                        break;
                    case 5:
                        ConfirmDialog.open(mActivity, "确定要删除该视频吗?", isOk -> {
                            if (isOk) {
                                // Deletes the file, asks for a media rescan of its path, and drops
                                // any play record for it, so the history no longer refers to it.
                                file.delete();
                                MediaFileUtil.scanMediaFile(mActivity, file.getAbsolutePath());
                                playHistoryDb.deleteRecord(file.getAbsolutePath());
                                videoItems.remove(item);
                                // When the last video is gone, the extra back() also leaves the
                                // now-empty list page, so the user lands one level higher.
                                if (videoItems.isEmpty()) {
                                    mActivity.back();
                                }
                                mActivity.back();
                                Utils.forceSpeakDefault("删除成功");
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * A null or empty query lists every video; anything else keeps videos whose display name
     * contains the query.
     */
    private void searchVideos(final String query) {
        // Computed once and captured by the page, so prompt text, loading text, selection and
        // failure message all follow the same mode.
        final boolean searching = !TextUtils.isEmpty(query);
        enter(new CommonListFragment(this) {
            private List<VideoItem> videoItems;

            @Override
            public String getPromptText() {
                return searching ? "搜索结果界面" : "全部视频界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                if (videoItems == null) {
                    videoItems = new ArrayList<VideoItem>();
                    AsyncTaskDialog.open(mActivity, null, searching ? "搜索视频" : "获取视频", new IAsyncTask() {

                        @Override
                        public boolean onSuccess() {
                            refreshFragment();
                            return true;
                        }

                        @Override
                        public boolean onFail(int code) {
                            mActivity.back();
                            Utils.forceSpeakDefault(searching ? "搜索不到相关视频" : "没有任何视频");
                            return true;
                        }

                        @Override
                        public void onCanceled() {
                        }

                        @Override
                        public Integer doInBackground(AsyncTaskDialog dialog) {
                            ContentResolver contentResolver = getContentResolver();
                            // The query is wrapped as %query%, so searching cat matches mycat.mp4;
                            // any % or _ typed by the user also act as LIKE wildcards.
                            String selection = MediaStore.Video.Media.DISPLAY_NAME + " like ?";
                            Cursor cur = contentResolver.query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE},
                                    searching ? selection : null,
                                    searching ? new String[]{"%" + query + "%"} : null,
                                    MediaStore.Images.Media.DATE_MODIFIED + " desc");
                            if (cur != null) {
                                while (cur.moveToNext()) {
                                    String path = cur.getString(0);
                                    File file = new File(path);
                                    long duration = cur.getLong(1);
                                    long size = cur.getLong(2);
                                    // The three-argument constructor probes the file for its
                                    // duration when MediaStore has none.
                                    videoItems.add(new VideoItem(file, duration, size));
                                }
                                cur.close();
                            }

                            return videoItems.isEmpty() ? -1 : 200;
                        }
                    }, false);
                }
                listItems.addAll(videoItems);
            }

            @Override
            public void onDataItemClicked(ListItem item) {
                VideoItem videoItem = (VideoItem) item;
                playVideoItem(videoItems, videoItem);
            }

            @Override
            public void onRightFling() {
                int position = mActivity.mListView.getSelectedPosition();
                if (position == -1) {
                    Utils.speakDefault("请选中某一项后，再右滑操作！");
                } else {
                    // Here too the selected position maps straight into videoItems, because no
                    // command rows come first.
                    VideoItem item = videoItems.get(position);
                    showVideoMenu(videoItems, item);
                }
            }
        });
    }

    /**
     * Plays the whole history as a playlist, starting at the chosen entry.
     */
    private void playHistoryItem(List<HistoryItem> historyItems, HistoryItem item) {
        List<File> files = new ArrayList<File>();
        File file = item.file;
        for (HistoryItem historyItem : historyItems) {
            files.add(historyItem.file);
        }
        historyChanged = true;
        // indexOf matches by File path; the entry's own file is always in the list, because it was
        // taken from the same items.
        IjkPlayerActivity.startPlaylist(this, files, files.indexOf(file));
    }

    /**
     * Plays all videos of the current page as a playlist, starting at the clicked one.
     */
    private void playVideoItem(List<VideoItem> videoItems, VideoItem videoItem) {
        int index = videoItems.indexOf(videoItem);
        List<File> files = new ArrayList<File>();
        for (VideoItem item : videoItems) {
            files.add(item.file);
        }
        // Marks history for reloading, since the player may write new positions.
        historyChanged = true;
        // Keeps a reference to the page's own list, so onResume can remove files that were deleted
        // while playing and the page shows the change.
        playlist = videoItems;
        IjkPlayerActivity.startPlaylist(this, files, index);
    }

    /**
     * Folder page: a manual-pick command first, then one row per folder that holds an indexed
     * video.
     */
    private void showFolderList() {
        enter(new CommonListFragment(this) {
            private List<VideoItem> videoItems;

            @Override
            public String getPromptText() {
                return "视频目录界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                // Added on every fill, so it always sits at row 0 above the folders.
                listItems.add(new CmdItem(0, "手动选择"));

                if (videoItems == null) {
                    videoItems = new ArrayList<VideoItem>();
                    AsyncTaskDialog.open(mActivity, null, "获取视频", new IAsyncTask() {

                        @Override
                        public boolean onSuccess() {
                            refreshFragment();
                            return true;
                        }

                        @Override
                        public boolean onFail(int code) {
                            mActivity.back();
                            Utils.forceSpeakDefault("没有任何视频");
                            return true;
                        }

                        @Override
                        public void onCanceled() {
                        }

                        @Override
                        public Integer doInBackground(AsyncTaskDialog dialog) {
                            ContentResolver contentResolver = getContentResolver();
                            Cursor cur = contentResolver.query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Video.Media.DATA},
                                    null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                            if (cur != null) {
                                List<String> dirs = new ArrayList<String>();
                                while (cur.moveToNext()) {
                                    String path = cur.getString(0);
                                    // Cuts the file name off at the last slash, so
                                    // /sdcard/DCIM/a.mp4 becomes /sdcard/DCIM.
                                    path = path.substring(0, path.lastIndexOf('/'));
                                    // Because rows arrive newest first, each folder is placed
                                    // where its newest video falls; the contains check scans the
                                    // list, so cost grows with the folder count.
                                    if (!dirs.contains(path)) {
                                        dirs.add(path);
                                        File file = new File(path);
                                        // The path names a directory, so the one-argument
                                        // constructor builds a title relative to a storage root
                                        // and gives no description.
                                        videoItems.add(new VideoItem(file));
                                    }
                                }
                                cur.close();
                            }

                            return videoItems.isEmpty() ? -1 : 200;
                        }
                    }, false);
                }
                listItems.addAll(videoItems);
            }

            @Override
            public void onCmdItemClicked(CmdItem cmdItem) {
                Intent intent = new Intent(getApplication(), FileExplorer.class);
                MineVideosActivity.this.startActivityForResult(intent, 2);
            }

            @Override
            public void onDataItemClicked(ListItem item) {
                VideoItem videoItem = (VideoItem) item;
                openFolder(videoItem.file);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only a result for request code 2 is handled; the chosen path comes back in the
                // FilePathName extra and is played on its own, not as a playlist.
                if (requestCode == 2) {
                    if (resultCode == RESULT_OK) {
                        String filePathName = data.getStringExtra("FilePathName");
                        File file = new File(filePathName);
                        IjkPlayerActivity.start(mActivity, filePathName, file.getName());
                    }
                }
            }
        });
    }

    /**
     * Lets a key act like the right-fling gesture on the current page; it does nothing when there
     * is no level or page.
     */
    private void performRightFling() {
        CommonListLevel level = getCurrentLevel();
        if (level != null) {
            if (level.getCurrentPage() != null) {
                level.getCurrentPage().onRightFling();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Raw downs and ups go to keyHandler first; the event is still passed to super, so normal
        // key handling goes on.
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keyHandler.keyDown(keyCode, event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            keyHandler.keyUp(keyCode, event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes the shared recognition session after the normal back handling has run.
        RecognitionSession.getInstance().close();
    }

    /**
     * The list last handed to the player by playVideoItem; history playback leaves it as it was.
     */
    private List<VideoItem> playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage roots are scanned before any page is built, since folder titles in VideoItem
        // depend on them; the database is opened before the home page first reads history.
        scanStorageRoots(this);
        playHistoryDb = new PlayRecordHelper(this);
        keyHandler.register(this);
        enter(new CommonListFragment(this) {
            List<HistoryItem> historyItems = null;

            @Override
            public String getPromptText() {
                return "看看视频界面";
            }

            @Override
            public void fillListView(List<ListItem> listItems) {
                // The three command rows always take positions 0 to 2, ahead of the history rows;
                // onRightFling relies on this.
                listItems.add(new CmdItem(2, "搜索视频"));
                listItems.add(new CmdItem(0, "全部视频"));
                listItems.add(new CmdItem(1, "视频目录"));

                // History is rebuilt on the first fill and again after any playback or rename,
                // because the play records may have changed.
                if (historyItems == null || historyChanged) {
                    historyItems = new ArrayList<HistoryItem>();
                    historyChanged = false;
                    AsyncTask<Void, Integer, Integer> buildTask = new AsyncTask<Void, Integer, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... voids) {
                            // Column 1 is read as the file path and column 2 as the saved play
                            // position.
                            Cursor cursor = playHistoryDb.queryAllRecords();
                            while (cursor.moveToNext()) {
                                String uri = cursor.getString(1);
                                long position = cursor.getLong(2);
                                File file = new File(uri);
                                historyItems.add(new HistoryItem(file, position));
                            }
                            cursor.close();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Integer integer) {
                            // onPostExecute runs on the UI thread, so the page is refreshed only
                            // after every record has been added.
                            refreshFragment();
                        }
                    };

                    // From Honeycomb on, execute() runs tasks one at a time, so the thread-pool
                    // executor is chosen there to let this load run alongside other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        buildTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        buildTask.execute();
                    }
                }
                listItems.addAll(historyItems);
            }


            @Override
            public void onCmdItemClicked(CmdItem cmdItem) {
                switch (cmdItem.cmdStrId) {
                    case 0:
                        searchVideos(null);
                        break;
                    case 1:
                        showFolderList();
                        break;
                    case 2:
                        InputDialog.openInput(mActivity, "请输入视频名称", null, null,
                                InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, keyword -> searchVideos(keyword));
                        break;
                }
            }

            // Returns true after removing the record, the row and the list entry for a file that
            // no longer exists, so callers skip playback and the menu for it.
            private boolean removeIfMissing(HistoryItem item) {
                if (!item.file.exists()) {
                    playHistoryDb.deleteRecord(item.file.getAbsolutePath());
                    historyItems.remove(item);
                    refreshFragment();
                    Utils.speakDefault("源文件不存在，记录已被清除");
                    return true;
                }
                return false;
            }

            @Override
            public void onDataItemClicked(ListItem item) {
                HistoryItem historyItem = (HistoryItem) item;
                if (!removeIfMissing(historyItem)) {
                    playHistoryItem(historyItems, historyItem);
                }
            }

            @Override
            public void onRightFling() {
                int position = mActivity.mListView.getSelectedPosition();
                // Positions 0 to 2 are commands; position 3 maps to historyItems index 0, position
                // 4 to index 1, and so on.
                if (position > 2) {
                    HistoryItem item = historyItems.get(position - 3);
                    if (!removeIfMissing(item)) {
                        showHistoryMenu(historyItems, item);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The database is closed before the base class tears down the activity.
        playHistoryDb.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        // The delete key opens the operation menu for the selected row, as a right fling would; it
        // returns false for every key code.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            performRightFling();
        }

        return false;
    }

    @Override
    protected void onResume() {
        // ifPlayEnterStringOnResume comes from the base class; it is false on the first resume and
        // true after that.
        ifPlayEnterStringOnResume = !firstResume;

        // Pruning happens only after a playback or a rename. historyChanged stays set so history
        // also reloads on the next fill.
        if (historyChanged && getCurrentLevel() != null) {
            if (playlist != null) {
                // Removes entries whose path is no longer a regular file, such as videos deleted
                // or renamed in the player, before super.onResume runs.
                Iterator<VideoItem> iterator = playlist.iterator();
                while (iterator.hasNext()) {
                    VideoItem next = iterator.next();
                    if (!next.file.isFile()) {
                        iterator.remove();
                    }
                }
            }
        }

        super.onResume();
        if (firstResume) {
            // On first entry the screen name is spoken, followed by a usage hint when FaceSettings
            // enables spoken prompts.
            Utils.speakOrRun("看看视频界面", new Runnable() {
                @Override
                public void run() {
                    if (FaceSettings.isSpeakPrompt(MineVideosActivity.this)) {
                        Fusion.syncTTS("，选择一个视频，点击播放，右滑弹出操作菜单。");
                    }
                }
            }, true);

            firstResume = false;
        }
    }

    /**
     * A row for one play record; its description is worked out once, when the item is built.
     */
    private class HistoryItem extends ListItem {
        private File file;
        private String title;
        private String description;

        HistoryItem(File file, long position) {
            this.file = file;
            title = file.getName();

            String description;
            // For a missing file the description says so, and no duration is read.
            if (!file.exists()) {
                description = "源文件不存在";
            } else {
                long duration = VideoFileUtils.getVideoDurationMs(file.getAbsolutePath());
                // Percentage watched is the saved position over the probed duration, e.g. position
                // 30000 of 120000 ms gives 25.0, shown as 25%; under 1 shows less than 1%, exactly
                // 100 shows finished.
                double percent = position * 100.0 / duration;
                long value = Math.round(percent);
                StringBuffer descBuffer = new StringBuffer();
                descBuffer.append(percent < 1 ? "观看不足1%，" : percent == 100 ? "已看完，" : "已观看：" + value + "% ，");
                descBuffer.append("总时长：" + VideoFileUtils.formatDuration((int) duration));
                description = descBuffer.toString();
            }

            this.description = description;
        }

        @Override
        protected String getDescription() {
            return description;
        }

        @Override
        protected String getItem() {
            return title;
        }

        @Override
        protected String getSpeakString() {
            return description == null ? getItem() : getItem() + "，" + description;
        }

        /**
         * The old path is read for MediaStore and for the play record before file is replaced, so
         * the record moves from the old path to the new one.
         */
        public void renameFile(File newFile) {
            MediaFileUtil.renameVideo(DMRMBApplication.getInstance(), file, newFile);
            playHistoryDb.updateUri(file.getAbsolutePath(), newFile.getAbsolutePath());
            title = newFile.getName();
            file = newFile;
        }
    }

    /**
     * Chinese-locale collator used by VideoItem.compareTo, so the sort in openFolder orders
     * Chinese names as a Chinese reader expects.
     */
    private static final Comparator<Object> COLLATOR = Collator.getInstance(Locale.CHINA);

    /**
     * One list row: a video file, or a folder when the path is a directory.
     */
    private class VideoItem extends ListItem {

        private File file;
        private String title;
        private String description;

        VideoItem(File file) {
            this.file = file;
            title = file.getName();
            if (!file.isFile()) {
                String path = file.getAbsolutePath();
                // For a directory under /mnt, the title drops the first four characters, so
                // /mnt/usb shows as /usb, unless a storage root below matches.
                if (path.startsWith("/mnt/")) {
                    title = path.substring(4);
                }
                for (int i = 0; i < storageRootCount; i++) {
                    File storageDir = storageRoots[i];
                    if (storageDir != null && path.startsWith(storageDir.getAbsolutePath())) {
                        String root = storageDir.getAbsolutePath();
                        // The title is the path relative to the first matching root, e.g.
                        // /storage/emulated/0/Movies becomes Movies; the root itself gets the
                        // root-directory label.
                        title = TextUtils.equals(path, root) ? "根目录" : path.substring(root.length() + 1);
                        break;
                    }
                }
            } else {
                long lastModified = file.lastModified();
                long size = file.length();
                StringBuffer descBuffer = new StringBuffer();
                descBuffer.append(dateFormat.format(new Date(lastModified)));
                // The size is left out when it is 0, e.g. for an empty or unreadable file.
                if (size > 0) {
                    descBuffer.append("，");
                    descBuffer.append("大小：" + OcrSettings.formatSize(size));
                }
                description = descBuffer.toString();
            }
        }

        VideoItem(File file, long duration, long size) {
            // Used by the search page; true lets the constructor probe the file when MediaStore
            // reports no duration.
            this(file, duration, size, true);
        }

        VideoItem(File file, long duration, long size, boolean getDurationIfMissing) {
            this.file = file;
            title = file.getName();

            // Anything that is not a regular file keeps a null description, so its spoken text is
            // the title alone.
            if (!file.isFile()) {
                return;
            }

            long lastModified = file.lastModified();
            StringBuffer descBuffer = new StringBuffer();
            // MediaStore reports a missing duration as 0 or less, e.g. for a file it has not
            // scanned yet.
            if (duration <= 0 && getDurationIfMissing) {
                duration = VideoFileUtils.getVideoDurationMs(file.getAbsolutePath());
            }
            if (duration > 0) {
                descBuffer.append("时长：" + VideoFileUtils.formatDuration((int) duration));
                descBuffer.append("，");
            }
            descBuffer.append(dateFormat.format(new Date(lastModified)));
            // A positive MediaStore size is used directly; otherwise the size on disk is tried,
            // and the size part is left out only when that is also 0.
            if (size > 0) {
                descBuffer.append("，");
                descBuffer.append("大小：" + OcrSettings.formatSize(size));
            } else if (size <= 0) {
                size = file.length();
                if (size > 0) {
                    descBuffer.append("，");
                    descBuffer.append("大小：" + OcrSettings.formatSize(size));
                }
            }
            description = descBuffer.toString();
        }

        @Override
        protected String getDescription() {
            return description;
        }

        @Override
        protected String getItem() {
            return title;
        }

        @Override
        protected String getSpeakString() {
            return description == null ? getItem() : getItem() + "，" + description;
        }

        /**
         * Uses the old path for MediaStore and the play record before file is replaced.
         */
        public void renameFile(File newFile) {
            MediaFileUtil.renameVideo(DMRMBApplication.getInstance(), file, newFile);
            // The play record follows the renamed file, and history reloads to show it.
            playHistoryDb.updateUri(file.getAbsolutePath(), newFile.getAbsolutePath());
            historyChanged = true;
            title = newFile.getName();
            file = newFile;
        }

        @Override
        public int compareTo(Object other) {
            // Items are compared by title only, so two files with the same name in different
            // folders count as equal when sorted.
            VideoItem item = (VideoItem) other;
            return COLLATOR.compare(getItem(), item.getItem());
        }
    }
}
