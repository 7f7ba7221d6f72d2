/*
 * Base class for requests whose JSON reply maps to DataResponse<T>. The subclass's onJsonParse
 * must assign response, and handleResponse returns its code to AsyncPostDialog. On success,
 * onComplete runs. On failure, codes 501 or 50000 prompt login with activity::finish as the
 * follow-up; otherwise a non-null result is spoken, or CONTINUE leaves the default failure text to
 * the dialog.
 */
package com.elvator.rmbread.ocr.posttask;

import android.app.Activity;

import com.elvator.push.DataResponse;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Log;

public abstract class DataResponseIAsyncPostTask<T> implements AsyncPostDialog.IAsyncPostTask {
    private final Activity activity;
    public DataResponseIAsyncPostTask(Activity activity) {
        this.activity = activity;
    }

    public DataResponse<T> response;

    public abstract void onJsonParse(String jsonString);

    @Override
    public int handleResponse(String jsonString) {
        try {
            Log.d("-------update/create  response:" + jsonString);
            onJsonParse(jsonString);
            // If onJsonParse leaves response null or throws, HANDLE_EXCEPTION (1000) is returned.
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

        if(response !=null && (response.getCode()==501||response.getCode()==50000)){
            OcrSettings.promptLogin(activity,activity::finish);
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
