/*
 * Posts a base64 image with the user's cloud credentials as a form to the app backend, and turns
 * the answer into a BeanListItem keyed by the request type. The shared instance keeps the running
 * call so cancel can stop it. Each recognize cancels the previous call first and then blocks on
 * the calling thread.
 */
package com.elvator.rmbread.main.media;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.push.DataResponse;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.rmbread.ocr.entity.MessageResult;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.support.Fusion;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app backend's recognition of a picture: text recognition by an OcrType's name, or an image
 * description ("XF_DESCRIBING_PICTURE", with a prompt), which the backend charges itself. The
 * call blocks; its entity is the LifeRecognizerResult, or a MessageResult with the error text.
 */
public class RecognizerService {
    private static RecognizerService instance;
    /**
     * The call recognize is running. cancel stops and clears it, while recognize keeps its own
     * reference to tell a cancel apart from a failure.
     */
    private Call call;

    public static RecognizerService getInstance() {
        if (instance == null) {
            instance = new RecognizerService();
        }
        return instance;
    }

    public BeanListItem recognize(String imageBase64, String type, String prompt) {
        // A new request always replaces one that is still running.
        cancel();
        User user = OcrSettings.getUser();
        FormBody.Builder form = new FormBody.Builder()
                .add("cloudId", String.valueOf(user.getCloudId()))
                .add("cloudToken", Fusion.isEmpty(user.getCloudToken()) ? "" : user.getCloudToken())
                .add("type", type)
                .add("image", imageBase64);
        // prompt is sent only when it is not empty.
        if (!Fusion.isEmpty(prompt)) {
            form.add("prompt", prompt);
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url("https://api.example:8080/service/ocr/recognize.do").post(form.build()).build();
        Call current = client.newCall(request);
        call = current;
        // try-with-resources closes the response on every return path.
        try (Response response = current.execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return new BeanListItem(type, new MessageResult("识别失败", false));
            }
            DataResponse<LifeRecognizerResult> data = JSON.parseObject(response.body().string(),
                    new TypeReference<DataResponse<LifeRecognizerResult>>() {
                    });
            // A parsed answer whose code is not 200, or that has no object, becomes a
            // MessageResult with the server's result text.
            if (data.getCode() != 200 || data.getObject() == null) {
                return new BeanListItem(type, new MessageResult(data.getResult(), false));
            }
            return new BeanListItem(type, data.getObject());
        } catch (Exception e) {
            // Any exception, including a body that fails to parse, ends here; the text says
            // cancelled only when this call was cancelled.
            return new BeanListItem(type, new MessageResult(current.isCanceled() ? "取消识别" : "识别失败", false));
        }
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
}
