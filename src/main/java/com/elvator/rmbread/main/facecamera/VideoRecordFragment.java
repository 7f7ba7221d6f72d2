/*
 * Offers the actions available after a camera recording: preview, save, rename, video
 * understanding, re-record and delete. Two fields carry the state between actions. savedPath stays
 * empty until saveRecording stores the path returned by CameraRecorder.stopRecording(false).
 * videoName holds the name typed in the rename dialog. fillListView reads both, so refreshFragment
 * is called after changes that should show in the row labels. Rename before saving is applied at
 * save time; rename after saving renames the file at once.
 */
package com.elvator.rmbread.main.facecamera;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.main.MainHelper;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.posttask.AsyncTaskDialog;
import com.elvator.rmbread.ocr.posttask.IAsyncTask;
import com.elvator.rmbread.video.IjkPlayerActivity;
import com.elvator.rmbread.video.VideoFileUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.List;

public class VideoRecordFragment extends CommonListFragment {
    /**
     * Empty or null means the recording is not saved yet. Preview, save, exit and discard all
     * branch on this.
     */
    private String savedPath = null;
    /**
     * The base name without extension. It is applied by renameFile when saving, or at once if the
     * file is already saved.
     */
    private String videoName = null;

    public VideoRecordFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * Always returns a usable path: the new absolute path on success, otherwise the original.
     * Callers assign the result straight to savedPath, so a failed rename leaves it unchanged. The
     * extension string is appended directly to the trimmed name, inside the original file's
     * directory.
     */
    private String renameFile(String originalPath, String newNameInput) {
        String newName = newNameInput.trim();
        if (Fusion.isEmpty(newName)) {
            return originalPath;
        }

        File originalFile = new File(originalPath);
        String extension = VideoFileUtils.getFileExtension(originalFile);

        File newFile = new File(originalFile.getParent(), newName + extension);

        // A clash with a different existing file is refused. Renaming a file to its own name skips
        // this check and goes to renameTo.
        if (newFile.exists() && !newFile.getAbsolutePath().equals(originalFile.getAbsolutePath())) {
            Utils.speakDefault("重命名失败，文件已存在");
            return originalPath;
        } else if (originalFile.renameTo(newFile)) {
            // After a successful rename on disk, the media library entry is updated from the old
            // file to the new one.
            MediaFileUtil.renameVideo(mActivity, originalFile, newFile);
            return newFile.getAbsolutePath();
        } else {
            Utils.speakDefault("重命名失败");
            return originalPath;
        }
    }
    
    /**
     * 确认删除录制的视频
     */
    private void confirmDeleteRecording() {
        ConfirmDialog.open(mActivity, "确定删除本次录像吗？", confirmed -> {
            if (!confirmed) return;
            
            // 删除当前录制的文件
            discardRecording(false);
            
            // 返回上级界面
            mActivity.finish();
        });
    }
    
    /**
     * 确认重新开始录制
     */
    private void confirmRestartRecording() {
        ConfirmDialog.open(mActivity, "将丢弃当前录像并重新开始录制，是否继续？", confirmed -> {
            if (!confirmed) return;
            
            // 删除当前录制的文件
            discardRecording(false);
            
            // 重新开始录制: the camera resumes recording on this result
            ShellActivity.finishWithResult(mActivity, 1);
        });
    }
    
    /**
     * 丢弃录制的视频文件
     * @param silent 为 true 时保留已保存的文件
     */
    private void discardRecording(boolean silent) {
        // 删除相册中的文件
        if (!silent && !Fusion.isEmpty(savedPath)) {
            // With silent false and a saved file, that file is deleted, rescanned and forgotten.
            // With no saved file, the live recording is stopped with the discard flag whatever
            // silent is. With silent true and a saved file, neither branch runs, so nothing
            // happens.
            File cameraFile = new File(savedPath);
            if (cameraFile.exists()) {
                cameraFile.delete();
            }
            // 更新媒体库
            MediaFileUtil.scanMediaFile(mActivity, savedPath);
            // Clearing the path makes later checks treat the recording as unsaved again.
            savedPath = null;
        } else if (Fusion.isEmpty(savedPath)) {
            // 尚未保存时丢弃录制内容
            CameraRecorder.getInstance().stopRecording(true);
        }
    }
    
    /**
     * 显示重命名输入对话框
     */
    private void showRenameInput() {
        // The dialog is pre-filled with the current name, or left blank if none has been set.
        String currentName = Fusion.isEmpty(videoName) ? "" : videoName;
        InputDialog.openInput(
            mActivity,
            "请输入视频名称",
            "保存时将使用该名称，无需扩展名",
            currentName,
            1,
            InputDialog.DefaultValidator,
            newName -> {
                String message;
                if (Fusion.isEmpty(newName)) {
                    message = "名称不能为空";
                } else {
                    videoName = newName.trim();
                    // 如果已保存，立即重命名文件
                    if (!Fusion.isEmpty(savedPath)) {
                        // An already saved file is renamed immediately. The returned path replaces
                        // savedPath even when the rename fails, in which case it is the old path.
                        savedPath = renameFile(savedPath, videoName);
                    }
                    refreshFragment();
                    message = "名称已设置为" + videoName;
                }
                Utils.speakDefault(message);
            }
        );
    }
    
