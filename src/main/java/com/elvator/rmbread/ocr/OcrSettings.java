/*
 * Keeps app-wide settings in the default SharedPreferences: the main mode, the disclaimer and
 * privacy flags, and the current User, which is stored as fastjson text under "ocr_user_key".
 * getUser and saveUser form a round trip through that text. getCloudToken and getLastToken read
 * through getUser, so each token lookup parses the stored JSON again. The account is read from
 * MessageHelper, not from preferences. The class also holds a login prompt, a byte-size formatter
 * and an MD5 hex helper.
 */
package com.elvator.rmbread.ocr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.elvator.common.MessageHelper;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.facecamera.LoginFragment;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.entity.DMAccount;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

public class OcrSettings {
    public interface LoginCallback{
        void onDeclined();
    }

    /**
     * One formatter shared by all callers; the pattern gives 24-hour timestamps down to seconds.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Preference keys, public so other code can read or clear the same entries.
     */
    public static final String DISCLAIMER_2025 = "DISCLAIMER_2025";
    public static final String PRIVACY_AGREE = "PRIVACY_AGREE";

    private static final String MAIN_MODE = "MAIN_MODE";



    /**
     * Returns 0 when no mode has been stored yet.
     */
    public static int getMainMode(Context context) {
        return getPrefs(context).getInt(MAIN_MODE, 0);
    }

    public static void setMainMode(Context context, int mode) {
        getPrefs(context).edit().putInt(MAIN_MODE, mode).apply();
    }

    /**
     * Reads through the application instance rather than a caller's context. A missing or empty
     * value, or JSON that fails to parse, yields a fresh User, so callers never receive null.
     */
    public static User getUser() {
        String userJson = PreferenceManager.getDefaultSharedPreferences(DMRMBApplication.getInstance()).getString("ocr_user_key", "");
        if(!Fusion.isEmpty(userJson)){
            try {
                return JSON.parseObject(userJson, User.class);
            } catch (JSONException e) {
            }
        }
        return new User();
    }

    /**
     * Falls back to an empty DMAccount when nothing is stored or it fails to parse.
     */
    public static DMAccount getAccount() {
        DMAccount account = Utils.parseObject(MessageHelper.getInstance().getString("dmaccount_info", ""), DMAccount.class);
        return account == null ? new DMAccount() : account;
    }


    /**
     * On accept, a CommonListActivity pushes LoginFragment in place and any other activity goes
     * through ShellActivity's LOGIN. Declining calls onDeclined only when a callback was
     * given.
     */
    public static void promptLogin(final Activity activity, final LoginCallback loginCallback) {
        // The ConfirmDialog callback receives true when the user accepts.
        ConfirmDialog.open(activity, "您还没有登录，是否去登录？", accept -> {
            if(accept) {
                if (activity instanceof CommonListActivity) {
                    CommonListActivity commonListActivity = (CommonListActivity) activity;
                    commonListActivity.enter(new LoginFragment(commonListActivity));
                }
                else {
                    ShellActivity.launch(activity, ShellActivity.LOGIN);
                }
            } else {
                if (loginCallback != null) {
                    loginCallback.onDeclined();
                }
            }
        });
    }

    /**
     * Identical to saveUser; a null user clears the stored record.
     */
    public static void updateUser(User user) {
        saveUser(user);
    }

    public static void saveUser(User user) {
        // A null user is written as an empty string, which getUser treats as absent and answers
        // with a new User. apply() updates the in-memory preferences at once and writes to disk in
        // the background.
        PreferenceManager.getDefaultSharedPreferences(DMRMBApplication.getInstance())
                .edit()
                .putString("ocr_user_key", user == null ? "" : JSON.toJSONString(user))
                .apply();
    }


    /**
     * Defaults to true, so the disclaimer counts as agreed until it is explicitly set to false.
     */
    public static boolean isDisclaimerAgreed(Context context) {
        return getPrefs(context).getBoolean(DISCLAIMER_2025, true);
    }

    public static void setDisclaimerAgreed(Context context, boolean agreed) {
        getPrefs(context).edit().putBoolean(DISCLAIMER_2025, agreed).apply();
    }

    /**
     * Defaults to false, so privacy counts as not agreed until it is explicitly set.
     */
    public static boolean isPrivacyAgreed(Context context) {
        return getPrefs(context).getBoolean(PRIVACY_AGREE, false);
    }

    public static void setPrivacyAgreed(Context context, boolean agreed) {
        getPrefs(context).edit().putBoolean(PRIVACY_AGREE, agreed).apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call reparses the stored user; with no stored user, the token comes from a fresh User.
     */
    public static String getCloudToken() {
        return getUser().getCloudToken();
    }

    public static String getLastToken() {
        return getUser().getLastToken();
    }

    /**
     * Thresholds are decimal, but the divisors are 1024 and 1024*1000. Three examples: 999 gives
     * "999B"; 1500 gives 1500/1024 = 1.46, shown as "1.5K"; 2000000 gives 2000000/1024000 = 1.95,
     * which rounds to 2.0 and prints as "2兆" because "#.#" drops a zero fraction.
     */
    public static String formatSize(long size) {
        if (size < 1000) {
            return size + "B";
        }
        if (size < 1000 * 1000) {
            double kb = size * 1.0 / 1024;
            return MessageFormat.format("{0,number,#.#K}", kb);
        }

        double zb = size * 1.0 / (1024 * 1000);
        return MessageFormat.format("{0,number,#.#兆}", zb);
    }

    /**
     * Returns null for empty text, otherwise a 32-character lowercase hex MD5 of the UTF-8 bytes.
     * If MD5 or UTF-8 is unavailable, it returns the input text unchanged.
     */
    public static String md5(String text) {
        if (Fusion.isEmpty(text))
            return null;
        try {
            MessageDigest digest = MessageDigest.getInstance(
                    "MD5");
            byte[] bytes = digest
                    .digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder(
                    2 * bytes.length);
            for (int j = 0; j < bytes.length; j++) {
                // Masking makes the byte 0–255. Values below 16 get a leading zero, so each byte
                // yields exactly two characters; for example, 0x0A becomes "0a".
                int value = 0xFF & bytes[j];
                if (value < 16)
                    builder.append("0");
                builder.append(Integer.toHexString(value));
            }
            return builder.toString();
        }
        catch (NoSuchAlgorithmException ex) {
            return text;
        }
        catch (UnsupportedEncodingException ex) {
            return text;
        }
    }

}
