/*
 * Device helpers for the camera screen. They map camera focus coordinates onto a preview view,
 * check external storage state and free space, read the GPS provider state, and match the device
 * model. The methods are independent and stateless.
 */
package com.elvator.rmbread.face.util;

import android.content.Context;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class DeviceUtil {

    /**
     * Maps camera driver coordinates (-1000..1000 on each axis) to view pixels: mirror X, rotate,
     * scale the 2000-unit span to the view, then shift the origin to the view centre. Example with
     * no mirror, rotation 0 and an 800x600 view: (1000,1000) scales to (400,300) and moves to
     * (800,600); (-1000,-1000) lands at (0,0).
     */
    public static void configureFocusMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth,
                                     int viewHeight) {
        matrix.setScale(mirror?-1:1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    public static boolean isSdCardMounted() {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        } else
            return true;
    }

    public static final boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Bytes are divided down to whole megabytes, rounding down. For example, 4096-byte blocks
     * times 2,621,440 free blocks gives 10,737,418,240 bytes, which is 10240 MB.
     */
    public static long getAvailableStorageMb() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long availableSize = (blockSize * availableBlocks);
        return availableSize / 1024 / 1024;
    }

    /**
     * True only for an exact match with one of the two listed model strings.
     */
    public static boolean isDmDevice(){
        String model=Build.MODEL;
        return "DM2017".equals(model) || "DM2018".equals(model);
    }
}