    /**
     * 预览视频
     */
    private void previewVideo() {
        // 如果已保存，直接播放相册中的文件
        if (!Fusion.isEmpty(savedPath)) {
            // A saved recording is played straight from its file; a missing file is reported by
            // voice instead.
            File file = new File(savedPath);
            if (file.exists()) {
                IjkPlayerActivity.start(mActivity, savedPath, file.getName());
            } else {
                Utils.forceSpeakDefault("视频文件不存在");
            }
        } else {
            // 临时文件播放
            AsyncTaskDialog.open(mActivity, null, "正在合成预览", new IAsyncTask() {
                private File outputFile;
                
                // Returns 200 when the temp file exists and is non-empty, and -1 when it is
                // missing or empty. outputFile is kept in a field so onSuccess can play the same
                // file.
                public Integer doInBackground(AsyncTaskDialog dialog) {
                    outputFile = CameraRecorder.getInstance().getTempVideoFile();
                    return outputFile != null && outputFile.exists() && outputFile.length() > 0 ? 200 : -1;
                }
                
                public boolean onSuccess() {
                    IjkPlayerActivity.start(mActivity, outputFile.getAbsolutePath(), "录像预览");
                    return true;
                }
                
                public boolean onFail(int response) {
                    Utils.forceSpeakDefault("预览失败，请稍后再试");
                    return true;
                }
                
                public void onCanceled() {
                }
            }, false);
        }
    }

    /**
     * 供外层拦截返回调用，未保存时提示是否保存。
     */
    public boolean confirmExitIfUnsaved() {
        // Returns true when already saved, so the caller can exit at once. Otherwise it returns
        // false and leaves the exit to the dialog. The dialog either saves or discards the
        // recording, and both choices finish the activity.
        if (!Fusion.isEmpty(savedPath)) {
            return true;
        }

        ConfirmDialog.open(mActivity, "当前视频未保存，是否保存？", confirmed -> {
            if (confirmed) {
                saveRecording();
            } else {
                CameraRecorder.getInstance().stopRecording(true);
            }
            mActivity.finish();
        });
        return false;
    }

    public void saveRecording() {
        // stopRecording(false) supplies the saved path. A name chosen before saving is applied
        // only when that path is non-empty.
        savedPath = CameraRecorder.getInstance().stopRecording(false);
        if (!Fusion.isEmpty(savedPath) && !Fusion.isEmpty(videoName)) {
            savedPath = renameFile(savedPath, videoName);
        }
    }

    public void fillListView(List<ListItem> list) {
        long baseDuration = CameraRecorder.getInstance().getBaseDuration();
        // The duration suffix appears only for a positive duration. The same value is compared
        // with 4 * 1000 in the video understanding check.
        String descriptionSuffix = baseDuration > 0 ? "，时长约" + VideoFileUtils.formatDuration((int) baseDuration) : "";
        String renameDescription = Fusion.isEmpty(videoName) ? "默认按时间命名" : videoName;

        list.add(new CmdItem(2, "预览播放", "保存前可先试听观看" + descriptionSuffix));
        // Before saving, the row offers saving. After saving, its description shows the saved
        // path.
        list.add(new CmdItem(0, Fusion.isEmpty(savedPath) ? "保存视频" : "已保存",
                Fusion.isEmpty(savedPath) ? "保存到慧眼相册" : savedPath));
        list.add(new CmdItem(1, "视频理解", "使用当前录像进行 AI 视频理解"));
        list.add(new CmdItem(3, "文件名备注", renameDescription));
        list.add(new CmdItem(4, "重新录制", "丢弃当前内容并立即开始新录像"));
        list.add(new CmdItem(5, "删除录像", "不保存并退出"));
    }

    public String getPromptText() {
        return "视频录制操作界面";
    }

    public void onCmdItemClicked(CmdItem item) {
        switch(item.cmdStrId) {
            case 0:  // 保存
                if (Fusion.isEmpty(savedPath)) {
                    saveRecording();
                    refreshFragment();
                } else {
                    Utils.speakDefault("录像已保存！");
                }
                break;
            case 1: // 视频理解
                // 检查视频时长，要求至少4秒
                long duration = CameraRecorder.getInstance().getBaseDuration();
                // For example, a duration of 3999 is rejected and 4000 is accepted.
                if (duration < 4 * 1000) {
                    Utils.forceSpeakDefault("视频录制时长必须大于等于4秒");
                    return;
                }
                
                // 使用 CameraRecorder 解析输出路径
                String tempPath = MediaFileUtil.getVideoTempPath(mActivity);
                // The output path is resolved from the saved path, which may still be empty, and a
                // temp path. An empty result stops recognition with a spoken failure.
                String outputPath = CameraRecorder.getInstance().resolveOutputPath(savedPath, tempPath);
                
                if (Fusion.isEmpty(outputPath)) {
                    Utils.forceSpeakDefault("视频文件保存失败！");
                    return;
                }
                
                // 进行视频识别
                MainHelper.recognizeVideo(mActivity, outputPath, 0);
                break;
                
            case 2: // 预览播放
                previewVideo();
                break;
                
            case 3: // 重命名
                showRenameInput();
                break;

            case 4: // 重新录制
                confirmRestartRecording();
                break;

            case 5: // 删除录像
                confirmDeleteRecording();
                break;
        }
    }
}
