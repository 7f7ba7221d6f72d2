/*
 * Talks to a signed cloud AI service over HTTPS with OkHttp. recognizeImage posts a base64 image
 * as a form and returns the recognised lines as one MessageResult. streamChat posts an image and a
 * chat history as JSON, reads a line stream and passes text chunks to a ResultCallback. Both sign
 * the method and path through AuthSigner, build a fresh client, store the call in the shared slot
 * and block on execute, so both belong off the main thread. cancel aborts whichever call holds the
 * slot.
 */
package com.elvator.rmbread.main.media;

import android.text.TextUtils;
import android.util.Log;

import api.auth.sign.AuthSigner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.rmbread.main.callback.ResultCallback;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.rmbread.ocr.entity.MessageResult;
import com.elvator.rmbread.ocr.helper.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lazily created singleton with one shared call slot, so a new request from either method cancels
 * the one still in flight.
 */
public class CloudOcrService {
    private static CloudOcrService instance;
    /**
     * The call either method started last; it is set just before execute and cleared only by
     * cancel, not when a call finishes.
     */
    private Call call;

    public static CloudOcrService getInstance() {
        if (instance == null) {
            instance = new CloudOcrService();
        }
        return instance;
    }

    /**
     * Blocks until the response arrives or a timeout ends it, so it must run off the main thread.
     * It never throws: every failure becomes a MessageResult whose flag is false.
     */
    public MessageResult recognizeImage(String imageBase64) {
        // A request still running from either method is cancelled before this one starts.
        cancel();
        // The form fields sit in a HashMap, so their order in the body is not fixed.
        Map<String, String> params = new HashMap<>();
        params.put("image", imageBase64);
        params.put("pos", "0");
        params.put("businessid", "YOUR_BUSINESS_ID");

        FormBody.Builder requestBody = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestBody.add(entry.getKey(), entry.getValue());
        }
        String method = "POST";
        String uri = "/ocr/general_recognition";
        // The signer takes the two credential strings, the method and the path; the last argument
        // null means no extra parameters are signed, unlike in streamChat.
        String[] credentials = AuthSigner.getCredentials();
        Log.d("VivoAiService", "request: " + credentials[0]);
        // The signed path must equal the path of the url below; keep the two in step.
        Map<String, String> headers = AuthSigner.generateAuthHeaders(credentials[0], credentials[1], method, uri, null);
        Request.Builder requestBuilder = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Charset", "utf-8")
                .post(requestBody.build());
        // header replaces any value of the same name, so a signed header would win over the two
        // set above.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.header(entry.getKey(), entry.getValue());
        }
        String url = "https://api-ai.vivo.com.cn/ocr/general_recognition";
        Request request = requestBuilder.url(url).build();

        // A fresh client per request: 30 s to connect, then up to five minutes for each read or
        // write.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(300, TimeUnit.SECONDS);
        builder.writeTimeout(300, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = builder.build();
        try {
            // Checked through its own handle: cancel() from another thread nulls the shared slot.
            Call current = okHttpClient.newCall(request);
            call = current;
            // execute blocks this thread until the headers arrive or a timeout or cancel ends it
            // with an exception.
            Response response = current.execute();
            // A cancel() from another thread is checked before the body is read, so cancellation
            // wins even over a successful response.
            if (current.isCanceled()) {
                response.close();
                return new MessageResult("识别已取消", false);
            } else if (response.isSuccessful() && response.body() != null) {
                // string() reads the whole body and closes it, so this path needs no close.
                JSONObject jsonObject = JSON.parseObject(Objects.requireNonNull(response.body()).string());
                // getIntValue yields 0 when error_code is missing, so that case counts as success.
                // A missing result or words field then throws and is reported as a failure below.
                if (jsonObject.getIntValue("error_code") == 0) {
                    // The expected shape is a result object holding an array named words, each
                    // entry of which has its own words string.
                    JSONArray words = jsonObject.getJSONObject("result").getJSONArray("words");
                    StringBuilder sb = new StringBuilder();
                    // Each entry's words go on their own line, e.g. entries "A" and "B" give
                    // "A\nB\n". An empty array leaves the builder empty and yields the no-result
                    // message.
                    for (JSONObject word : words.toJavaList(JSONObject.class)) {
                        sb.append(word.getString("words"));
                        sb.append("\n");
                    }
                    if (sb.length() > 0) {
                        return new MessageResult(Utils.replaceBrandNames(sb.toString()), true);
                    } else {
                        return new MessageResult("没有识别到结果", false);
                    }
                } else {
                    // A non-zero error_code ends here without reading any message the server sent.
                    return new MessageResult("识别失败", false);
                }
            } else {
                response.close();
                // Any non-2xx status lands here.
                return new MessageResult("服务异常，识别失败！", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A socket closed mid-call counts as a cancellation. Every other exception is a plain
            // failure.
            if (e instanceof SocketException && e.getMessage() != null && e.getMessage().contains("Socket closed")) {
                return new MessageResult("取消识别", false);
            } else {
                return new MessageResult("识别失败", false);
            }
        }
    }

    /**
     * Clears the slot after cancelling, so a second call does nothing.
     */
    public void cancel() {
        if (call != null) {
            // Cancelling makes a blocked execute or read throw in the thread that runs it, and the
            // catch blocks turn that into a message.
            call.cancel();
            call = null;
        }
    }

    /**
     * Sends the image first, then each earlier question and answer pair in order, then the new
     * prompt last. Chunks arrive through onSpeechText, and the end of the stream through
     * onFinalResult(null). A cancelled call returns without any callback.
     */
    public void streamChat(String imageBase64, List<LifeRecognizerResult> history, String prompt, ResultCallback resultCallback) {
        // Cancels before building anything, so the earlier request stops even if this one then
        // fails.
        cancel();
        Log.d("VivoAiService", "vivoGpt: ===>begin====>");
        // This id is both signed as a custom parameter and appended to the url, so the two must
        // match. The body's requestId and sessionId are separate random values.
        String reqUid = UUID.randomUUID().toString();
        Map<String, String> customParams = new HashMap<>();
        customParams.put("requestId", reqUid);

        String method = "POST";
        String uri = "/vivogpt/completions/stream";
        // The body holds model, sessionId, requestId, extra with thinking off, messages and
        // provider. Each call gets new random session and request ids, so nothing ties two calls
        // together except the history sent in messages.
        JSONObject bodyObject = new JSONObject();
        bodyObject.put("model", "BlueLM-Vision-Aid");
        bodyObject.put("sessionId", UUID.randomUUID().toString());
        bodyObject.put("requestId", UUID.randomUUID().toString());
        JSONObject extObject = new JSONObject();
        extObject.put("enable_thinking", false);
        bodyObject.put("extra", extObject);
        JSONArray messages = new JSONArray();

        JSONObject imgModel = new JSONObject();
        imgModel.put("role", "user");
        // The image goes as data-URL text with contentType image; for imageBase64 "abc" the
        // content is "data:image/JPEG;base64,abc". The caller therefore passes bare base64 with no
        // prefix.
        imgModel.put("content", "data:image/JPEG;base64," + imageBase64);
        imgModel.put("contentType", "image");
        messages.add(imgModel);

        // Example: history [(q1,a1),(q2,a2)] with prompt p gives user image, user q1, assistant
        // a1, user q2, assistant a2, user p. history must not be null, or this loop throws outside
        // the try.
        for (LifeRecognizerResult r : history) {
            JSONObject questionModel = new JSONObject();
            questionModel.put("role", "user");
            String question = r.getQuestion();
            // A null or empty question gets a default description request, so every stored answer
            // still follows a user turn.
            if (TextUtils.isEmpty(question)) {
                question = "请详细描述一下这张图片里面的内容";
            }
            questionModel.put("content", question);
            questionModel.put("contentType", "text");
            messages.add(questionModel);
            JSONObject answerModel = new JSONObject();
            answerModel.put("role", "assistant");
            answerModel.put("content", r.getResult());
            answerModel.put("contentType", "text");
            messages.add(answerModel);
        }

        JSONObject promptModel = new JSONObject();
        promptModel.put("role", "user");
        promptModel.put("content", prompt);
        promptModel.put("contentType", "text");
        messages.add(promptModel);

        bodyObject.put("messages", messages);
        bodyObject.put("provider", "vivo");

        String url = "https://api-ai.vivo.com.cn/vivogpt/completions/stream?requestId=" + reqUid;

        String[] credentials = AuthSigner.getCredentials();
        // The path signed here has no query string; the requestId in the query is signed
        // separately through customParams.
        Map<String, String> headers = AuthSigner.generateAuthHeaders(credentials[0], credentials[1], method, uri, customParams);
        Request.Builder requestBuilder = new Request
                .Builder()
                .header("Content-Type", "application/json")
                .header("Charset", "utf-8")
                .post(RequestBody.create(Objects.requireNonNull(MediaType.parse("application/json")), bodyObject.toString()));
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.header(entry.getKey(), entry.getValue());
        }
        Request request = requestBuilder.url(url).build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(300, TimeUnit.SECONDS);
        builder.writeTimeout(300, TimeUnit.SECONDS);
        // No overall call timeout is set, so a stream that keeps sending lines runs until it ends
        // or cancel is called.
        OkHttpClient okHttpClient = builder.build();
        try {
            Call current = okHttpClient.newCall(request);
            call = current;

            Response response = current.execute();
            // Only a cancel before execute returns takes this silent path; a cancel while lines
            // are being read makes readLine throw and ends in onError below.
            if (current.isCanceled()) {
                Log.d("VivoAiService", "Enter into this canceled");
                response.close();
                return;
            } else if (response.isSuccessful() && response.body() != null) {
                Log.d("VivoAiService", "Enter into this successful" + response.body());
                InputStream in = response.body().byteStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line = null;
                // Stream lines look like "data:{...}"; only those carry a JSON payload
                Pattern pattern = Pattern.compile("^data:(\\{.+\\}$)");
                // readLine blocks until a line, the end of the stream or an error; each match is
                // passed on at once, in arrival order.
                while ((null != (line = reader.readLine()))) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        // Group 1 spans from the first "{" to a "}" that ends the line. Bare
                        // "data:" lines and lines not ending in "}" are skipped.
                        String content = "";
                        // A malformed chunk, or one without a message (which throws here), is
                        // dropped and the stream goes on.
                        try {
                            JSONObject object = JSON.parseObject(matcher.group(1));
                            String result = object.getString("message");
                            // Literal backslash-n becomes a newline, a full-width colon becomes
                            // ":", and asterisks are dropped, e.g. "a：b**c\\n" becomes "a:bc\n".
                            content = result.replace("\\n", "\n").replace("：", ":").replace("*", "");
                            // Asterisks are already gone, so this only strips runs of two or more
                            // "#", e.g. "## Title" becomes " Title".
                            content = content.replaceAll("[#\\*]{2,}", "");
                            // Runs on the thread that called streamChat, once per chunk.
                            resultCallback.onSpeechText(Utils.replaceBrandNames(content));
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Closing the reader closes the body stream under it.
                reader.close();
                // Also reached when no line matched, so a stream that sends no text still ends
                // with onFinalResult.
                resultCallback.onFinalResult(null);
            } else {
                // A non-2xx status reports the service error and never reaches onFinalResult.
                resultCallback.onError("服务异常，识别失败！");
            }
        } catch (Exception e) {
            Log.d("VivoAiService", "Enter into this exception" + e.getMessage());
            e.printStackTrace();
            String message;
            // A socket closed mid-call counts as a cancellation. Every other socket error, such as
            // a reset connection, is a plain failure, so the caller is not left waiting.
            if (e instanceof SocketException && e.getMessage() != null && e.getMessage().contains("Socket closed")) {
                message = "取消识别";
            } else {
                message = "识别失败";
            }
            // When the stream breaks partway, this onError follows whatever chunks were already
            // delivered, and no onFinalResult comes.
            resultCallback.onError(message);
        }
    }
}
