/*
 * Runs a full-screen video player for one file, a playlist of files or a content URI. It is driven
 * by touch gestures, hardware and media keys and phone shakes, and reports back mostly through
 * speech. onCreate takes the source from the static playlistFiles list set by startPlaylist or
 * from the intent, restores volume, loop, shake, orientation and caption settings from prefs, then
 * wires up gestures, the accelerometer, the caption loop and media buttons. switchVideo keeps
 * playlistIndex, videoPath and currentFile in step, both for user commands and for automatic
 * advance from onCompletion. In edit mode, ranges are added to playerView.delecteds and then cut
 * with EpEditor into a folder on external storage, behind a progress dialog whose cancel sets
 * saveCancelled. The playback position goes to PlayRecordHelper on pause, on destroy and on
 * completion, except for URIs that could not be read as files.
 */
package com.elvator.rmbread.video;

import VideoHandle.EpEditor;
import VideoHandle.EpVideo;
import VideoHandle.OnEditorListener;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.storage.KeyHandler;
import lib.support.speech.SpeakService;
import lib.permission.request.PermissionRequest;
import lib.permission.request.Permissions;
import ocr.engine.lite.core.local.impl.LocalOcrEngine;
import ocr.model.text.OcrLine;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.MessageHelper;
import com.elvator.common.DebugLog;
import com.elvator.common.gesture.TouchGestureDetector;
import com.elvator.editor.MenuWindow;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.MainHelper;
import com.elvator.rmbread.ocr.helper.TaskProgressDialog;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListFragment;
import com.dl7.player.media.IjkPlayerView;
import com.dl7.player.media.VideoSegment;
import com.dl7.player.utils.WindowUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Acts as its own accelerometer listener for shake detection and as the player's completion and
 * info listener. It is also the KeyHandler tap listener that receives digit, star, pound and d-pad
 * taps.
 */
public class IjkPlayerActivity extends AppCompatActivity implements SensorEventListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener, KeyHandler.KeyTapListener {
    private IjkPlayerView playerView;

    /**
     * onCreate always overwrites this with the videoPath extra before anything reads it. When that
     * extra is missing, the value is rebuilt from the intent data.
     */
    private String videoPath = "http://flv2.bn.netease.com/videolib3/1611/28/nNTov5571/SD/nNTov5571-mobile.mp4";
    private String videoTitle;

    /**
     * Points at the entry being played when the source is a file. onCreate, switchVideo and the
     * delete menu item update it together with videoPath.
     */
    private File currentFile;

    private TouchGestureDetector gestureDetector;
    /**
     * Both steps scale with the screen width. On a 1080 px wide screen, one seek step is 36 px of
     * horizontal drag and one volume or brightness step is 108 px of vertical drag.
     */
    private int seekStepPx;
    private int volumeStepPx;
    private float touchDownX;
    private float touchDownY;
    private FrameLayout videoBox;

    private SharedPreferences prefs;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Static, so it is shared by every instance and outlives the activity. startPlaylist fills it
     * and buildIntent clears it. onCreate replaces it with the sibling video files when it opens a
     * file from intent data.
     */
    private static List<File> playlistFiles;
    /**
     * Holds the file path that getPathFromUri found for a content URI that could not be opened as
     * a readable file. When it is set, it is used as the player source and for video recognition
     * instead of videoPath.
     */
    private String resolvedPath = null;
    private boolean editMode;
    /**
     * True when the intent data did not resolve to a readable file. In that case progress is never
     * saved, and the menu leaves out trim, share and delete, since videoPath then holds the URI
     * string rather than a path.
     */
    private boolean isRemoteUri = false;

    /**
     * True between drags. The first move event of a drag records the origin and clears it, and the
     * drag-end gesture sets it again. progressTipRunnable also reads it to choose between the
     * current position and the drag target.
     */
    private boolean touchStart = true;
    /**
     * -1 means no start point has been set. In edit mode a start point switches the menu to the
     * range commands, and deleting or cancelling a range resets it to -1.
     */
    public int selectionStart = -1;
    public int selectionEnd;
    private int playlistIndex = -1;
    private PlayRecordHelper playHistory;

    private String[] loopModes = {"不循环", "全部循环", "单曲循环"};
    /**
     * Index into loopModes, persisted as repeat_mode. In switchVideo, 0 stops after the last
     * playlist entry, 1 wraps around at either end, and 2 replays the same video on automatic
     * advance.
     */
    private int loopMode = 0;
    private boolean liveCaption = false;

    private ScheduledExecutorService scheduler;
    /**
     * Stays -1 until the first caption pass, which sets it to half the captured frame width.
     * Subtitle line midpoints are measured against it.
     */
    private int screenCenterX = -1;
    /**
     * Index into shakeActions, persisted as shake_fun. The default of 4 only speaks a notice when
     * a shake is detected.
     */
    private int shakeAction = 4;
    private String[] shakeActions = {"暂停或继续", "字幕识别开关", "横竖屏切换", "下一个视频", "无操作"};

    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private MediaSession mediaSession;

    /**
     * Kept so that onActivityResult can continue the pending action once all-files access has been
     * granted in system settings.
     */
    private CommonListFragment.RefreshRequestHandler permissionHandler;

    public static void start(Context context, String path, String videoTitle) {
        context.startActivity(buildIntent(context, path, videoTitle, false));
    }

    public static void start(Context context, String path, String videoTitle, boolean edit) {
        context.startActivity(buildIntent(context, path, videoTitle, edit));
    }

    /**
     * The list goes into a static field, not the intent. It must be set here before onCreate reads
     * "playlistPos". The path extra lets a screen that the system recreates in a new process, where
     * the list is gone, still play its video.
     */
    public static void startPlaylist(Context context, List<File> files, int pos) {
        playlistFiles = files;
        Intent intent = new Intent(context, IjkPlayerActivity.class);
        intent.putExtra("playlistPos", pos);
        // A negative position stores no path extra. onCreate then also ignores the list, because
        // playlistIndex stays -1.
        if (pos >= 0) {
            intent.putExtra("videoPath", files.get(pos).getAbsolutePath());
        }
        context.startActivity(intent);
    }

