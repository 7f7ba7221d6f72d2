/*
 * Saves camera photos and videos to external storage and keeps the Android media store in step.
 * savePhoto and newVideoPath first check that storage is mounted and has at least 10 MB free,
 * speak a message and return null if not, and then build a time-stamped name in the album folder
 * that uniqueFilePath makes free. Photo and video records are written to MediaStore with the
 * metadata object serialized as JSON in the row. The rename methods read that JSON back, delete
 * the old row and insert a new one. OCR images go to the app's own external files folder and are
 * only media-scanned.
 */
package com.elvator.rmbread.face.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.ocr.entity.PhotoInfo;
import com.elvator.rmbread.ocr.entity.VideoInfo;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.video.VideoFileUtils;
import com.elvator.support.Fusion;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaFileUtil {

    private static final File externalStorageDir = Environment.getExternalStorageDirectory();
    /**
     * Names are made to the second, so two saves in the same second produce the same base name,
     * which uniqueFilePath then makes distinct.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");

    /**
     * Makes a new bitmap scaled on both axes with filtering. For example, 1000x800 at 0.8 gives
     * 800x640.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scaleRatio) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix m = new Matrix();
        m.postScale(scaleRatio, scaleRatio);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
    }

    /**
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap loadScaledBitmap(String filePath, float scaleRatio) {
        Bitmap source = BitmapFactory.decodeFile(filePath);
        if (source != null)
            return scaleBitmap(source, scaleRatio);
        return null;
    }

    /**
     * Photo metadata JSON is stored in both PICASA_ID and DESCRIPTION, so this tries PICASA_ID
     * first and falls back to DESCRIPTION. A parse is accepted only if it yields a non-empty
     * title.
     */
    public static PhotoInfo findPhotoInfo(Cursor cursor) {
        PhotoInfo photoInfo = null;
        String itemInfo = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.PICASA_ID));
        if (!Fusion.isEmpty(itemInfo)) {
            try {
                PhotoInfo pi = JSON.parseObject(itemInfo, PhotoInfo.class);
                if (!TextUtils.isEmpty(pi.getTitle())) {
                    photoInfo = pi;
                }
            } catch (Exception e) {
            }
        }

        if (photoInfo == null) {
            itemInfo = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DESCRIPTION));
            // Any failure here, including an empty column, is caught and leaves the result null,
            // so callers must handle a null return.
            try {
                PhotoInfo pi = JSON.parseObject(itemInfo, PhotoInfo.class);
                if (!TextUtils.isEmpty(pi.getTitle())) {
                    photoInfo = pi;
                }
            } catch (Exception e) {
            }
        }
        return photoInfo;
    }

    public static String getAlbumDir() {
        return getSubDir("/相册");
    }

    /**
     * The fixed file name means each call deletes the previous temp video and leaves a new empty
     * file at the same path. A failure to create that file becomes an unchecked RuntimeException.
     */
    public static String getVideoTempPath(Context context) {
        String errorMsg = null;

        if (!DeviceUtil.isSdCardMounted()) {
            errorMsg = "你还没有插入sd卡，或sd不可用，请插好之后再试！";
        } else if (DeviceUtil.getAvailableStorageMb() < 10) {
            errorMsg = "无法录像，您的手机剩余空间不足！";
        }

        if (errorMsg != null) {
            Utils.speakDefault(errorMsg);
            return null;
        }

        String tempName = "video_temp_ocr";
        File video = new File(context.getExternalFilesDir(""), "/ocr/" + tempName + ".mp4");
        video.getParentFile().mkdir();

        if (video.exists()) {
            video.delete();
        }

        try {
            video.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return video.getAbsolutePath();
    }


    /**
     * A limit of 0 means the image is written once at full size, with no size cap.
     */
    public static String saveOcrBitmap(Context context, Bitmap bitmap, String fileName) {
        return saveOcrBitmapLimited(context, bitmap, fileName, 0);
    }

    /**
     * Unlike savePhoto, the file goes to the app's own external files folder under /ocr and gets
     * no MediaStore record; it is only passed to the media scanner.
     */
    public static String saveOcrBitmapLimited(Context context, Bitmap bitmap, String fileName, final long limitedSize) {
        if (!DeviceUtil.isSdCardMounted()) {
            Utils.speakDefault("你还没有插入sd卡，或sd不可用，请插好之后再试！");
            return null;
        }

        if (DeviceUtil.getAvailableStorageMb() < 10) {
            Utils.speakDefault("图片保存失败，您的手机剩余空间不足！");
            return null;
        }
        File jpeg = new File(context.getExternalFilesDir(""), "/ocr/" + fileName + ".jpg");
        jpeg.getParentFile().mkdir();
        String jpegName = jpeg.getAbsolutePath();

        // limitedSize is in bytes and is compared against the written file length.
        if (limitedSize != 0)
            return compressToLimit(context, bitmap, jpegName, limitedSize);

        try {
            writeBitmapFile(jpegName, bitmap);
            scanMediaFile(context, jpegName);
            return jpegName;
        } catch (IOException e) {
            Log.i("FileUtil", "saveBitmap:失败");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The same JSON is written to PICASA_ID and DESCRIPTION, the two columns findPhotoInfo reads
     * back in that order.
     */
    private static void insertPhotoMedia(final Context context, final PhotoInfo info, final String jpegName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, jpegName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, info.getTitle());
        String jsonStr = JSON.toJSONString(info);
        values.put(MediaStore.Images.Media.PICASA_ID, jsonStr);
        values.put(MediaStore.Images.Media.DESCRIPTION, jsonStr);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        notifyMediaScanner(context, jpegName);
    }

    /**
     * Video metadata goes only into DESCRIPTION, which is the column renameVideo reads back.
     */
    private static void insertVideoMedia(final Context context, final VideoInfo info, final String mp4Name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, mp4Name);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, info.getTitle());
        String jsonStr = JSON.toJSONString(info);
        values.put(MediaStore.Video.Media.DESCRIPTION, jsonStr);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        notifyMediaScanner(context, mp4Name);
    }

    private static void notifyMediaScanner(Context context, String name) {
        // Below KitKat a scan broadcast is sent; from KitKat on, MediaScannerConnection is used,
        // and its callback only logs the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(name));
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } else {
            MediaScannerConnection.scanFile(context, new String[]{name},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
    }

    /**
     * Looks up rows whose DATA equals the old path and stops at the first parsed info whose
     * isExists is true. If none qualifies, the last parsed info is still used, and with no
     * matching row nothing is changed.
     */
    public static void renameVideo(Context context, File oldVideo, File newVideo) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + " = ?", new String[]{oldVideo.getAbsolutePath()}, null);
        VideoInfo videoInfo = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String itemInfo = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DESCRIPTION));
                if (Fusion.isEmpty(itemInfo))
                    continue;
                videoInfo = JSON.parseObject(itemInfo, VideoInfo.class);
                if (videoInfo != null && videoInfo.isExists())
                    break;
            }
            cursor.close();
        }
        if (videoInfo != null) {
            videoInfo.rename(newVideo);
            // The old row is removed by the old path, and the new row is inserted at whatever
            // getUrl returns after rename.
            updateVideoRecord(context, videoInfo, oldVideo.getAbsolutePath());
        }
    }


    public static void scanMediaFile(Context context, String path) {
        notifyMediaScanner(context, path);
    }

    /**
     * Same lookup as renameVideo, except that findPhotoInfo parses each row and skips rows without
     * a usable title.
     */
    public static void renamePhoto(Context context, String oldPath, File newImage) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + " = ?", new String[]{oldPath}, null);
        PhotoInfo photoInfo = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                photoInfo = findPhotoInfo(cursor);
                if (photoInfo != null && photoInfo.isExists())
                    break;
            }
            cursor.close();
        }
        if (photoInfo != null) {
            photoInfo.rename(newImage);
            updatePhotoRecord(context, photoInfo, oldPath);
        }
    }

    /**
     * The size is read from the file as it is now, so this should run once recording has finished;
     * a missing file gives length 0.
     */
    public static void saveVideoRecord(final Context context, String title, String path) {
        VideoInfo vi = new VideoInfo();
        vi.setTitle(title);
        vi.setSize(new File(path).length());
        vi.setUrl(path);
        vi.setCdate(new Date());
        vi.setDuration(VideoFileUtils.getVideoDurationMs(path));
        // Address is attached only while the address setting is on.
        if (FaceSettings.isPictureAddressOpen(context)) {
            vi.setAddress(DMRMBApplication.getInstance().getAddress());
        }
        insertVideoMedia(context, vi, path);
    }

    private static void savePhotoRecord(final Context context, String title, String path, String faceInfo) {
        PhotoInfo pi = new PhotoInfo();
        pi.setTitle(title);
        pi.setQuality(FaceSettings.getPictureQuality(context));
        // The resolution text comes from the back or front size setting, depending on which camera
        // CameraRecorder currently reports.
        pi.setResolving_power(CameraRecorder.getInstance().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK ?
                FaceSettings.getPictureSizeBack(context) : FaceSettings.getPictureSizeFront(context));

        pi.setSize(new File(path).length());
        pi.setUrl(path);
        pi.setCdate(new Date());
        pi.setFaceInfo(faceInfo);
        if (FaceSettings.isPictureAddressOpen(context)) {
            pi.setAddress(DMRMBApplication.getInstance().getAddress());
        }
        insertPhotoMedia(context, pi, path);
    }


    /**
     * A null or empty url is ignored. The scan after deletion lets the media store notice that the
     * file has gone, and it uses the application context.
     */
    public static void deleteMediaFile(String url) {
        if (Fusion.isEmpty(url)) {
            return;
        }
        File file = new File(url);
        if (file.exists()) {
            file.delete();
            MediaScannerConnection.scanFile(DMRMBApplication.getInstance(), new String[]{url}, null, null);
        }
    }


    /**
     * Writes JPEG at quality 100; closing the buffered stream also closes the file stream beneath
     * it.
     */
    private static void writeBitmapFile(String jpegName, Bitmap bitmap) throws IOException {
        FileOutputStream fOut = new FileOutputStream(jpegName);
        BufferedOutputStream bos = new BufferedOutputStream(fOut);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
        Log.i("FileUtil", "saveBitmap成功");
    }

    /**
     * Only builds the path and creates no file. The recorder writes to it, and saveVideoRecord
     * registers it afterwards.
     */
    public static String newVideoPath() {
        String pathname;
        String errorMsg = null;

        if (!DeviceUtil.isSdCardMounted()) {
            errorMsg = "你还没有插入sd卡，或sd不可用，请插好之后再试！";
        } else if (DeviceUtil.getAvailableStorageMb() < 10) {
            errorMsg = "无法录像，您的手机剩余空间不足！";
        }

        if (errorMsg != null) {
            Utils.speakDefault(errorMsg);
            return null;
        }

        String videoDir = MediaFileUtil.getSubDir("/相册");
        String videoName = "录像" + dateFormat.format(new Date());
        pathname = uniqueFilePath(videoDir + "/" + videoName + ".mp4");
        Log.i("FileUtil", "saveVideo:mp4Name = " + pathname);
        return pathname;
    }

    /**
     * Writes the JPEG directly and then inserts the MediaStore record. The title is the final file
     * name without .jpg, so for example 照片X1.jpg is titled 照片X1.
     */
    public static String savePhoto(Context context, Bitmap bitmap, String faceInfo) {
        if (!DeviceUtil.isSdCardMounted()) {
            Utils.speakDefault("你还没有插入sd卡，或sd不可用，请插好之后再试！");
            return null;
        }

        if (DeviceUtil.getAvailableStorageMb() < 10) {
            Utils.speakDefault("照片保存失败，您的手机剩余空间不足！");
            return null;
        }

        String picDir = MediaFileUtil.getSubDir("/相册");
        String picName = "照片" + dateFormat.format(new Date());
        String jpegName = uniqueFilePath(picDir + "/" + picName + ".jpg");
        Log.i("FileUtil", "saveBitmap:jpegName = " + jpegName);
        File jpegFile = new File(jpegName);
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(jpegFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            Log.i("FileUtil", "saveBitmap成功");
            savePhotoRecord(context, jpegFile.getName().replaceFirst("\\.jpg$", ""), jpegName, faceInfo);
            return jpegName;
        } catch (IOException e) {
            Log.i("FileUtil", "saveBitmap:失败");
            e.printStackTrace();
            return null;
        }
    }

    // Rewrites the file, scaling the bitmap down by 0.8 each round until it fits the size limit
    private static String compressToLimit(Context context, Bitmap bitmap, String fileName, long limit) {
        File out = new File(fileName);
        try {
            writeBitmapFile(fileName, bitmap);
            if (out.exists() && out.length() > limit) {
                return compressToLimit(context, loadScaledBitmap(fileName, 0.8f), fileName, limit);
            } else {
                scanMediaFile(context, fileName);
                return fileName;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String uniqueFilePath(String path) {
        // A path with no existing file is returned unchanged; otherwise a 1 goes before the
        // extension (照片X.jpg, 照片X1.jpg, 照片X11.jpg) until the name is free.
        if (!new File(path).exists()) {
            return path;
        } else {
            return uniqueFilePath(path.replaceFirst("(\\.\\w+)$", "1$1"));
        }
    }

    /**
     * Deletes every image row at the old path, then inserts a fresh row for the photo at its
     * current url.
     */
    public static void updatePhotoRecord(Context context, PhotoInfo photo, String oldUrl) {
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{oldUrl});
        insertPhotoMedia(context, photo, photo.getUrl());
    }

    /**
     * Same delete-then-insert as updatePhotoRecord, applied to video rows.
     */
    public static void updateVideoRecord(Context context, VideoInfo video, String oldUrl) {
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{oldUrl});
        insertVideoMedia(context, video, video.getUrl());
    }

    /**
     * Sends the open-directory action to the first package; if starting it throws, it tries the
     * second package with the same action and path. If that fails too, a prompt is spoken.
     */
    public  static void openFileManager(Context context, String path){
        try {
            Intent intent = new Intent("com.elvator.filemanager.action.opendir");
            intent.setPackage("com.elvator.filemanager");
            intent.putExtra("path", path);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent("com.elvator.filemanager.action.opendir");
                intent.setPackage("com.elvator.toolbox");
                intent.putExtra("path", path);
                context.startActivity(intent);
            } catch (Exception e2) {
                Utils.speakDefault("请安装新版慧眼工具箱后再试");
            }
        }
    }

    /**
     * Only builds the path under the app cache directory and does not create the folder.
     */
    public static String getVideoTempDir() {
        return new File(DMRMBApplication.getInstance().getCacheDir(), "/videotemp").getAbsolutePath();
    }

    /**
     * The folder under the external storage root is created with mkdirs if missing, and the path
     * is returned whether or not creation succeeded.
     */
    private static String getSubDir(String dirName) {
        String dirPath = externalStorageDir.getAbsolutePath() + "/慧眼看看";
        if (!Fusion.isEmpty(dirName)) {
            dirPath += dirName;
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Fusion.isEmpty(dirName);

        return dirPath;
    }
}
