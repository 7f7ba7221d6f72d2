/*
 * An AsyncPostDialog with a 20000 ms timeout, an optional token form field, and a specific message
 * when a network failure occurs with no network available. The static isPosting flag and
 * lastRequestUrl are shared by every instance and drop a new request to the same URL while one is
 * still in progress. onDismiss or resetNet clears the flag.
 */
package com.elvator.rmbread.ocr.posttask;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Log;

public class OcrAsyncPostDialog extends AsyncPostDialog implements DialogInterface.OnDismissListener {

    private final Context context;
    /**
     * Static, so an open dialog in any instance blocks a repeat of the same URL from every other
     * instance.
     */
    private static boolean isPosting;

    private static String lastRequestUrl;

    public OcrAsyncPostDialog(Activity context, String title, String message, boolean needSpeak) {
        super(context, title, message, needSpeak);
        this.context = context;
        this.requestTimeOut = 20000;
    }

    public OcrAsyncPostDialog(Activity context, String title, String message, boolean needToken, boolean needSpeak) {
        super(context, title, message, needSpeak);
        if(needToken){
            setFormField("token", OcrSettings.getLastToken());
        }
        this.context = context;
        this.requestTimeOut = 20000;
    }

    @Override
    public String getPostError(int code) {
        // Only NETWORK_EXCEPTION (1001) is checked against connectivity; other codes use the
        // parent's text.
        if(code == NETWORK_EXCEPTION && !Utils.isNetworkAvailable()){
            return "当前没有可用的网络，请检查网络连接后再试";
        }

        return super.getPostError(code);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("--------------request dialog onDismiss");
        isPosting = false;
    }

    @Override
    public void request(String url, IAsyncPostTask task) {
        // The listener is attached on every request, so dismissing this dialog always clears the
        // shared flag.
        setOnDismissListener(this);

        // 请求未完成 继续请求了相同的url 取消此次请求
        if(isPosting && url.equals(lastRequestUrl)) return;

        isPosting = true;

        lastRequestUrl = url;

        super.request(url, task);
    }

    public void resetNet() {
        isPosting = false;
    }
}