    /**
     * From Android 11 on, it checks all-files access and, after the user confirms, opens the
     * system settings page with request code 3, which onActivityResult handles. On older releases
     * it asks for the storage runtime permissions, request code 110, through
     * StoragePermissionCallback. If the user declines the confirm dialog, next never runs.
     */
    private void requestStoragePermission(CommonListFragment.RefreshRequestHandler next) {
        permissionHandler = next;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!android.os.Environment.isExternalStorageManager()) {
                ConfirmDialog.open(this, "为了能够保存编辑的视频，我们会申请管理所有文件的权限。是否进行授权？", isOk -> {
                    if (isOk) {
                        Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        this.startActivityForResult(intent, 3);
                    }
                });
                return;
            }
        } else {
            if (!Fusion.isEmpty(Permissions.findDenied(this, new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }))) {
                ConfirmDialog.open(this, "为了能够保存编辑的视频，我们会申请“存储”权限。是否进行授权？", "去开启", isOk -> {
                    if (isOk) {
                        PermissionRequest.Builder request = Permissions.with(this);
                        request.permissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
                        request.request(110, new StoragePermissionCallback(this, next));
                    }
                });
                return;
            }
        }
        // Reached only when the needed permission is already held, so the action runs at once.
        next.onRefreshRequest(null);
    }

    /**
     * Clears the static playlist so that a single-file launch never picks up a list left by an
     * earlier startPlaylist call.
     */
    public static Intent buildIntent(Context context, String path, String videoTitle, boolean edit) {
        playlistFiles = null;
        Intent intent = new Intent(context, IjkPlayerActivity.class);
        intent.putExtra("videoPath", path);
        intent.putExtra("videoTitle", videoTitle);
        intent.putExtra("video_edit", edit);
        return intent;
    }

    /**
     * Must run after videoBox and the screen size are set, because the step sizes and the detector
     * both depend on them. Each listener is keyed by a numeric gesture id from
     * TouchGestureDetector.
     */
    private void setupGestures() {
        seekStepPx = MessageHelper.getInstance().getScreenWidth() / 30;
        volumeStepPx = MessageHelper.getInstance().getScreenWidth() / 10;

        gestureDetector = new TouchGestureDetector(this, videoBox);
        gestureDetector.setDefaultGesturesEnabled(false);
        gestureDetector.setDragEnabled(true);

        // 打开菜单
        gestureDetector.setGestureListener(23, (e, gType) -> {
            if (editMode) {
                showEditMenu();
            } else {
                showOperationMenu();
            }
        });
        // 滑动：纵向调节音量，横向拖动进度
        gestureDetector.setGestureListener(25, (e, gType) -> {
            // The first event of a drag only records the origin. Later events measure their offset
            // from that fixed point, so the step counts are totals for the whole drag, not
            // increments.
            if (touchStart) {
                touchStart = false;
                touchDownX = e.getX();
                touchDownY = e.getY();
            } else {
                int dx = (int) (e.getX() - touchDownX);
                int dy = (int) (e.getY() - touchDownY);
                // The axis with the larger movement wins. An equal dx and dy counts as horizontal.
                if (Math.abs(dx) < Math.abs(dy)) {
                    // Integer division truncates toward zero. With 108 px steps, dragging 250 px
                    // up gives dy -250 and steps -2, so onVolumeSilde gets 20. Speech happens only
                    // when the step count changes, not on every move event.
                    int steps = dy / volumeStepPx;
                    if (steps != lastVerticalStep) {
                        lastVerticalStep = steps;
                        // The value is kept in pendingVolume and applied and saved only when the
                        // drag ends, so the prefs are written once per drag.
                        pendingVolume = playerView.onVolumeSilde(-steps * 10);
                        Utils.speakDefault("音量:" + pendingVolume);
                    }
                } else {
                    // With 36 px steps, a 100 px drag to the right gives 2 steps. That count is
                    // passed to showSlideProgress, which schedules a spoken position.
                    int steps = dx / seekStepPx;
                    if (steps != lastHorizontalStep) {
                        lastHorizontalStep = steps;
                        showSlideProgress(steps);
                    }
                }
            }
        });
        // Ends a drag. It re-arms touchStart for the next origin and commits any pending volume to
        // the player and to the video_play_volume pref. It resets both step trackers to -1 so the
        // next drag announces its first step change.
        gestureDetector.setGestureListener(27, (e, gType) -> {
            touchStart = true;
            playerView._endGesture();
            if (pendingVolume != -1) {
                playerView.setPlayVolume(pendingVolume);//最后设置一下音量
                // 记住修改后的音量
                prefs.edit().putInt("video_play_volume", pendingVolume).commit();
                pendingVolume = -1;
            }
            lastVerticalStep = -1;
            lastHorizontalStep = -1;
        });

        // 向后 / 向前微调 1 秒
        gestureDetector.setGestureListener(-9, (e, gType) -> seekRelative(-1000));
        // Together with the -9 handler above, this nudges playback by one second in either
        // direction through seekRelative, which clamps the target and speaks the new position.
        gestureDetector.setGestureListener(-8, (e, gType) -> seekRelative(1000));

        // 播报当前已播放 / 剩余时间
        gestureDetector.setGestureListener(-12, (e, gType) -> {
            // Remaining time is duration minus position. At 65 s into a 200 s video it speaks 1:05
            // played and 2:15 remaining, in whatever form DebugLog.formatTime gives.
            int cur = playerView.getCurPosition();
            int dur = playerView.getDuration();
            MessageHelper.getInstance().speak("当前：[n2]" + DebugLog.formatTime(cur) + "，剩余：" + DebugLog.formatTime(dur - cur));
        });

        // 长按滑动：纵向调节亮度，横向快速拖动进度
        gestureDetector.setGestureListener(26, (e, gType) -> {
            if (touchStart) {
                touchStart = false;
                touchDownX = e.getX();
                touchDownY = e.getY();
            } else {
                int dx = (int) (e.getX() - touchDownX);
                int dy = (int) (e.getY() - touchDownY);
                if (Math.abs(dx) < Math.abs(dy)) {
                    int steps = dy / volumeStepPx;
                    // Unlike the plain drag, this skips the zero step at the start of a gesture,
                    // when the tracker still holds -1, so that starting a long-press drag does not
                    // speak anything.
                    if (steps != lastVerticalStep && !(lastVerticalStep == -1 && steps == 0)) {
                        lastVerticalStep = steps;
                        // A step count is turned into a brightness change of a tenth per step,
                        // opposite to the drag direction. Three steps up, steps -3, pass +0.3 to
                        // _onBrightnessSlide.
                        Utils.speakDefault("亮度:" + playerView._onBrightnessSlide(-steps / 10f));
                    }
                } else {
                    int steps = dx / seekStepPx;
                    if (steps != lastHorizontalStep && !(lastHorizontalStep == -1 && steps == 0)) {
                        lastHorizontalStep = steps;
                        // Long-press seeking is five times coarser than a plain drag. Two steps
                        // pass 10 to showSlideProgress.
                        showSlideProgress(steps * 5);
                    }
                }
            }
        });

        // 返回 / 保存 / 上一个 / 下一个 / 播放暂停
        gestureDetector.setGestureListener(3, (e, gType) -> onBackPressed());
        gestureDetector.setGestureListener(4, (e, gType) -> promptSaveEdits());
        gestureDetector.setGestureListener(1, (e, gType) -> switchVideo(true, false));
        gestureDetector.setGestureListener(2, (e, gType) -> switchVideo(true, true));
        gestureDetector.setGestureListener(20, (e, gType) -> togglePlayPause());
    }

    /**
     * 相对跳转：目标 = 当前位置 + delta，夹紧到 [0, duration]，
     * 250ms 后播报当前进度。
     */
    private void seekRelative(int delta) {
        // Works on the full timeline given by getCurPosition and getDuration, and clamps there
        // first. At 500 ms, a -1000 ms nudge gives -500, which is clamped to 0 before conversion.
        int cur = playerView.getCurPosition();
        int max = playerView.getDuration();
        int to = cur + delta;
        if (to < 0) to = 0;
        else if (to > max) to = max;
        // 换算为实际播放位置
        to = playerView.getPlayPos(to);
        playerView.seekTo(to);
        // Removing the pending tip before reposting means a burst of seeks speaks only once. Three
        // nudges 100 ms apart produce a single announcement 250 ms after the last one.
        handler.removeCallbacks(progressTipRunnable);
        handler.postDelayed(progressTipRunnable, 250);
    }

    /**
     * Takes the suffix from the last dot in videoPath, so "/x/a.mp4" gives ".mp4". The callback
     * receives the raw input without the suffix, so each caller appends the suffix itself.
     */
    private void promptSaveName(InputDialog.IInputHandler callback) {
        String suffix = videoPath.substring(videoPath.lastIndexOf("."));

        InputDialog.openInput(this, "请输入需要保存的文件名", null, null, InputType.TYPE_CLASS_TEXT, new Validator() {
            @Override
            public String isValid(String value) {
                if (Fusion.isEmpty(value)) {
                    return "输入内容不能为空";
                }
                return null;
            }

            @Override
            public String getLimitString() {
                return "输入内容不能为空";
            }

            @Override
            public int getMaxLength() {
                return -1;
            }

            @Override
            public boolean isMultiLine() {
                return false;
            }

        }, input -> {
            // The name is only used to check for an existing file. "clip" becomes "clip.mp4", and
            // "clip.mp4" is left as it is.
            String fileName = !input.endsWith(suffix) ? input + suffix : input;
            File file = new File(Environment.getExternalStorageDirectory(), "/悦目影音/视频修剪");

            File outputFile = new File(file, fileName);
            if (outputFile.exists()) {
                FileOverwriteDialog dialog = new FileOverwriteDialog(this, this, "检测到 悦目影音-视频修剪 目录下已经存在名为 " + input + " 的文件，是否覆盖。");
                // OK accepts the overwrite and passes the input on. Anything else reopens this
                // prompt with the same callback, so the user can loop until an unused name is
                // given or the overwrite is accepted.
                dialog.setOnResultListener(okToSave -> {
                    if (okToSave) {
                        callback.onInput(input);
                    } else {
                        promptSaveName(callback);
                    }
                });
                dialog.show();
            } else {
                callback.onInput(input);
            }
        });
    }

    /**
     * Public and static so the system can instantiate it as a media button receiver. It acts on
     * the activity through the static reference set in onCreate and cleared in onDestroy, and
     * ignores all events while that reference is null.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {

        static IjkPlayerActivity activity;

        /**
         * A public no-argument constructor is what the system needs to create a receiver declared
         * in the manifest.
         */
        public MediaButtonReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.content.Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && activity != null) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    int keyCode = event.getKeyCode();

                    // Only key release is handled, so each button press acts once. PLAY resumes
                    // only when paused and PAUSE pauses only when playing. PLAY_PAUSE and
                    // HEADSETHOOK toggle. NEXT and PREVIOUS go through switchVideo as user
                    // actions, so they never wrap.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                if (!activity.playerView.isPlaying()) {
                                    activity.togglePlayPause();
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                if (activity.playerView.isPlaying()) {
                                    activity.togglePlayPause();
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                activity.togglePlayPause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                activity.switchVideo(true, true);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                activity.switchVideo(true, false);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The step count goes straight to the view. The spoken tip that follows reads
     * getmTargetPosition, because touchStart is false during a drag.
     */
    private void showSlideProgress(int seek) {
        playerView.onProgressSlide(seek);
        handler.removeCallbacks(progressTipRunnable);
        handler.postDelayed(progressTipRunnable, 250);
    }

    /**
     * Rebuilds the video without the deleted ranges on a new thread. Each EpEditor job is
     * asynchronous, so the thread starts one job, then blocks on a condition until the job's
     * callback reports success or failure, or reports progress after a cancel. One kept range is
     * written straight to the target. Several ranges are cut into temporary files and then merged.
     */
    private void exportSegments(final String targetFileName) {
        TaskProgressDialog dialog = showSavingDialog();

        new Thread() {
            // These locals belong to the worker thread. signal takes the same lock the waiter
            // holds, so a callback can only wake it while it is in await.
            private ReentrantLock lock = new ReentrantLock();
            private Condition condition = lock.newCondition();
            private File targetFile = null;

            private void signal() {
                lock.lock();
                try {
                    condition.signal();
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void run() {
                // The output folder is created on demand. mkdirs also creates any missing parent
                // folders.
                File file = new File(Environment.getExternalStorageDirectory(), "/悦目影音/视频修剪");
                if (!file.isDirectory()) {
                    file.mkdirs();
                }
                File outputFile = new File(file, targetFileName);
                targetFile = outputFile;

                List<VideoSegment> segments = new ArrayList<>();
                // Copying into a new list means the sort below does not reorder the view's own
                // delecteds list.
                segments.addAll(playerView.delecteds);
                // Sorting by the range start lets one left-to-right sweep collect the gaps.
                Collections.sort(segments, new Comparator<VideoSegment>() {
                    @Override
                    public int compare(VideoSegment seg1, VideoSegment seg2) {
                        return seg1.getStart() - seg2.getStart();
                    }
                });
                List<EpVideo> processVideos = new ArrayList<>();
                List<EpEditor.OutputOption> outputOptions = new ArrayList<>();

                // 收集被删除片段之间保留的部分
                int lastEnd = 0;
                // Keeps the gaps between sorted deleted ranges. Take deletions 1000–2750 and
                // 9400–12000 in a 20000 ms video. The gaps 0–1000 and 2750–9400 become clips, and
                // the tail is added below. Gaps of 200 ms or less are dropped.
                for (int i = 0; i < segments.size(); i++) {
                    VideoSegment segment = segments.get(i);
                    if (segment.getStart() - lastEnd > 200) {
                        EpVideo epVideo = new EpVideo(videoPath);
                        // Both arguments are seconds with their fraction. A kept range of
                        // 2750–9400 ms clips from 2.75 s for 6.65 s.
                        epVideo.clip(lastEnd / 1000f, (segment.getStart() - lastEnd) / 1000f);
                        processVideos.add(epVideo);
                    }

                    lastEnd = segment.getEnd();
                }
                // The tail runs from the end of the last deleted range to the full-timeline
                // duration. In the example above, 12000–20000 leaves 8000 ms, so it becomes a
                // third clip.
                int leftTime = playerView.getDurationWithDelecteds() - lastEnd;
                if (leftTime > 200) {
                    EpVideo epVideo = new EpVideo(videoPath);
                    epVideo.clip(lastEnd / 1000f, leftTime / 1000f);
                    processVideos.add(epVideo);
                }

                // One slot per clip. 100 means done, -1 means failed, and anything else is the
                // last reported progress. The wait conditions below test these values.
                final float[] processedPercent = new float[processVideos.size()];
                // With exactly one kept range no merge is needed, so the clip is written straight
                // to the target file and the method returns early.
                if (processVideos.size() == 1) {
                    EpEditor.exec(processVideos.get(0), new EpEditor.OutputOption(outputFile.getAbsolutePath()), new OnEditorListener() {
                        @Override
                        public void onSuccess() {
                            processedPercent[0] = 100;
                            signal();
                        }

                        @Override
                        public void onFailure() {
                            processedPercent[0] = -1;
                            signal();
                        }

                        @Override
                        public void onProgress(float progress) {
                            processedPercent[0] = progress;
                            // Progress ticks wake the waiter only after a cancel, so it can stop
                            // waiting on a job that may keep running.
                            if (saveCancelled) {
                                signal();
                            }
                        }
                    });

                    lock.lock();
                    try {
                        // The state is checked under the lock before waiting, so a job that has
                        // already finished is not waited on. The thread waits once, so any signal
                        // ends the wait.
                        if ((processedPercent[0] != 100 && processedPercent[0] != -1) && !saveCancelled) {
                            condition.await();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }

                    // A cancel deletes whatever was written to the target. Success adds the file
                    // to the media store and speaks the save notice, and any other result is
                    // reported as a failure.
                    if (saveCancelled) {
                        targetFile.delete();
                    } else if (processedPercent[0] == 100) {
                        MediaFileUtil.scanMediaFile(IjkPlayerActivity.this, targetFile.getAbsolutePath());
                        Utils.speakDefault("文件已保存至悦目影音下的视频修剪目录");
                    } else {
                        Utils.speakDefault("保存失败");
                    }

                    // The dialog is a UI object and this code runs on the worker thread, so
                    // dismissal is posted to the UI thread.
                    runOnUiThread(() -> {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    });
                    return;
                }

                // Parts are written as temporary files named by their index followed by the
                // source's extension, so they are merged back in timeline order.
                File tempDir = new File(MediaFileUtil.getVideoTempDir());
                tempDir.mkdirs();

                boolean partDone = true;
                for (int i = 0; i < processVideos.size(); i++) {
                    EpVideo epVideo = processVideos.get(i);
                    File epVideoFile = new File(tempDir, i + VideoFileUtils.getFileExtension(videoPath));
                    EpEditor.OutputOption outputOption = new EpEditor.OutputOption(epVideoFile.getAbsolutePath());
                    outputOptions.add(outputOption);

                    final int index = i;
                    EpEditor.exec(epVideo, outputOption, new OnEditorListener() {
                        @Override
                        public void onSuccess() {
                            processedPercent[index] = 100;
                            signal();
                        }

                        @Override
                        public void onFailure() {
                            processedPercent[index] = -1;
                            signal();
                        }

                        @Override
                        public void onProgress(float progress) {
                            processedPercent[index] = progress;

                            if (saveCancelled) {
                                signal();
                            }
                        }
                    });

                    // The same wait as in the single-clip case, repeated for each part before the
                    // next one starts, so the jobs run one at a time.
                    lock.lock();
                    try {
                        if ((processedPercent[i] != 100 && processedPercent[i] != -1) && !saveCancelled) {
                            condition.await();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }

                    // The first part that does not reach 100, or any cancel, stops the loop.
                    // partDone then stays false and the merge is skipped.
                    if (processedPercent[i] != 100 || saveCancelled) {
                        partDone = false;
                        break;
                    }
                }

                // Starts at 0, so any path that skips the merge ends up in the failure report,
                // unless the save was cancelled.
                float[] mergePercent = new float[1];
                // With every range deleted nothing is kept, and the save fails.
                if (partDone && !processVideos.isEmpty()) {
                    List<EpVideo> concatVideos = new ArrayList<>();
                    for (EpEditor.OutputOption option : outputOptions) {
                        EpVideo video = new EpVideo(option.getOutPath());
                        concatVideos.add(video);
                    }

                    // The merged output is given the source's display size. Metadata is read from
                    // the original file, not from the parts.
                    EpEditor.OutputOption mergedOption = new EpEditor.OutputOption(targetFile.getAbsolutePath());

                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(videoPath);
                        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                        String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        int rotation = Integer.valueOf(rotationStr);
                        // With a rotation of 90 or 270, 90/90%2 or 270/90%2 is 1, so width and
                        // height are swapped. A rotation of 0 or 180 keeps them. A missing or
                        // non-numeric value throws, and the catch leaves the size unset.
                        if (rotation / 90 % 2 == 1) {
                            mergedOption.setWidth(Integer.valueOf(height));
                            mergedOption.setHeight(Integer.valueOf(width));
                        } else {
                            mergedOption.setWidth(Integer.valueOf(width));
                            mergedOption.setHeight(Integer.valueOf(height));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    EpEditor.merge(concatVideos, mergedOption, new OnEditorListener() {
                        @Override
                        public void onSuccess() {
                            mergePercent[0] = 100;
                            signal();
                        }

                        @Override
                        public void onFailure() {
                            mergePercent[0] = -1;
                            signal();
                        }

                        @Override
                        public void onProgress(float progress) {
                            mergePercent[0] = progress;

                            if (saveCancelled) {
                                signal();
                            }
                        }
                    });

                    lock.lock();
                    try {
                        if ((mergePercent[0] != 100 && mergePercent[0] != -1) && !saveCancelled) {
                            condition.await();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }
                }

                // 删除临时文件
                for (EpEditor.OutputOption option : outputOptions) {
                    // Parts are deleted whatever the outcome, including those left by a loop that
                    // stopped early, because their options were added before each job started.
                    new File(option.getOutPath()).delete();
                }

                if (!saveCancelled) {
                    if (mergePercent[0] == 100) {
                        MediaFileUtil.scanMediaFile(IjkPlayerActivity.this, targetFile.getAbsolutePath());
                        Utils.speakDefault("文件已保存至悦目影音下的视频修剪目录");
                    } else {
                        Utils.speakDefault("保存失败");
                    }
                } else {
                    targetFile.delete();
                }

                runOnUiThread(() -> {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * Does nothing outside edit mode. Without any edit operations it only speaks a notice. The
     * export is posted 300 ms after the name is accepted, with the suffix from getFileExtension
     * appended when the input lacks it.
     */
    private void promptSaveEdits() {
        if (editMode) {
            if (!playerView.hasEditOps()) {
                Utils.speakDefault("没有需要保存的操作！");
                return;
            }

            String suffix = VideoFileUtils.getFileExtension(videoPath);

            promptSaveName(input -> handler.postDelayed(
                    () -> exportSegments(!input.endsWith(suffix) ? input + suffix : input), 300));

        }
    }

    /**
     * Automatic advance, used by onCompletion: switchVideo in non-user mode, so the stored loop
     * mode applies.
     */
    private boolean skipVideo(boolean isNext) {
        return switchVideo(false, isNext);
    }

    /**
     * Returns false in edit mode, without a playlist, or when no move is possible. It returns true
     * when a new path was set, and also for automatic mode 2, which plays the same video again,
     * with or without a playlist. A user action always follows mode 1 rules but never wraps: at
     * either end it only speaks a notice.
     */
    private boolean switchVideo(boolean userOp, boolean isNext) {
        if (editMode) return false;

        // Single-track repeat replays the current video whether or not a playlist exists, and
        // leaves playlistIndex as it is.
        if (!userOp && loopMode == 2) {
            playerView.reload();
            return true;
        }

        if (playlistFiles != null) {
            // User commands always use the wrap-capable mode 1 rules, but the userOp checks below
            // stop them at either end.
            int loopModeNow = userOp ? 1 : loopMode;
            switch (loopModeNow) {
                // Reached only by automatic advance, which always passes isNext true, so this mode
                // only moves forward. At the last entry it speaks a notice and returns false.
                case 0: {
                    if (playlistIndex < playlistFiles.size() - 1) {
                        ++playlistIndex;
                    } else {
                        Utils.speakDefault("已播放完最后一个视频");
                        return false;
                    }
                    break;
                }
                case 1: {
                    // 播放列表循环模式，只有一个视频时不切换
                    if (playlistFiles.size() == 1) {
                        // With a single entry, the user hears which direction has nothing left,
                        // while automatic advance hears the end-of-list notice.
                        if (userOp) {
                            Utils.speakDefault(isNext ? "没有下一个了" : "没有上一个了");
                        } else {
                            Utils.speakDefault("已播放完最后一个视频");
                        }
                        return false;
                    }

                    // For a 3-entry list at index 2, automatic next goes to 3 and wraps to 0. A
                    // user's next restores 2 and returns false after speaking. Previous from index
                    // 0 behaves the same way in reverse.
                    if (isNext) {
                        ++playlistIndex;
                        if (playlistIndex >= playlistFiles.size()) {
                            if (userOp) {
                                Utils.speakDefault("没有下一个了");
                                --playlistIndex;
                                return false;
                            } else {
                                playlistIndex = 0;
                            }
                        }
                    } else {
                        --playlistIndex;
                        if (playlistIndex < 0) {
                            if (userOp) {
                                Utils.speakDefault("没有上一个了");
                                ++playlistIndex;
                                return false;
                            } else {
                                playlistIndex = playlistFiles.size() - 1;
                            }
                        }
                    }
                }
            }

            // The new file is loaded and announced as next or previous by name.
            if (loopModeNow == 0 || loopModeNow == 1) {
                currentFile = playlistFiles.get(playlistIndex);
                videoPath = currentFile.getAbsolutePath();
                playerView.switchVideoPath(videoPath);
                Utils.speakDefault(isNext ? ("下一个视频:" + currentFile.getName()) : ("上一个视频:" + currentFile.getName()));
            }

            // Only user actions refresh the skip tip from history and reload here.
            if (userOp) {
                int skipDuration = playHistory.getDurationByUri(videoPath);
                playerView.setSkipTip(skipDuration);
                playerView.reload();
            }

            return true;
        } else {
            if (userOp) {
                Utils.speakDefault(isNext ? "没有下一个了" : "没有上一个了");
            }
        }

        return false;
    }

    /**
     * Stores the full-timeline position, getCurPositionWithDelecteds, keyed by videoPath. URIs are
     * skipped because their key would be the URI string.
     */
    private void saveProgress() {
        if (!isRemoteUri) {
            playHistory.saveRecord(videoPath, playerView.getCurPositionWithDelecteds());
        }
    }

    /**
     * Must be called before a save starts, because it resets saveCancelled. Cancelling the dialog
     * asks for confirmation. Declining shows the dialog again, and accepting sets the flag that
     * the export thread and the callbacks check.
     */
    private TaskProgressDialog showSavingDialog() {
        saveCancelled = false;

        TaskProgressDialog dialog = new TaskProgressDialog(this, null, "保存");
        // Cancelling does not stop the work here. It only sets saveCancelled, and the running save
        // sees the flag later.
        dialog.setOnCancelListener(dialogInterface -> ConfirmDialog.open(this, "确定要取消保存吗？", isOk -> {
            if (!isOk) {
                dialog.show();
            } else {
                saveCancelled = true;
            }
        }));
        dialog.show();

        Utils.speakDefault("正在保存");
        return dialog;
    }

    /**
     * Written on the UI thread and read by the export thread and by EpEditor callbacks.
     */
    private boolean saveCancelled = false;

    /**
     * Playback is paused first, so the position read below stays fixed while the menu is open.
     */
    private void showEditMenu() {
        if (playerView.isPlaying()) {
            playerView.pause();
        }

        int curPos = playerView.getCurPosition();
        // A range end closer than 200 ms to the start, in either direction, is refused before the
        // menu opens. With the start at 5000, positions 4801 to 5199 are refused.
        if (selectionStart != -1 && Math.abs(curPos - selectionStart) < 200) {
            Utils.speakDefault("结束点和起始点距离太小！");
            return;
        }

        MenuWindow.show(this, "编辑菜单界面", new MenuWindow.MenuHandler() {
            @Override
            public String getTitle() {
                return "编辑菜单界面";
            }

            @Override
            public void fillItems(List<ListItem> listItems) {
                // Without a start point the menu offers setting one or deleting to either end.
                // With one, it offers play, delete, save and cancel for the range. Save appears
                // only when there are edits.
                if (selectionStart != -1) {
                    listItems.add(new CmdItem(3, "播放选区"));
                    listItems.add(new CmdItem(4, "删除选区"));
                    listItems.add(new CmdItem(5, "保存选区"));
                    listItems.add(new CmdItem(6, "取消选择"));
                } else {
                    listItems.add(new CmdItem(0, "设置起始点"));
                    listItems.add(new CmdItem(1, "向前删除至开头"));
                    listItems.add(new CmdItem(2, "向后删除至结尾"));
                }
                if (playerView.hasEditOps()) {
                    listItems.add(new CmdItem(7, "保存"));
                }
            }

            @Override
            public void onItemClick(MenuWindow mainWindow, CmdItem cmdItem) {
                switch (cmdItem.cmdStrId) {
                    case 0: {   // 设置起始点
                        // Uses the position captured when the menu opened, not the position at the
                        // time of the click.
                        selectionStart = curPos;
                        Utils.forceSpeakDefault("设为起始点");
                        break;
                    }
                    case 1:     // 向前删除至开头
                    case 2:     // 向后删除至结尾
                    case 3:     // 播放选区
                    case 4:     // 删除选区
                    case 5: {   // 保存选区

                        // Forms a range with start no greater than end. Id 1 runs from 0 to the
                        // current position and id 2 from the current position to the duration.
                        // Otherwise, a start of 8000 with the current position at 3000 gives
                        // 3000–8000.
                        if (cmdItem.cmdStrId == 1) { // 向前删除至开头
                            selectionEnd = curPos;
                            selectionStart = 0;
                        } else if (cmdItem.cmdStrId == 2) {  // 向后删除至结尾
                            selectionStart = curPos;
                            selectionEnd = playerView.getDuration();
                        } else {
                            if (curPos < selectionStart) {
                                selectionEnd = selectionStart;
                                selectionStart = curPos;
                            } else {
                                selectionEnd = curPos;
                            }
                        }

                        // The segment carries both the full-timeline bounds and their getPlayPos
                        // conversions. The export code reads getStart and getEnd.
                        VideoSegment segment = new VideoSegment(selectionStart, selectionEnd,
                                playerView.getPlayPos(selectionStart), playerView.getPlayPos(selectionEnd));

                        if (cmdItem.cmdStrId == 3) {     // 播放
                            playSelection(segment);
                        } else if (cmdItem.cmdStrId == 5){  // 保存选区
                            // Saving a range prompts for a name, then dismisses the menu itself
                            // and posts saveClip 200 ms later. It returns early to skip the shared
                            // dismiss below, so cancelling the prompt leaves the menu open.
                            String suffix = videoPath.substring(videoPath.lastIndexOf("."));

                            promptSaveName(input -> {
                                mainWindow.dismiss();

                                if (!input.endsWith(suffix)) {
                                    input += suffix;
                                }

                                final String fInput = input;
                                handler.postDelayed(() -> saveClip(fInput, segment), 200);
                            });
                            return;
                        } else {
                            // The delete paths (ids 1, 2 and 4) record the range and clear the
                            // selection. The progress display is then refreshed so it reflects the
                            // deletion.
                            playerView.delecteds.add(segment);

                            selectionStart = -1;
                            selectionEnd = -1;

                            playerView._setProgress();
                            Utils.speakDefault("删除成功");
                        }
                        break;
                    }
                    case 6: {   // 取消选择
                        selectionStart = -1;
                        selectionEnd = -1;
                        Utils.speakDefault("已取消选择");
                        break;
                    }
                    case 7: {   // 保存
                        promptSaveEdits();
                        break;
                    }
                }

                // The shared dismiss for items that finish at once. Branches that open another
                // dialog return before reaching it.
                mainWindow.dismiss();
            }
        }, null);
    }

    /**
     * Detects shakes from how fast the acceleration changes. Samples closer than 70 ms to the
     * previous one are dropped. Seven strong samples in a row fire the chosen action once.
     * shakeTriggered blocks repeats until a calm sample resets both the flag and the count.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastShakeTime;
        if (timeInterval < 70) {
            return;
        }
        lastShakeTime = currentTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Per-axis rate of change per millisecond. lastSensorTime starts at 0, so the first sample
        // divides by the whole epoch time and gives a value near zero, which counts as calm.
        float accelerometerChangeX = (x - lastAccelX) / (System.currentTimeMillis() - lastSensorTime);
        float accelerometerChangeY = (y - lastAccelY) / (System.currentTimeMillis() - lastSensorTime);
        float accelerometerChangeZ = (z - lastAccelZ) / (System.currentTimeMillis() - lastSensorTime);
        lastAccelX = x;
        lastAccelY = y;
        lastAccelZ = z;
        lastSensorTime =System.currentTimeMillis();

        // With a 100 ms interval and a change of 10 on one axis, the rate is 0.1, divided by 100
        // is 0.001, and times 10000 is exactly 10. That meets the threshold, while a change of 5
        // gives 5 and counts as calm.
        double accelerometerChange = Math.sqrt(accelerometerChangeX * accelerometerChangeX + accelerometerChangeY * accelerometerChangeY + accelerometerChangeZ * accelerometerChangeZ) / timeInterval * 10000;
        // 加速度变化超过阈值，计为一次晃动
        if (accelerometerChange >= 10.0) {
            ++shakeCount;
            if (shakeCount >= 7 && !shakeTriggered) {
                shakeTriggered = true;
                switch (shakeAction) {
                    case 0: { // 暂停或继续
                        // The notice is spoken before toggling, so it describes what the toggle is
                        // about to do.
                        Utils.speakDefault(playerView.isPlaying() ? "暂停" : "继续");
                        togglePlayPause();
                    }    break;
                    case 1: // 字幕识别开关
                        toggleLiveCaption();
                        break;
                    case 2: // 横竖屏切换
                        toggleOrientation();
                        break;
                    case 3: // 下一个视频
                        switchVideo(true, true);
                        break;
                    case 4: // 无操作
                        Utils.speakDefault("无操作");
                        break;
                }
            }
        } else {
            // 停止
            shakeTriggered = false;
            shakeCount = 0;
        }
    }

    /**
     * Speaks the position only when pausing. It then cancels any range playback, so its stop timer
     * cannot pause playback later.
     */
    private void togglePlayPause() {
        if (playerView.isPlaying()) {
            Utils.forceSpeakDefault("暂停:" + Utils.formatDuration(playerView.getCurPosition()));
        }
        playerView._togglePlayStatus();
        cancelSelection();
    }

    /**
     * Anything but landscape switches to landscape. The choice is saved and reapplied from
     * onInfo.
     */
    private void toggleOrientation() {
        int newOrientation;
        int orientation = WindowUtils.getScreenOrientation(this);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Utils.speakDefault("横屏播放");
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Utils.speakDefault("竖屏播放");
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // playOrientation drives the menu label and onInfo, and the pref restores it in onCreate.
        playOrientation = newOrientation;
        prefs.edit().putInt("play_orientation", newOrientation).commit();
    }

    /**
     * Persists the new state, then restarts the loop. startLiveCaption stops any old loop and
     * starts a new one only when captions are on.
     */
    private void toggleLiveCaption() {
        liveCaption = !liveCaption;
        prefs.edit().putBoolean("live_caption", liveCaption).commit();
        Utils.speakDefault(liveCaption ? "打开字幕识别" : "关闭字幕识别");
        startLiveCaption();
    }

    private void registerShakeSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_GAME delivers samples often enough for the 70 ms throttle to apply.
        // onDestroy unregisters the listener.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Shuts down any running loop first so that at most one runs. The task starts 2 s later and
     * reschedules itself 1 ms after each pass, on its own executor. shutdownNow drops the pending
     * pass, and the executor rejects the reschedule of a running one, which ends the loop.
     */
    private void startLiveCaption() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }

        if (!liveCaption) {
            return;
        }

        // The engine is a shared instance and is initialised again at each start, before the
        // loop's first pass.
        final LocalOcrEngine engine = LocalOcrEngine.getInstance();
        engine.init(this);
        // A new single-thread executor per start, so shutting down the old one stops only the old
        // loop. The runnable reschedules itself on this local rather than on the field.
        final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor();
        scheduler = loop;
        scheduler.schedule(new Runnable() {
            // State carried across passes: the reference subtitle lines, the time of the last
            // compared pass, and a count of confident passes since the reference was last
            // replaced.
            private List<? extends OcrLine> lastLines;
            private long lastTime;
            private int stableCount = 0;
            private TextSimilarity textSimilarity = new TextSimilarity();

            private String joinChineseLines(List<? extends OcrLine> lines) {
                StringBuilder sb = new StringBuilder();
                for (OcrLine ocrLine : lines) {
                    // A line is included only if its score exceeds 0.7 and it contains at least one
                    // CJK ideograph in U+4E00–U+9FA5.
                    if (ocrLine.getScore() > 0.7f) {
                        String content = ocrLine.getText();
                        if (containsChinese(content)) {
                            sb.append(content);
                        }
                    }
                }

                return sb.toString();
            }

            // Compiles the pattern on each call. One matching character anywhere in the text is
            // enough.
            public boolean containsChinese(String text) {
                Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]");
                Matcher chineseMatcher = chinesePattern.matcher(text);
                if (chineseMatcher.find()) {
                    return true;
                }
                return false;
            }

            @Override
            public void run() {
                // Passes made while paused skip capture but still reschedule, so the loop keeps
                // polling until it is shut down.
                if (playerView.isPlaying()) {
                    Bitmap screenshot = playerView.getScreenshot();
                    // Only the bottom fifth of the frame is scanned for subtitles. For a 1080 px
                    // tall frame that is rows 864 to 1079, 216 px high.
                    int newHeight = screenshot.getHeight() / 5;
                    int newTop = screenshot.getHeight() * 4 / 5;
                    Bitmap bottomBar = Bitmap.createBitmap(screenshot, 0, newTop, screenshot.getWidth(), newHeight);
                    screenshot.recycle();

                    if (screenCenterX == -1) {
                        screenCenterX = screenshot.getWidth() / 2;
                    }

                    engine.detect(bottomBar);
                    if (engine.hasResult()) {
                        List<? extends OcrLine> lines = engine.getResults();
                        if (lines != null && !lines.isEmpty()) {
                            // A pass counts only when every line scores at least 0.7. Otherwise
                            // the whole pass is ignored and stableCount is left as it is.
                            boolean bigConfidence = true;
                            for (OcrLine line : lines) {
                                if (line.getScore() < 0.7f) {
                                    bigConfidence = false;
                                    break;
                                }
                            }

                            if (bigConfidence) {
                                ++stableCount;

                                // The first confident result only becomes the reference. It is not
                                // spoken.
                                if (lastLines == null) {
                                    lastLines = lines;
                                } else {
                                    // Only the first lines are compared. The offset is the
                                    // distance from screenCenterX to the midpoint of that line's
                                    // first two points, capped at screenCenterX.
                                    float similarity = 1.0f;
                                    int lastLineOffset = screenCenterX;
                                    int newLineOffset = screenCenterX;
                                    if (lastLines.size() > 0) {
                                        OcrLine lastLine = lastLines.get(0);
                                        OcrLine newLine = lines.get(0);
                                        similarity = Math.min(textSimilarity.similarity(lastLine.getText(), newLine.getText()), 1.0f);
                                        lastLineOffset = Math.min(lastLineOffset, Math.abs(screenCenterX - (lastLine.getPoints().get(1).x + lastLine.getPoints().get(0).x) / 2));
                                        newLineOffset = Math.min(newLineOffset, Math.abs(screenCenterX - (newLine.getPoints().get(1).x + newLine.getPoints().get(0).x) / 2));
                                    }

                                    // A first line with similarity below 0.1 counts as a new
                                    // subtitle. The count restarts from 0 and the new lines become
                                    // the reference, so the new text is spoken when the count
                                    // reaches 2 on later passes.
                                    if (similarity < 0.1) {
                                        // After the increment the count is 1 only when the
                                        // previous pass reset it, so a change right after a reset
                                        // is spoken at once.
                                        if (stableCount < 2) {
                                            DMRMBApplication.getInstance().speakImmediately(joinChineseLines(lines));
                                        }

                                        stableCount = 0;
                                        lastLines = lines;
                                    }

                                    // A first line closer to the centre replaces the reference,
                                    // which favours centred subtitles over text at the side.
                                    if (newLineOffset < lastLineOffset) {
                                        lastLines = lines;
                                    }

                                    // Speaks once when the count reaches exactly 2. Past 2, a gap
                                    // of more than 500 ms since the last compared pass, such as a
                                    // pause, resets the count and the reference.
                                    if (stableCount == 2) {
                                        DMRMBApplication.getInstance().speakImmediately(joinChineseLines(lines));
                                    } else if (stableCount > 2){
                                        if (SystemClock.elapsedRealtime() - lastTime > 500) {
                                            stableCount = 0;
                                            lastLines = lines;
                                        }
                                    }

                                    lastTime = SystemClock.elapsedRealtime();
                                }
                            }
                        }
                    }

                    // The cropped bitmap is released once detection has run on it.
                    bottomBar.recycle();
                }

                loop.schedule(this, 1, TimeUnit.MILLISECONDS);
            }
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * Used by long d-pad holds. The first held event records whether playback was running and
     * pauses it, and key release resumes only if it was running.
     */
    private boolean wasPlaying = false;
    private boolean keyDownFirst = true;
    /**
     * Created when the activity is constructed, so its posts run on the thread that created the
     * activity. All delayed speech and range-stop checks go through it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

            }
        }
    };

    /**
     * -1 means no volume change is pending. The drag-end handler applies the value and resets it
     * to -1.
     */
    private int pendingVolume = -1;
    /**
     * -1 marks the start of a drag. The long-press drag uses this to skip speaking its initial
     * zero step.
     */
    private int lastHorizontalStep = -1;
    private int lastVerticalStep = -1;

    /**
     * During a drag or a seek slide it speaks the target position. In edit mode the value goes
     * through getCurPosition(cur) and formatDuration, and otherwise it is formatted with
     * DebugLog.formatTime.
     */
    private final Runnable progressTipRunnable = new Runnable() {
        @Override
        public void run() {
            int cur = touchStart ? playerView.getCurPosition() : (int) playerView.getmTargetPosition();
            String text;
            if (editMode) {
                cur = playerView.getCurPosition(cur);
                text = "[n2]" + Utils.formatDuration(cur);
            } else {
                text = "[n2]" + DebugLog.formatTime(cur);
            }

            Utils.speakDefault(text);
        }
    };

    /**
     * Clearing the end mark makes a pending stop check return at once, and removing its callbacks
     * stops the polling.
     */
    private void cancelSelection() {
        selectionPlayEndMs = -1;
        handler.removeCallbacks(selectionStopRunnable);
    }

    /**
     * Plays from the start to the end, and an empty or reversed range does nothing. Playback is
     * checked every 100 ms and paused once the full-timeline position reaches the end.
     */
    public void playSelection(VideoSegment segment) {
        int startMs = segment.getStart();
        int endMs = segment.getEnd();
        if (endMs <= startMs) return;
        cancelSelection();
        playerView.seekTo(startMs);
        // Stores the end in full-timeline milliseconds, which the stop check compares against
        // getCurPositionWithDelecteds.
        selectionPlayEndMs = endMs;
        if (!playerView.isPlaying()) {
            playerView._togglePlayStatus();
        }
        handler.removeCallbacks(selectionStopRunnable);
        handler.postDelayed(selectionStopRunnable, 100);
    }

    private int selectionPlayEndMs = -1;

    /**
     * Polls every 100 ms until the end mark is cleared or reached. On reaching it, playback is
     * paused and a notice is spoken.
     */
    private final Runnable selectionStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (selectionPlayEndMs < 0) return;
            int cur = playerView.getCurPositionWithDelecteds();
            if (cur >= selectionPlayEndMs) {
                selectionPlayEndMs = -1;
                handler.removeCallbacks(this);
                if (playerView.isPlaying()) {
                    playerView._togglePlayStatus();
                }
                Utils.speakDefault("选区播放完成");
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Counts consecutive samples at or above the threshold. Any calm sample resets it to 0.
     */
    private int shakeCount = 0;
    private boolean shakeTriggered = false;

    private float lastAccelX = 0;
    private float lastAccelY = 0;
    private float lastAccelZ = 0;
    /**
     * lastShakeTime drives the 70 ms throttle. lastSensorTime is the divisor base for the rate of
     * change, and both start at 0.
     */
    private long lastShakeTime = 0;
    private long lastSensorTime = 0;

    /**
     * dispatchKeyEvent feeds it every key down and up, and it calls back onKeyTap.
     */
    private KeyHandler keyHandler = new KeyHandler();
    /**
     * Cuts one range straight into the trim folder with a single EpEditor job. Success speaks,
     * dismisses the dialog and adds the file to the media store on the UI thread. Failure is
     * reported only when the save was not cancelled. Progress is not tracked.
     */
    private void saveClip(String targetFileName, VideoSegment segment) {
        TaskProgressDialog dialog = showSavingDialog();

        File file = new File(Environment.getExternalStorageDirectory(), "/悦目影音/视频修剪");
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        File outputFile = new File(file, targetFileName);

        EpVideo epVideo = new EpVideo(videoPath);
        // Start and length are passed in seconds. A range of 3000–8500 ms becomes clip(3.0, 5.5).
        epVideo.clip(segment.getStart() / 1000f, (segment.getEnd() - segment.getStart()) / 1000f);
        EpEditor.exec(epVideo, new EpEditor.OutputOption(outputFile.getAbsolutePath()), new OnEditorListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    Utils.speakDefault("文件已保存至悦目影音下的视频修剪目录");
                    dialog.dismiss();
                    MediaFileUtil.scanMediaFile(IjkPlayerActivity.this, outputFile.getAbsolutePath());
                });
            }

            @Override
            public void onFailure() {
                if (!saveCancelled) {
                    runOnUiThread(() -> {
                        Utils.speakDefault("保存失败");
                        dialog.dismiss();
                    });
                }
            }

            @Override
            public void onProgress(float progress) {
            }
        });
    }

    /**
     * Digit keys set the volume in tens and save it, star and pound step brightness by a tenth, up
     * and down switch videos, left and right seek, and centre toggles playback. It always returns
     * false.
     */
    @Override
    public boolean onKeyTap(int key) {
        int brightness;
        StringBuilder sb;
        String text = null;
        switch (key) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Android's digit key codes are consecutive, so the subtraction gives the digit.
                // Key 3 sets 30, and 0 sets 100 rather than 0.
                int number = key == KeyEvent.KEYCODE_0 ? 100 : (10 * (key - KeyEvent.KEYCODE_0));
                playerView.setPlayVolume(number);
                prefs.edit().putInt("video_play_volume", number).commit();
                text = "音量:" + number;
                break;
            case KeyEvent.KEYCODE_STAR:
                brightness = playerView.setBrightness(-0.1f);
                sb = new StringBuilder();
                sb.append("亮度:");
                sb.append(brightness);
                text = sb.toString();
                break;
            case KeyEvent.KEYCODE_POUND:
                brightness = playerView.setBrightness(0.1f);
                sb = new StringBuilder();
                sb.append("亮度:");
                sb.append(brightness);
                text = sb.toString();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                switchVideo(true, false);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchVideo(true, true);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // Edit mode uses finer half-second steps for placing range points, and normal
                // playback uses five-second steps.
                int step = editMode ? 500 : 5000;
                seekRelative(key == KeyEvent.KEYCODE_DPAD_LEFT ? -step : step);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
                togglePlayPause();
                break;
        }

        if (text != null) {
            Utils.speakDefault(text);
        }
        return false;
    }

    /**
     * Binds the speech service, loads the layout, reads settings, resolves the source and builds
     * any playlist, then sets up the player and all inputs. The source must be resolved before the
     * player init, which reads videoPath and resolvedPath.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Setting the screen size here must come before setupGestures, which derives its step
        // sizes from this width.
        MessageHelper.getInstance().setScreenSize(metrics.widthPixels, metrics.heightPixels);

        Intent serviceIn = new Intent();
        serviceIn.setAction("com.elvator.phoneapp.SpeakServiceForApp");
        serviceIn.setPackage("com.elvator.phoneapp");
        // The result records whether binding started, so onDestroy knows whether it has a binding
        // to undo.
        speechBound = bindService(serviceIn, serviceConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.activity_ijk_player);

        this.playerView = findViewById(R.id.player_view);

        // 配置
        prefs = FaceSettings.getPrefs(this);
        // 参数
        videoPath = getIntent().getStringExtra("videoPath");
        videoTitle = getIntent().getStringExtra("videoTitle");
        editMode = getIntent().getBooleanExtra("video_edit", false);
        // A playlist position overrides the path extra while playlistFiles still holds that list.
        playlistIndex = getIntent().getIntExtra("playlistPos", -1);
        // When the system recreates the screen in a new process, playlistFiles is null, so the
        // path extra stays in use.
        if (playlistIndex != -1 && playlistFiles != null) {
            currentFile = playlistFiles.get(playlistIndex);
            videoPath = currentFile.getAbsolutePath();
        }
        // Settings are read before the source is resolved so they apply from the first frame. All
        // four fall back to defaults when unset.
        loopMode = prefs.getInt("repeat_mode", 0);
        liveCaption = prefs.getBoolean("live_caption", false);
        shakeAction = prefs.getInt("shake_fun", 4);
        playOrientation = prefs.getInt("play_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // With no path extra, the video comes from the intent data. Media-store URIs are looked up
        // through their _data column, and paths under /external are mapped to real files where
        // such a file exists.
        if (TextUtils.isEmpty(videoPath)) {
            Uri data = getIntent().getData();
            if (data != null) {
                String newPathStr = data.getPath();
                if (TextUtils.equals(data.getAuthority(), "media")) {
                    Cursor cursor = getContentResolver().query(data, new String[]{"_data"}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            String pathStr = cursor.getString(0);
                            File newFile = new File(pathStr);
                            if (newFile.exists()) {
                                newPathStr = newFile.getAbsolutePath();
                            }
                        }
                        cursor.close();
                    }
                } else if (newPathStr.startsWith("/external")) {
                    // For "/external/Movies/a.mp4" the first slash after position 0 is at 9. So
                    // "/Movies/a.mp4" is tried as an absolute path, then the same tail under the
                    // external storage root.
                    int index = newPathStr.indexOf("/", 1);
                    File newFile = new File(newPathStr.substring(index));
                    if (newFile.exists()) {
                        newPathStr = newFile.getAbsolutePath();
                    } else {
                        newFile = new File(Environment.getExternalStorageDirectory(), newPathStr.substring(9));
                        if (newFile.exists()) {
                            newPathStr = newFile.getAbsolutePath();
                        }
                    }
                }

                // Strips one leading segment at a time until the path exists.
                // "/root/storage/x.mp4" next tries "/storage/x.mp4". When no slash remains, the
                // loop stops with a file that does not exist.
                File videoFile;
                while (true) {
                    videoFile = new File(newPathStr);
                    if (videoFile.exists()) {
                        break;
                    }

                    int index = newPathStr.indexOf("/", 1);
                    if (index != -1) {
                        newPathStr = newPathStr.substring(index);
                    } else {
                        break;
                    }
                }

                // A file opened from intent data replaces any previous static playlist, so a stale
                // list is never reused.
                playlistFiles = null;
                currentFile = videoFile;
                // A readable file gets a playlist of its sibling video files, in the order
                // listFiles returns, which the code does not sort. playlistIndex is set to the
                // entry that matches the opened path.
                if (currentFile.isFile() && currentFile.canRead()) {
                    videoPath = videoFile.getAbsolutePath();
                    Toast.makeText(this, videoPath, Toast.LENGTH_LONG).show();
                    File[] files = videoFile.getParentFile().listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return FileExplorer.FileItem.isVideo(name);
                        }
                    });

                    if (files != null && files.length > 0) {
                        playlistFiles = new ArrayList<>();
                        for (int i = 0; i < files.length; i++) {
                            playlistFiles.add(files[i]);
                            if (TextUtils.equals(files[i].getAbsolutePath(), videoPath)) {
                                playlistIndex = i;
                            }
                        }
                    }
                } else {
                    // Otherwise the source is treated as remote. resolvedPath becomes the playback
                    // source when found, and videoPath keeps the URI string as the history key.
                    resolvedPath = VideoFileUtils.getPathFromUri(this, data);
                    isRemoteUri = true;
                    videoPath = data.toString();
                }
            }
        } else {
            currentFile = new File(videoPath);
        }

        // The history is keyed by videoPath. Its stored duration becomes the skip tip shown by the
        // player.
        playHistory = new PlayRecordHelper(this);
        int skipDuration = playHistory.getDurationByUri(videoPath);

        // A path resolved from a URI is preferred over the URI string when choosing the player
        // source.
        String sourceUri = resolvedPath == null ? videoPath : resolvedPath;
        playerView.init()
                .setTitle(videoTitle)
                .setSkipTip(skipDuration)
                .setVideoSource(null, sourceUri, sourceUri, null, null)
                .setMediaQuality(2);
        // The saved volume defaults to 100 when none has been saved yet.
        int savedVolume = prefs.getInt("video_play_volume", 100);
        playerView.setPlayVolume(savedVolume);

        videoBox = playerView.getmFlVideoBox();
        setupGestures();
        Fusion.syncTTS("[p500]");
        registerShakeSensor();
        startLiveCaption();
        playerView.setOnCompletionListener(this);
        playerView.setOnInfoListener(this);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);
        // From Lollipop on, a media session forwards button intents to a local receiver instance.
        // Older releases register the receiver component with AudioManager. Both paths depend on
        // the static activity reference set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaButtonReceiver mediaButtonReceiver = new MediaButtonReceiver();
            mediaSession = new MediaSession(this, "IjkPlayerActivity");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            mediaSession.setCallback(
                    new MediaSession.Callback() {
                        @Override
                        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                            // The button is handled here first, then the default handling still
                            // runs and its result is returned.
                            mediaButtonReceiver.onReceive(IjkPlayerActivity.this, mediaButtonIntent);
                            return super.onMediaButtonEvent(mediaButtonIntent);
                        }
                    });
        } else {
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        }
        // Set last, after the player is ready, so a button press never reaches a half-built
        // activity.
        MediaButtonReceiver.activity = this;
        keyHandler.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerView.onPause();
        // Saves the position each time the screen leaves the foreground, not just when it is
        // destroyed.
        saveProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag that onServiceConnected set, even when the service never connected.
        MessageHelper.getInstance().setFlag("DMKankanVideoPlaying", false);

        // Stops the caption loop so it cannot capture from a destroyed player.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        if (audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
        // Clearing the static reference makes later media button events a no-op.
        MediaButtonReceiver.activity = null;
        // Progress is saved before the history helper is closed and the player is destroyed, since
        // saving needs both.
        saveProgress();
        playHistory.close();
        playerView.onDestroy();
        cancelSelection();
        // Without the speech app there is no binding to undo.
        if (speechBound) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Static and set on connection, so any code can reach the speech service while it is bound. It
     * goes back to null on disconnect.
     */
    public static SpeakService playerService;
    private boolean speechBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder is wrapped as the SpeakService interface and handed to MessageHelper
            // together with this connection.
            playerService = SpeakService.Stub.asInterface(binder);
            MessageHelper.getInstance().setSpeakService(playerService, IjkPlayerActivity.this, serviceConnection);
            MessageHelper.getInstance().setFlag("DMKankanVideoPlaying", true);
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            playerService = null;

            MessageHelper.getInstance().setSpeakService(playerService, IjkPlayerActivity.this, serviceConnection);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 3, from the all-files settings page, continues the pending action, and
        // only once access has been granted.
        if (requestCode == 3 && android.os.Environment.isExternalStorageManager()) {
            permissionHandler.onRefreshRequest(null);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back goes to the default handling. Left and right seek only once the key has been held
     * longer than 1000 ms, in steps of the seek bar's key increment. Every other key is consumed
     * here, after dispatchKeyEvent has passed it to keyHandler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Pauses once on the first long-hold event and remembers whether playback was
                // running, so that release can resume it.
                if (event.getEventTime() - event.getDownTime() > 1000) {
                    if (keyDownFirst) {
                        keyDownFirst = false;
                        wasPlaying = playerView.isPlaying();
                        if (wasPlaying) {
                            playerView.pause();
                        }
                    }

                    int keyCodeWeight = playerView.getmPlayerSeek().getKeyProgressIncrement();
                    seekRelative(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -keyCodeWeight : keyCodeWeight);

                    // Cancels the spoken tip that seekRelative just scheduled, so nothing is
                    // spoken while the key is held.
                    handler.removeCallbacks(progressTipRunnable);
                }
                return true;

        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Reset on every key release, so the next long hold pauses and records the playback state
        // again.
        keyDownFirst = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Release after a long hold speaks the final position and resumes playback if it
                // was running when the hold began.
                if (event.getEventTime() - event.getDownTime() > 1000) {
                    handler.postDelayed(progressTipRunnable, 250);

                    if (wasPlaying) {
                        togglePlayPause();
                    }
                }

                return true;
        }
        return true;
    }

    /**
     * A long press on centre opens the edit menu or the operation menu, whichever matches the
     * current mode.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (editMode) {
                    showEditMenu();
                } else {
                    showOperationMenu();
                }
                break;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Every key down and up is fed to keyHandler before the normal dispatch runs, which then
     * reaches onKeyDown and onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            keyHandler.keyDown(keyCode, event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            keyHandler.keyUp(keyCode, event);
        }
        return super.dispatchKeyEvent(event);
    }

    //配置改变回调方法
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new configuration is passed to the player view, and a switch to landscape is spoken.
        super.onConfigurationChanged(newConfig);
        // 将配置改变传给IjkPlayerView
        playerView.configurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Utils.forceSpeakDefault("横向");
        }
    }

    private int playOrientation;

    /**
     * Branches that push a submenu or open an input dialog return early to keep this window open.
     * The others fall through to the dismiss at the end. The video recognition item uses a string
     * resource id as its command id.
     */
    private void showOperationMenu() {
        MenuWindow.show(this, "操作菜单界面", new MenuWindow.MenuHandler() {
            @Override
            public String getTitle() {
                return "操作菜单";
            }

            @Override
            public void fillItems(List<ListItem> listItems) {
                listItems.add(new CmdItem(R.string.video_recognize, "视频理解"));
                listItems.add(new CmdItem(7, playerView.isPlaying() ? "暂停播放视频" : "继续播放视频"));
                listItems.add(new CmdItem(0, "倍速播放"));
                listItems.add(new CmdItem(1, "时间跳转"));
                listItems.add(new CmdItem(2, "位置跳转"));
                // Trim, share and delete need a real file, so they are hidden when videoPath holds
                // a URI string.
                if (!isRemoteUri) {
                    listItems.add(new CmdItem(3, "修剪视频"));
                    listItems.add(new CmdItem(4, "分享视频"));
                }
                listItems.add(new CmdItem(5, "循环模式", loopModes[loopMode]));
                listItems.add(new CmdItem(8, "摇一摇", shakeActions[shakeAction]));
                listItems.add(new CmdItem(9, playOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "横屏播放" : "竖屏播放"));
                if (!isRemoteUri) {
                    listItems.add(new CmdItem(6, "删除视频"));
                }
            }

            @Override
            public void onItemClick(MenuWindow mainWindow, CmdItem cmdItem) {
                switch (cmdItem.cmdStrId) {
                    case 0:
                        mainWindow.push(new MenuWindow.MenuHandler() {

                            @Override
                            public String getTitle() {
                                return "倍数选择界面";
                            }

                            @Override
                            public void onItemClick(MenuWindow subWindow, CmdItem subCmd) {
                                // The item id is the index into PlaySpeed.values(), matching how
                                // fillItems numbered them.
                                PlaySpeed speed = PlaySpeed.values()[subCmd.cmdStrId];
                                playerView.setSpeed(speed.getSpeed());
                                subWindow.dismiss();
                            }

                            @Override
                            public void fillItems(List<ListItem> listItems) {
                                PlaySpeed[] speeds = PlaySpeed.values();
                                for (int i = 0; i < speeds.length; i++) {
                                    listItems.add(new CmdItem(i, speeds[i].getLabel()));
                                }
                            }
                        });
                        return;
                    case 1: {
                        // The current time is used as the default input text.
                        String curVideoTime = playerView.getCurTime();
                        InputDialog.openInput(IjkPlayerActivity.this, "请输入要跳转的时间，时两位，分两位，秒两位。总时长为" + playerView.getEndTime(),
                                null, curVideoTime, 33, true, new Validator() {
                                    @Override
                                    public String isValid(String value) {
                                        if (Fusion.isEmpty(value)) {
                                            return "输入内容不能为空";
                                        }

                                        // Input is accepted only when it parses and falls before
                                        // the end of the video. For a 90 s video, "1:30" gives
                                        // 90000 and is refused.
                                        int pos = parseTimeToMs(value);
                                        if (pos == -1) {
                                            return "输入格式错误";
                                        }

                                        if (pos >= playerView.getDuration()) {
                                            return "输入超过总时长";
                                        }

                                        return null;
                                    }

                                    @Override
                                    public String getLimitString() {
                                        return "输入内容不能为空";
                                    }

                                    @Override
                                    public int getMaxLength() {
                                        return -1;
                                    }

                                    @Override
                                    public boolean isMultiLine() {
                                        return false;
                                    }
                                },
                                input -> {
                                    int pos = parseTimeToMs(input);
                                    playerView.seekTo(pos);
                                    Utils.forceSpeakDefault("跳转成功");
                                    mainWindow.dismiss();
                                });
                        return;
                    }
                    case 2: {
                        mainWindow.push(new MenuWindow.MenuHandler() {
                            @Override
                            public String getTitle() {
                                return "位置跳转界面";
                            }

                            @Override
                            public void fillItems(List<ListItem> listItems) {
                                // The jump interval in seconds, 15 by default, is editable from
                                // the first item.
                                int distance = prefs.getInt("ijkplayer_jump_interval", 15);
                                listItems.add(new CmdItem(-1, "跳转间距", distance + "秒"));

                                // Lists entries every distance seconds strictly below the
                                // duration, with ids in seconds. A 15 s interval on a 50 s video
                                // lists 15, 30 and 45; an interval below 1 s lists none, as it
                                // would never advance.
                                int durationSeconds = playerView.getDuration() / 1000;
                                for (int time = distance; distance > 0 && durationSeconds > time; time += distance) {
                                    String label = Utils.formatDuration(time * 1000);
                                    listItems.add(new CmdItem(time, label));
                                }
                            }

                            @Override
                            public void onItemClick(MenuWindow subWindow, CmdItem subCmd) {
                                if (subCmd.cmdStrId == -1) {
                                    InputDialog.openInput(IjkPlayerActivity.this, "请输入跳转间距", null,
                                            String.valueOf(prefs.getInt("ijkplayer_jump_interval", 15)),
                                            InputType.TYPE_CLASS_PHONE, InputDialog.DefaultValidator, input -> {
                                                // The new interval is stored, and the list is
                                                // refreshed so it is rebuilt with it.
                                                prefs.edit().putInt("ijkplayer_jump_interval", Integer.valueOf(input)).commit();
                                                Utils.forceSpeak("设置成功", true);
                                                subWindow.refresh();
                                            });
                                    return;
                                }

                                // Item ids are seconds, so 45 seeks to 45000 ms.
                                playerView.seekTo(subCmd.cmdStrId * 1000);
                                Utils.forceSpeakDefault("跳转成功");

                                //如果是暂停状态的话，自动继续播放
                                if (!playerView.isPlaying()) {
                                    // Resumes playback if paused, then cancels any range stop
                                    // timer.
                                    playerView._togglePlayStatus();
                                }
                                cancelSelection();
                                subWindow.dismiss();
                            }
                        });
                        return;
                    }
                    case R.string.video_recognize: {
                        if (playerView.isPlaying()) {
                            togglePlayPause();
                        }

                        // Playback is paused first. A path resolved from a URI is preferred, as it
                        // is for playback.
                        String playStr = resolvedPath == null ? videoPath : resolvedPath;
                        MainHelper.recognizeVideo(IjkPlayerActivity.this, playStr, 0);
                        break;
                    }
                    case 3: {
                        // Edit mode is turned on only after storage permission is confirmed, since
                        // saving edits writes to external storage.
                        requestStoragePermission(res -> {
                            editMode = true;
                            Utils.forceSpeakDefault("已进入编辑模式！");
                        });
                        break;
                    }
                    case 4: {
                        File file = new File(videoPath);
                        VideoFileUtils.shareFile(IjkPlayerActivity.this, file);
                        break;
                    }
                    case 5: {
                        mainWindow.push(new MenuWindow.MenuHandler() {

                            @Override
                            public String getTitle() {
                                return "循环模式设置界面";
                            }

                            @Override
                            public void onItemClick(MenuWindow subWindow, CmdItem subCmd) {
                                loopMode = subCmd.cmdStrId;
                                prefs.edit().putInt("repeat_mode", loopMode).commit();
                                Utils.forceSpeak("设置成功", true);
                                subWindow.dismiss();
                            }

                            @Override
                            public void fillItems(List<ListItem> listItems) {
                                for (int i = 0; i < loopModes.length; i++) {
                                    listItems.add(new CmdItem(i, loopModes[i]));
                                }
                            }
                        });
                        return;
                    }
                    case 6: {
                        // Declining returns without dismissing the menu. Accepting deletes the
                        // file, updates the media store and removes its history record.
                        ConfirmDialog.open(IjkPlayerActivity.this, "确定要删除此视频吗？", isOk -> {
                            if (isOk) {
                                File file = new File(videoPath);
                                file.delete();
                                MediaFileUtil.scanMediaFile(IjkPlayerActivity.this, file.getAbsolutePath());
                                Utils.forceSpeakDefault("删除成功");
                                playHistory.deleteRecord(videoPath);
                            } else {
                                return;
                            }

                            mainWindow.dismiss();
                            if (playlistFiles != null && playlistFiles.size() > 1) {
                                playlistFiles.remove(playlistIndex);
                                // Removes the deleted entry and plays the one that slid into its
                                // place. With 3 entries at index 2, removal leaves 2 entries, so
                                // the index wraps to 0.
                                if (playlistIndex >= playlistFiles.size()) {
                                    playlistIndex = 0;
                                }

                                currentFile = playlistFiles.get(playlistIndex);
                                videoPath = currentFile.getAbsolutePath();
                                playerView.switchVideoPath(videoPath);
                                Fusion.syncTTS("下一个视频:" + currentFile.getName());

                                int skipDuration = playHistory.getDurationByUri(videoPath);
                                playerView.setSkipTip(skipDuration);
                                playerView.reload();
                            } else {
                                // With no other video to play, the screen closes.
                                IjkPlayerActivity.this.finish();
                            }
                        });
                        return;
                    }
                    case 7: {
                        togglePlayPause();
                        break;
                    }
                    case 8: {
                        mainWindow.push(new MenuWindow.MenuHandler() {
                            @Override
                            public String getTitle() {
                                return "摇一摇功能选择界面";
                            }

                            @Override
                            public void fillItems(List<ListItem> listItems) {
                                for (int i = 0; i < shakeActions.length; i++) {
                                    // Index 1 is left out of this list, so the caption toggle
                                    // cannot be chosen as the shake action from here.
                                    if (i != 1) {
                                        listItems.add(new CmdItem(i, shakeActions[i]));
                                    }
                                }
                            }

                            @Override
                            public void onItemClick(MenuWindow subWindow, CmdItem subCmd) {
                                // The item id equals the array index, so it is stored directly as
                                // the shake action.
                                shakeAction = subCmd.cmdStrId;
                                prefs.edit().putInt("shake_fun", shakeAction).commit();
                                Utils.forceSpeak("设置成功", true);
                                subWindow.dismiss();
                            }
                        });
                        return;
                    }
                    case 9: {
                        toggleOrientation();
                        break;
                    }
                    case 10: {
                        toggleLiveCaption();
                        break;
                    }
                }
                mainWindow.dismiss();
            }
        }, null);
    }

    /**
     * Returns milliseconds, or -1 when the input does not form 1 to 3 digit groups.
     */
    private int parseTimeToMs(String value) {
        int pos = -1;
        // 提取数字：一组为分钟，两组为分秒，三组为时分秒；纯数字按 hhmmss / mmss 拆分
        String[] units = value.split("\\D");
        // Empty pieces from consecutive separators are dropped, so "1::30" gives two groups.
        List<String> uList = new ArrayList<>();
        for (String unit : units) {
            if (!TextUtils.isEmpty(unit)) {
                uList.add(unit);
            }
        }
        // A bare 4- or 6-digit number is split into pairs. "0130" gives 1 min 30 s, and "013005"
        // gives 1 h 30 min 5 s. Other lengths, such as "130", stay one group and count as minutes.
        if (uList.size() == 1 && TextUtils.isDigitsOnly(value)) {
            Pattern interJump = Pattern.compile("^(\\d{2})?(\\d{2})(\\d{2})$");
            Matcher match = interJump.matcher(value);
            if (match.matches()) {
                uList.clear();
                String hours = match.group(1);
                if (!TextUtils.isEmpty(hours)) {
                    uList.add(hours);
                }
                uList.add(match.group(2));
                uList.add(match.group(3));
            }
        }

        // One group means minutes, two mean minutes and seconds, three mean hours, minutes and
        // seconds. "5" gives 300000, "1:30" gives 90000, and "1:02:03" gives 3723000.
        switch (uList.size()) {
            case 1: {
                pos = Integer.valueOf(uList.get(0)) * 60 * 1000;
                break;
            }
            case 2: {
                int mm = Integer.valueOf(uList.get(0));
                int ss = Integer.valueOf(uList.get(1));
                pos = (mm * 60 + ss) * 1000;
                break;
            }
            case 3: {
                int hh = Integer.valueOf(uList.get(0));
                int mm = Integer.valueOf(uList.get(1));
                int ss = Integer.valueOf(uList.get(2));
                pos = (hh * 60 * 60 + mm * 60 + ss) * 1000;
                break;
            }
        }

        return pos;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        // For info code 333, the saved orientation is applied again if the screen currently
        // differs from it.
        if (what == 333) {
            if (WindowUtils.getScreenOrientation(this) != playOrientation) {
                setRequestedOrientation(playOrientation);
            }
        }
        return false;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Outside edit mode, completion saves the position and advances by the loop mode. In edit
        // mode playback stays on the current video and a notice is spoken.
        if (!editMode) {
            saveProgress();
            skipVideo(true);
        } else {
            Utils.speakDefault("播放到结尾");
        }
    }
}
