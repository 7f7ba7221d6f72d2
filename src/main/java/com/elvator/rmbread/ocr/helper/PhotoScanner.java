/*
 * Queries the MediaStore for JPEG/PNG images and MP4/AVI videos on external storage. listPhotos
 * returns them as a flat list filtered by display name. scanPhotoAlbums groups them by display
 * folder label into the static folderPhotos map. The grouped scan runs on a background thread and
 * signals completion by sending empty message 0 to the given Handler. A static loading flag drops
 * calls that arrive while a scan is running. The type/mode argument selects media: 1 means images
 * only, 2 means videos only, and any other value means both.
 */
package com.elvator.rmbread.ocr.helper;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.elvator.rmbread.ocr.entity.PhotoItems;
import com.elvator.support.Fusion;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 按文件夹扫描图片和视频
 */
public class PhotoScanner {

    /**
     * Maps an album label to its items. It is replaced with a new map at the start of each scan
     * and filled from the background thread, so readers should wait for handler message 0.
     */
    public static HashMap<String, List<PhotoItems>> folderPhotos;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * True from the start of a scan until its background thread finishes; scanPhotoAlbums returns
     * at once while it is set.
     */
    private static boolean loading = false;

    /**
     * Matches the keyword as a substring of the display name through LIKE with % on both sides.
     * Rows arrive in ascending DATE_MODIFIED order. With type 0, all images come before all videos
     * rather than being merged by date.
     */
    public static List<PhotoItems> listPhotos(Context context, String keyword, int type) {
        final List<PhotoItems> sdcardImages = new ArrayList<PhotoItems>();
        final Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver mContentResolver = context.getContentResolver();

        // Images are skipped only when type is 2.
        if (type != 2) {
            Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.DISPLAY_NAME + " like ? and (" + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?)", new String[]{"%" + keyword + "%",
                    "image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    while (mCursor.moveToNext()) {
                        // 获取图片的路径
                        String path = mCursor.getString(mCursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                        String filename = mCursor
                                .getString(mCursor
                                        .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        String date = mCursor
                                .getString(mCursor
                                        .getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                        long filesize = mCursor
                                .getLong(mCursor.getColumnIndex((MediaStore.Images.Media.SIZE)));
                        sdcardImages.add(new PhotoItems(path, filename, date, filesize));
                    }
                }
                // The cursor is closed whether or not it returned any rows.
                mCursor.close();
            }
        }

        // Videos are skipped only when type is 1.
        if (type != 1) {
            Cursor vcursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DISPLAY_NAME + " like ? and (" + MediaStore.Video.Media.MIME_TYPE + "=? or "+ MediaStore.Video.Media.MIME_TYPE + "=?)", new String[]{"%" + keyword + "%", "video/mp4", "video/avi"}, MediaStore.Images.Media.DATE_MODIFIED);
            if (vcursor != null) {
                if (vcursor.getCount() > 0) {
                    while (vcursor.moveToNext()) {
                        // 获取视频的路径
                        String path = vcursor.getString(vcursor
                                .getColumnIndex(MediaStore.Video.Media.DATA));
                        String filename = vcursor
                                .getString(vcursor
                                        .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                        String date = vcursor
                                .getString(vcursor
                                        .getColumnIndex(MediaStore.Images.Media.DATE_ADDED));

                        long duration = vcursor.getLong(vcursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        long filesize = vcursor.getLong(vcursor.getColumnIndex((MediaStore.Video.Media.SIZE)));

                        // Video items pass true and the duration; the grouped scan passes false
                        // and 0 for images.
                        sdcardImages.add(new PhotoItems(path, filename, date, filesize, true, duration));
                    }
                }
                vcursor.close();
            }
        }

        return sdcardImages;
    }

    /**
     * Runs a non-forced scan: a non-empty cached map is reused, otherwise a progress dialog is
     * shown while scanning.
     */
    public static void loadPhotoAlbums(final Context context, Handler handler, int mode) {
        scanPhotoAlbums(context, handler, false, mode);
    }

    /**
     * Maps a folder's last path segment to a display label. The first matching substring wins,
     * checked in order and case-sensitively, except wallpaper, which tests two casings. For
     * example, "Camera" gives "图库", "DCIM" gives "相机", and "WeiXin_Screenshots" gives "微信".
     * Unmatched names are kept as they are. Different folders with the same label merge into one
     * album.
     */
    private static String folderName(String folder) {
        if(Fusion.isEmpty(folder)){
            return "空文件夹";
        }

        if (folder.contains("WeiXin")) {
            return "微信";
        } else if (folder.contains("QQ_")) {
            return "QQ";
        } else if (folder.contains("face")) {
            return "相册";
        } else if (folder.contains("Camera")) {
            return "图库";
        } else if (folder.contains("DCIM")) {
            return "相机";
        } else if (folder.contains("Screenshots")) {
            return "屏幕截图";
        } else if (folder.contains("lockscreen")) {
            return "锁屏";
        } else if (folder.contains("wallpaper") || folder.contains("Wallpaper")) {
            return "壁纸";
        } else {
            return folder;
        }
    }

