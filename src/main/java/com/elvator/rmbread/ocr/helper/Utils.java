/*
 * Static helpers shared across the app. They cover date and duration text, bitmap loading and
 * Base64 encoding, fastjson parsing that returns null on failure, case-insensitive phrase
 * replacement, a network check, text sharing and speech output. Every speech helper first asks
 * PluginChecker whether speech is unavailable and falls back to a toast. Otherwise the text goes
 * to a synchronous Fusion TTS call or to one of DMRMBApplication's speak methods. showToast builds
 * toasts directly only on the main thread and hands the text to the application from any other
 * thread.
 */
package com.elvator.rmbread.ocr.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elvator.common.MessageHelper;
import com.elvator.common.PluginChecker;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.support.Base64;
import com.elvator.support.Fusion;
import com.elvator.support.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class Utils {

	/**
	 * Formats the current local date as yyyyMMdd and parses that, so the eight-digit result grows
	 * with the calendar and compares numerically.
	 */
	public static int getToday() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		return Integer.parseInt(format.format(new Date()));
	}

    /**
     * Returns null when the file cannot be opened or read, or when BitmapFactory cannot decode the
     * stream.
     */
    public static Bitmap loadBitmap(String path) {
        FileInputStream is = null;
        BufferedInputStream bis = null;
        Bitmap bitmap = null;
        try {
            is = new FileInputStream(path);
            bis = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
	
    /**
     * Takes milliseconds. For 3725600: h=1; m=2, written "零2分" because hours are shown; sec=5; the
     * 600 ms remainder is at least 450, so ".5" is added. The result is "1小时零2分零5.5秒". Minutes
     * always appear, so 5000 gives "0分零5秒".
     */
    public static String formatDuration(int duration) {
		String s = "";
		int h = duration/3600000;
		if (h > 0) s += h + "小时";
		int m = (duration-3600000*h)/60000;
		if (m < 10 && h > 0) 
			s += "零" + m + "分";
		else 
			s += m + "分";
		int sec = (duration-3600000*h-m*60000)/1000;
		boolean bHalf  = duration%1000 >= 450;
		if (sec < 10)
			s += "零" + sec + (bHalf?".5":"") + "秒";
		else
			s += sec + (bHalf?".5":"") + "秒";
		return s;
	}
	
	@SneakyThrows
	public static String encodeBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream oStream = null;
        String encode=null;
        try {
            if (bitmap != null) {
                oStream = new ByteArrayOutputStream();
                bitmap.compress(format, 80, oStream);
                oStream.flush();
                oStream.close();
                // 将bitmap数据转换成byte数组，然后将该数组进行Base64编码
                byte[] bytes = oStream.toByteArray();
                encode = Base64.encode(bytes);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (oStream != null) {
                try {
                    oStream.flush();
                    oStream.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        return encode;
    }
	
	/**
	 * Searches lowercased copies but copies text from the original, so unmatched text keeps its
	 * case. For example, "aXbx" with key "x" and value "-" matches at 1 and 3 and gives "a-b-".
	 */
	private static String replaceIgnoreCase(String str, String key, String replaceValue) {
		if (Fusion.isEmpty(str) || Fusion.isEmpty(key))
			return str;
		
		String lCase = str.toLowerCase();
		String lSearch = key.toLowerCase();
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); ) {
			int idx = lCase.indexOf(lSearch, i);
			if (idx < 0) {
				sb.append(str.substring(i));
				break;
			}
			sb.append(str, i, idx).append(replaceValue);
			i = idx + key.length();
		}
		return sb.toString();
	}
	
    /**
     * Returns null both for empty input and for any parse exception, so callers cannot tell the
     * two apart.
     */
    public static <T> List<T> parseList(String json, Class<T> clazz) {
        if (Fusion.isEmpty(json)) return null;

		try {
			return JSON.parseArray(json, clazz);
		} catch (Exception e) {
			return null;
		}
    }

    public static void shareText(Activity activity, String text) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, text);

			// 设置分享内容的类型
			intent.setType("text/plain");

			// If starting the chooser throws, the exception is caught and the failure message is
			// spoken synchronously instead.
			activity.startActivity(Intent.createChooser(intent, "选择分享途径"));
		} catch(Exception e) {
			speakDefault("没有分享途径！");
		}
	}

	/**
	 * Passes local=false, so the text goes to DMRMBApplication.speak unless speech is unavailable.
	 */
	public static void speakAndRun(String tip, Runnable r) {
		speakOrRun(tip, r, false);
	}

	/**
	 * There are three routes. When speech is unavailable, the text is toasted and r runs at once.
	 * When local is true and the "VoiceClosed" flag is unset, MessageHelper speaks in mode 0 and
	 * runs r from its callback. Otherwise the application speaks the text and receives r.
	 */
	public static void speakOrRun(String str, Runnable r, boolean local) {
		if(PluginChecker.isSpeechUnavailable()) {
			showToast(str);
			r.run();
		} else if(local && !MessageHelper.getInstance().getBoolean("VoiceClosed", false)){
			MessageHelper.getInstance().speakInMode(0, str, (v1, v2) -> r.run());
		} else {
			DMRMBApplication.getInstance().speak(str, r);
		}
	}

	/**
	 * Routes like speak but through the force variants: syncForceTTS when sync is true, speakLater
	 * otherwise.
	 */
	public static void forceSpeak(String str, boolean sync) {
		Log.d("devuser2", "syncForceTTS: " + str);
		if(PluginChecker.isSpeechUnavailable()) {
			showToast(str);
		} else if(sync) {
			Fusion.syncForceTTS(str);
		} else {
			DMRMBApplication.getInstance().speakLater(str);
		}
	}

    /**
     * Like parseList, yields null for empty input and for any parse failure.
     */
    public static <T> T parseObject(String json, Class<T> clazz) {
        if (Fusion.isEmpty(json))	return null;

        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
	
	/**
	 * Values below 10 get a leading "0": 7 gives "07", and 12 stays "12".
	 */
	public static String padTwoDigits(int i) {
		if (i >= 10) return String.valueOf(i);
		else return "0" + i;
	}
	
	/**
	 * Applies two fixed case-insensitive replacements in order, the second working on the result
	 * of the first.
	 */
	public static String replaceBrandNames(String s) {
		if (Fusion.isEmpty(s)) return s;
		String str = replaceIgnoreCase(s, "Acme视听", "Example识图");
		return replaceIgnoreCase(str, "Acme企业", "Example科技企业");
	}

	/**
	 * When sync is true this calls Fusion.syncTTS; otherwise it calls the application's
	 * speakUrgent.
	 */
	public static void speak(String str, boolean sync) {
        Log.d("devuser2", "syncTTS: " + str);
	    if(PluginChecker.isSpeechUnavailable()) {
	        showToast(str);
	    } else if(sync) {
            Fusion.syncTTS(str);
        } else {
	         DMRMBApplication.getInstance().speakUrgent(str);
        }
    }

	/**
	 * Only the mobile and Wi-Fi networks are queried, mobile first; other network types are not
	 * consulted.
	 */
	public static boolean isNetworkAvailable() {
		Context context = DMRMBApplication.getInstance();
	    // 获取手机所有连接管理对象
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) return false;

		// 获取NetworkInfo对象
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // 移动网络
	    if (networkInfo != null && networkInfo.isConnected()) {
            return true;
	    }
	    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);	// Wifi
	    return networkInfo != null && networkInfo.isConnected();
	}

    private static void showToast(String str) {
        // Toast.makeText is called only on the main looper; other threads pass the text to the
        // application's showToast.
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isMainThread)
            DMRMBApplication.getInstance().showToast(str);
        else
            Toast.makeText(DMRMBApplication.getInstance(), str, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Always uses the synchronous forced path.
	 */
	public static void forceSpeakDefault(String str) {
    	forceSpeak(str,true);
	}

	/**
	 * Always uses the synchronous normal path.
	 */
	public static void speakDefault(String str) {
    	speak(str,true);
	}

	/**
	 * Replaces each backslash-u escape with four hex digits by its char, all occurrences of that
	 * escape at once; for example, a backslash, "u0041" and then "b" becomes "Ab".
	 */
	public static String decodeUnicodeEscapes(String sourceStr){
		Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
		Matcher matcher = pattern.matcher(sourceStr);
		char ch;
		while (matcher.find()) {
			ch = (char) Integer.parseInt(matcher.group(2), 16);
			sourceStr = sourceStr.replace(matcher.group(1), ch + "");
		}
		return sourceStr;
	}
}
