/*
 * Static helpers for images and video. They decode a Base64 image into a downscaled Bitmap, encode
 * a Bitmap as Base64 JPEG, read a file into Base64 and read a video's duration. decodeBase64Bitmap
 * first reads only the bounds, then uses calculateInSampleSize to choose a power-of-two reduction
 * before the real decode. On failure fileToBase64 returns null and getVideoDuration returns 0.
 */
package com.elvator.rmbread.main.recognition;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.elvator.support.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ImageUtils {

    /**
     * 计算合适的inSampleSize缩放比例
     * @param options  BitmapFactory.Options
     * @param reqWidth 目标宽度
     * @param reqHeight 目标高度
     * @return 缩放比例
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始图片的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Stays 1, meaning full size, when the image already fits within both targets.
        int inSampleSize = 1;

        // 如果原始图片尺寸大于目标尺寸，进行缩放
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 计算最大的inSampleSize值，该值是2的幂，并且能保持图片宽高都大于目标尺寸
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                // Doubles while both half-sides divided by the factor still reach the targets. For
                // 1600x3200 against 400x800: halves are 800 and 1600, 1 becomes 2, 2 becomes 4,
                // then 1600/4=400 is below 800, so the result is 4. The decoded image is 400x800.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * 将Base64字符串解码为Bitmap并压缩
     *
     * @param base64String Base64编码的图片字符串
     * @return 解码并缩放后的Bitmap
     */
    public static Bitmap decodeBase64Bitmap(String base64String) {
        byte[] bytes = Base64.decode(base64String);
        Bitmap bitmap = null;

        // 直接先获取原图尺寸
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap. It only fills outWidth and
        // outHeight, so probing the size allocates no pixel memory.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // 计算缩放比例
        int reqWidth = 400;  // 目标宽度
        int reqHeight = 800; // 目标高度
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // 设置解码选项并解码
        options.inJustDecodeBounds = false;
        // Decodes each side at 1/inSampleSize, not scaled exactly to 400x800. For example,
        // 1000x3000 gives a factor of 2 and a 500x1500 bitmap. BitmapFactory returns null when the
        // bytes are not a decodable image.
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        return bitmap;
    }


    /**
     * 将Bitmap转换为Base64字符串
     *
     * @param bitmap 图片Bitmap
     * @return Base64编码的字符串
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The output is JPEG at quality 80, so any transparency in the bitmap is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] bytes = baos.toByteArray();
        return Base64.encode(bytes);
    }


    /**
     *  获取视频时长
     */
    public static long getVideoDuration(String filePath) {
        long durationMs = 0L;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // extractMetadata gives null when no duration is present. parseLong then throws, and
            // the catch leaves the result at 0.
            durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The SDK's release declares IOException; nothing is left to do if it fails.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return durationMs;
    }

    /**
     *  读取图片转化为base64
     */
    public static String fileToBase64(String imageFile) {
        // A null path returns null rather than throwing.
        if(imageFile == null) {
            return null;
        }
        byte[] data = null;
        File file = new File(imageFile);
        // Closed however the read ends, so a read error leaves no file open.
        try (InputStream in = new FileInputStream(file)) {
            data = new byte[in.available()];
            in.read(data);
        } catch (Exception e) {
            e.printStackTrace();
            // Any open or read failure also returns null, so callers must handle null in both
            // cases.
            return null;
        }
        return Base64.encode(data);
    }
}