    /**
     * The class lock makes the check and set of loading atomic between callers. The background
     * thread clears the flag without taking the lock.
     */
    synchronized static public void scanPhotoAlbums(final Context context, final Handler handler, boolean forceRefresh, int mode) {
        if (loading) {
            return;
        }
        loading = true;
        ProgressDialog dialog = null;
        // The cache is reused only when it is non-empty and a handler was given; with a null
        // handler, the scan runs again. A forced refresh skips the cache and shows no dialog.
        if (!forceRefresh) {
            if (folderPhotos != null && !folderPhotos.isEmpty() && handler != null) {
                loading = false;
                handler.sendEmptyMessage(0);
                return;
            }
            // ProgressDialog.show needs a thread with a Looper, so non-forced scans are started
            // from the UI thread.
            dialog = ProgressDialog.show(context, null, "正在加载图片！");
        }
        // The map is replaced before the thread starts, so a reader during the scan sees the new
        // map filling up.
        folderPhotos = new HashMap<String, List<PhotoItems>>();
        final ProgressDialog finalDialog = dialog;
        new Thread(() -> {
            Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentResolver mContentResolver = context.getContentResolver();

            // Images are scanned unless mode is 2; videos are scanned unless mode is 1.
            if (mode != 2) {
                Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        // 获取图片的路径
                        String path = mCursor.getString(mCursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                        // Only the immediate parent directory names the album. For example,
                        // /storage/emulated/0/DCIM/Camera/a.jpg gives "Camera", which folderName
                        // turns into "图库".
                        File parentFile = new File(path).getParentFile();
                        String parentName = folderName(parentFile.getName());
                        String filename = mCursor
                                .getString(mCursor
                                        .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        String date = mCursor
                                .getString(mCursor
                                        .getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                        long filesize = mCursor
                                .getLong(mCursor.getColumnIndex((MediaStore.Images.Media.SIZE)));

                        // The first item of a label creates its list; later items append, keeping
                        // the cursor's ascending DATE_MODIFIED order.
                        if (!folderPhotos.containsKey(parentName)) {
                            List<PhotoItems> list = new ArrayList<PhotoItems>();
                            list.add(new PhotoItems(path, filename, date, filesize, false, 0L));
                            folderPhotos.put(parentName, list);
                        } else {
                            folderPhotos.get(parentName).add(new PhotoItems(path, filename, date, filesize, false, 0L));
                        }
                    }
                    mCursor.close();
                }
            }

            if (mode != 1) {

                Cursor vcursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Video.Media.MIME_TYPE + "=? or "
                                + MediaStore.Video.Media.MIME_TYPE + "=?",
                        new String[]{"video/mp4", "video/avi"}, MediaStore.Images.Media.DATE_MODIFIED);
                if (vcursor != null) {
                    while (vcursor.moveToNext()) {
                        // 获取视频的路径
                        String path = vcursor.getString(vcursor
                                .getColumnIndex(MediaStore.Video.Media.DATA));
                        File parentFile = new File(path).getParentFile();
                        String parentName = folderName(parentFile.getName());
                        String filename = vcursor
                                .getString(vcursor
                                        .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                        String date = vcursor
                                .getString(vcursor
                                        .getColumnIndex(MediaStore.Images.Media.DATE_ADDED));

                        long duration = vcursor.getLong(vcursor
                                .getColumnIndex(MediaStore.Video.Media.DURATION));

                        long filesize = vcursor.getLong(vcursor.getColumnIndex((MediaStore.Video.Media.SIZE)));

                        if (!folderPhotos.containsKey(parentName)) {
                            List<PhotoItems> list = new ArrayList<PhotoItems>();
                            list.add(new PhotoItems(path, filename, date, filesize, true, duration));
                            folderPhotos.put(parentName, list);
                        } else {
                            folderPhotos.get(parentName).add(new PhotoItems(path, filename, date, filesize, true, duration));
                        }
                    }
                    vcursor.close();
                }
            }

            // The order is: close the dialog, clear loading, then notify. Because loading is
            // cleared before message 0 is sent, a handler that starts a new scan in response is
            // not dropped.
            if (finalDialog != null) {
                finalDialog.cancel();
            }
            loading = false;
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

}
