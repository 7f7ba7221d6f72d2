/*
 * Reads and writes the face-camera settings in the app's default SharedPreferences. Every getter
 * supplies its own default for a key that was never written. The back and front camera
 * picture-size lists are stored as JSON strings and parsed back into maps from Integer to
 * List<String>. The save and get methods for a setting must use the same key string, because that
 * key is the only link between them.
 */
package com.elvator.rmbread.face.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;

import java.util.List;
import java.util.Map;

public class FaceSettings {
    /**
     * Stored as a version number for the settings; getSettingsVersion reads it back as 1 until
     * this has been called.
     */
    public static void saveVersion(Context context,int version){
        getPrefs(context).edit().putInt("SHARE_PREFENCE_VERSION", version).apply();
    }

    public static void saveCameraRecordMode(Context context, int facing, int mode) {
        // The back camera writes the _0 key and any other facing value writes _1.
        // setVideoRecordMode and isVideoRecordMode also use the _0 key.
        String key = (facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? "FACE_CAMERA_RECORD_MODE_0" : "FACE_CAMERA_RECORD_MODE_1";
        getPrefs(context).edit().putInt(key, mode).apply();
    }

    public static void savePictureSizeBack(Context context, String pictureSizeBack) {
        getPrefs(context).edit().putString("PICTURE_SIZE_BACK", pictureSizeBack).apply();
    }

    /**
     * The whole map is serialized to one JSON string, and getPictureAllSizeBack parses it back.
     */
    public static void savePictureAllSizeBack(Context context, Map<Integer, List<String>> pictureSizeList) {
        getPrefs(context).edit().putString("PICTURE_ALL_SIZE_BACK", JSON.toJSONString(pictureSizeList)).apply();
    }

    public static void setFaceDetect(Context context, boolean faceDetect) {
        getPrefs(context).edit().putBoolean("face_detect", faceDetect).apply();
    }

    public static boolean isFaceDetect(Context context) {
        return getPrefs(context).getBoolean("face_detect", true);
    }

    public static void savePictureSizeFront(Context context, String pictureSizeFront) {
        getPrefs(context).edit().putString("PICTURE_SIZE_FRONT", pictureSizeFront).apply();
    }

    public static void savePictureAllSizeFront(Context context, Map<Integer, List<String>> pictureSizeList) {
        getPrefs(context).edit().putString("PICTURE_ALL_SIZE_FRONT", JSON.toJSONString(pictureSizeList)).apply();
    }

    public static void setPictureAddressOpen(Context context, boolean open) {
        getPrefs(context).edit().putBoolean("PICTURE_ADDRESS_OPEN", open).apply();
    }

    public static boolean isPictureAddressOpen(Context context) {
        return getPrefs(context).getBoolean("PICTURE_ADDRESS_OPEN", false);
    }

    /**
     * Returns null when nothing was saved or the stored string is empty. The TypeReference tells
     * fastjson to turn the JSON object's string keys back into Integer and its values into
     * List<String>.
     */
    public static Map<Integer, List<String>> getPictureAllSizeBack(Context context) {
        String jsonStr = getPrefs(context).getString("PICTURE_ALL_SIZE_BACK", null);
        if (Fusion.isEmpty(jsonStr))
            return null;
        TypeReference<Map<Integer, List<String>>> typeReference = new TypeReference<Map<Integer, List<String>>>() {
        };
        return JSON.parseObject(jsonStr, typeReference);
    }

    public static void savePictureQuality(Context context, String quality) {
        // The key must stay identical to the one getPictureQuality reads, spelling included.
        getPrefs(context).edit().putString("PCITURE_QUALITY", quality).apply();
    }

    public static void setPictureSound(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("PICTURE_SOUND", enabled).apply();
    }

    public static String getPictureSizeBack(Context context) {
        return getPrefs(context).getString("PICTURE_SIZE_BACK", "");
    }

    /**
     * Uses commit rather than apply, so the write happens synchronously and the return value
     * reports whether it succeeded.
     */
    public static boolean setSpeakPrompt(Context context, boolean speakPrompt) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SPEAK_PROMPT", speakPrompt).commit();
    }

    /**
     * Same parsing and null rule as getPictureAllSizeBack, applied to the front-camera key.
     */
    public static Map<Integer, List<String>> getPictureAllSizeFront(Context context) {
        String jsonStr = getPrefs(context).getString("PICTURE_ALL_SIZE_FRONT", null);
        if (Fusion.isEmpty(jsonStr))
            return null;
        TypeReference<Map<Integer, List<String>>> typeReference = new TypeReference<Map<Integer, List<String>>>() {
        };
        return JSON.parseObject(jsonStr, typeReference);
    }

    /**
     * The face camera's photo or record mode is the home camera's record mode (1) in mode 0.
     */
    public static void setVideoRecordMode(Context context, boolean videoRecordMode) {
        // true is stored as 1 and false as 0, on the same key that saveCameraRecordMode uses for
        // the back camera.
        getPrefs(context).edit().putInt("FACE_CAMERA_RECORD_MODE_0", videoRecordMode ? 1 : 0).apply();
    }

    public static String getPictureSizeFront(Context context) {
        return getPrefs(context).getString("PICTURE_SIZE_FRONT", "");
    }

    public static String getPictureQuality(Context context) {
        // A quality that was never saved falls back to the literal default string shown here.
        return getPrefs(context).getString("PCITURE_QUALITY", "高");
    }

    public static boolean isPictureSound(Context context) {
        return getPrefs(context).getBoolean("PICTURE_SOUND", true);
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    public static int getSettingsVersion(Context context) {
        return getPrefs(context).getInt("SHARE_PREFENCE_VERSION", 1);
    }
    public static boolean isSpeakPrompt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SPEAK_PROMPT", true);
    }

    public static boolean isVideoRecordMode(Context context) {
        // Only a stored 1 counts as video mode; 0, a missing key or any other value reads as
        // false.
        return getPrefs(context).getInt("FACE_CAMERA_RECORD_MODE_0", 0) == 1;
    }
}
