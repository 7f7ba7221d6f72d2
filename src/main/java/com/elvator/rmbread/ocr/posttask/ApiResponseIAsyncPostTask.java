/*
 * Parses a JSON reply into an ApiResponse and returns its code, which AsyncPostDialog treats as
 * success only when it is 200. On success, onComplete runs and FINSHED suppresses the dialog's
 * default message. On failure, codes 501 or 50000 prompt login, a non-null result text is spoken,
 * and otherwise CONTINUE lets the dialog report the failure itself.
 */
package com.elvator.rmbread.ocr.posttask;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.push.ApiResponse;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.helper.Utils;

public abstract class ApiResponseIAsyncPostTask implements AsyncPostDialog.IAsyncPostTask {
    private Activity activity;
    public ApiResponseIAsyncPostTask(Activity activity) {
        this.activity = activity;
    }

    public ApiResponse response;
    public int handleResponse(String jsonString) {
        try {
            response = JSON.parseObject(jsonString, new TypeReference<ApiResponse>() {});
            // A null parse result or any parse exception falls through to HANDLE_EXCEPTION (1000).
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
