/*
 * Base class for requests whose reply maps to QueryResponse<T>: onJsonParse in the subclass must
 * assign response, and handleResponse hands its code to AsyncPostDialog, where 200 leads to
 * onComplete. On failure, codes 50000 or 501 prompt login with no follow-up action; otherwise a
 * non-null result is spoken and FINSHED returned, or CONTINUE lets the dialog show its own failure
 * message.
 */
package com.elvator.rmbread.ocr.posttask;

import android.app.Activity;

import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.entity.QueryResponse;
import com.elvator.support.Log;

public abstract class QueryResponseIAsyncPostTask<T> implements AsyncPostDialog.IAsyncPostTask {
    private Activity activity;
    public QueryResponseIAsyncPostTask(Activity activity) {
        this.activity = activity;
    }

    public QueryResponse<T> response;
    public abstract void onJsonParse(String jsonString);
    public int handleResponse(String jsonString) {
        try {
            Log.d("-------update/create  response:" + jsonString);
            onJsonParse(jsonString);
            // A response left null by onJsonParse, or an exception while parsing, yields
            // HANDLE_EXCEPTION (1000).
            if (response != null) return response.getCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AsyncPostDialog.HANDLE_EXCEPTION;
    }

    public boolean onSuccess() {
        onComplete();
        return FINSHED;
    }

    public abstract void onComplete();

    public boolean onFail() {

        if(response !=null && (response.getCode()==50000 || response.getCode()==501)){
            OcrSettings.promptLogin(activity,null);
            return FINSHED;
        }

        if (response != null && response.getResult() != null) {
            Utils.forceSpeakDefault(response.getResult());
            return FINSHED;
        } else {
            return CONTINUE;
        }
    }
}
