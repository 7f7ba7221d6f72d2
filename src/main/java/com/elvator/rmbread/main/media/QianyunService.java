/*
 * Sends one question with an image or video link to a chat-completions model and hands the answer
 * to a ResultCallback, either piece by piece from a streamed reply or all at once. recognize reads
 * the key, URL and model from the app's EngineSetting and builds the messages with
 * buildImageMessages or buildVideoMessages. It then runs the HTTP call on the calling thread, so
 * it blocks. The one shared instance keeps the running call in activeCall; each new recognize
 * cancels the previous call first, and cancel can stop the current one from another thread. Both
 * reply forms are cleaned the same way before they reach the callback.
 */
package com.elvator.rmbread.main.media;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.main.callback.ResultCallback;
import com.elvator.rmbread.main.entity.EngineSetting;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.support.Fusion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class QianyunService {

    /**
     * Created on the first getInstance call; every caller shares it and so shares activeCall.
     */
    private static QianyunService instance;
    /**
     * The call recognize is running, or null. cancel clears it, so recognize keeps its own
     * reference to check afterwards.
     */
    private Call activeCall;

    /**
     * Puts the text part first and the picture link second, in a single user message; no earlier
     * exchanges are sent.
     */
    private static JSONArray buildImageMessages(String question, String resource) {
        if (Fusion.isEmpty(resource)) {
            // An empty resource is replaced by a fixed media link, so the request always carries
            // one.
            resource = "https://media.example/dc234b8cf7227ff765ca56dc23ebc455.mp4";
        }

        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("role", "user");

        JSONArray content = new JSONArray();
        JSONObject textPart = new JSONObject();
        textPart.put("type", "text");
        textPart.put("text", question);
        content.add(textPart);

        JSONObject imagePart = new JSONObject();
        imagePart.put("type", "image_url");
        JSONObject imageUrl = new JSONObject();
        imageUrl.put("url", OcrRequestService.appendTimestamp(resource));
        imagePart.put("image_url", imageUrl);
        content.add(imagePart);

        message.put("content", content);
        messages.add(message);
        return messages;
    }

    /**
     * Reads choices[0].message.content of a non-streamed reply. Any missing level, an empty answer
     * or JSON that fails to parse gives null, which recognize reports as a failure.
     */
    private static String parseChatContent(String responseBody) {
        if (Fusion.isEmpty(responseBody)) {
            return null;
        }
        try {
            JSONObject body = JSON.parseObject(responseBody);
            JSONArray choices = body == null ? null : body.getJSONArray("choices");
            if (choices == null || choices.isEmpty()) {
                return null;
            }

            JSONObject choice = choices.getJSONObject(0);
            JSONObject message = choice.getJSONObject("message");
            if (message == null) {
                return null;
            }

            String content = message.getString("content");
            if (Fusion.isEmpty(content)) {
                return null;
            }
            // Asterisks and full-width colons are dropped, so "**答案**：是" becomes "答案是".
            return content.replace("*", "").replace("：", "");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same message shape as buildImageMessages, but with a video_url part placed before the
     * question and the same fallback link when resource is empty.
     */
    private static JSONArray buildVideoMessages(String question, String resource) {
        JSONArray messages = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("role", "user");

        JSONArray content = new JSONArray();
        if (Fusion.isEmpty(resource)) {
            resource = "https://media.example/dc234b8cf7227ff765ca56dc23ebc455.mp4";
        }

        JSONObject videoObj = new JSONObject();
        videoObj.put("type", "video_url");
        
        JSONObject videoUrl = new JSONObject();
        videoUrl.put("url", OcrRequestService.appendTimestamp(resource));
        videoObj.put("video_url", videoUrl);
        
        // 关键参数：设置截取 fps 为 2
        videoObj.put("fps", 2);

        JSONObject textObj = new JSONObject();
        textObj.put("type", "text");
        textObj.put("text", question);

        content.add(videoObj);
        content.add(textObj);

        message.put("content", content);
        messages.add(message);
        return messages;
    }

    /**
     * Null when no EngineSetting is loaded; recognize treats null or empty as a missing key.
     */
    private String getApiKey() {
        EngineSetting setting = getSetting();
        return setting == null ? null : setting.getTyAppKey();
    }

    /**
     * Turns one line of a streamed reply into the text it adds: choices[0].delta.content, cleaned
     * like parseChatContent. Blank lines, the [DONE] marker, chunks without content and lines that
     * fail to parse all give null, and the reading loop skips them.
     */
    private static String parseStreamDelta(String line) {
        line = stripSsePrefix(line);
        if (line == null) {
            return null;
        }
        try {
            JSONObject body = JSON.parseObject(line);
            JSONArray choices = body == null ? null : body.getJSONArray("choices");
            if (choices == null || choices.isEmpty()) {
                return null;
            }
            JSONObject choice = choices.getJSONObject(0);
            JSONObject delta = choice.getJSONObject("delta");
            // A chunk whose delta has no content key adds nothing.
            if (delta == null || !delta.containsKey("content")) {
                return null;
            }
            String content = delta.getString("content");
            if (Fusion.isEmpty(content)) {
                return null;
            }
            return content.replace("*", "").replace("：", "");
        } catch (Exception ignored) {
            return null;
        }
    }

    private EngineSetting getSetting() {
        return DMRMBApplication.getInstance().getEngineSetting();
    }

    /**
     * Trims the line and drops a leading data: prefix. For example, "data: {...}" gives "{...}",
     * while "data: [DONE]" or an empty line gives null.
     */
    private static String stripSsePrefix(String line) {
        if (Fusion.isEmpty(line)) {
            return null;
        }
        line = line.trim();
        if (line.startsWith("data:")) {
            line = line.substring("data:".length()).trim();
        }
        if (Fusion.isEmpty(line) || "[DONE]".equals(line)) {
            return null;
        }
        return line;
    }

    public static QianyunService getInstance() {
        if (instance == null) {
            instance = new QianyunService();
        }
        return instance;
    }

    /**
     * Uses the URL from EngineSetting, trimmed, when one is set; otherwise the built-in endpoint.
     */
    private String getApiUrl() {
        EngineSetting setting = getSetting();
        if (setting != null && !Fusion.isEmpty(setting.getTyQwenApiUrl())) {
            return setting.getTyQwenApiUrl().trim();
        }
        return "https://llm-YOUR_INSTANCE_ID.cn-beijing.maas.aliyuncs.com/compatible-mode/v1/chat/completions";
    }

    /**
     * Uses the configured model name, trimmed, or the built-in default when none is set.
     */
    private String getModel() {
        EngineSetting setting = getSetting();
        if (setting != null && !Fusion.isEmpty(setting.getTyQwenModel())) {
            return setting.getTyQwenModel().trim();
        }
        return "qwen3.8-flash";
    }

    /**
     * Stops the running call, if any, and forgets it; a second cancel does nothing.
     */
    public void cancel() {
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
    }

    /**
     * Blocks until the reply is read, so it must run off the main thread. A normal run sends zero
     * or more onSpeechText calls and then ends with onError or onFinalResult. If the call is found
     * cancelled just after its response arrives, it ends with no callback at all; other
     * cancellations surface as exceptions and so as onError.
     */
    public void recognize(boolean isStream, boolean isVideo, String question, String resource,
                          List<LifeRecognizerResult> history, ResultCallback callback) {
        Log.d("TyAiService", "进入通义千问模型识别");
        String apiKey = getApiKey();
        // Without a key no request is sent, and the caller gets onError at once.
        if (Fusion.isEmpty(apiKey)) {
            callback.onError("识别引擎错误！");
            return;
        }
        // Any earlier call of the shared instance is stopped before this one replaces it in
        // activeCall.
        cancel();

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        // Video gets 300 s to connect and images 30 s; reading and writing allow 300 s either way.
        httpBuilder.connectTimeout(isVideo ? 300 : 30, TimeUnit.SECONDS);
        httpBuilder.readTimeout(300, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(300, TimeUnit.SECONDS);

        JSONObject jsonObject = new JSONObject();
        JSONArray messages = isVideo
                ? buildVideoMessages(question, resource)
                : buildImageMessages(question, resource);
        jsonObject.put("messages", messages);
        jsonObject.put("model", getModel());
        jsonObject.put("stream", isStream);
        jsonObject.put("temperature", 0.2d);
        jsonObject.put("enable_thinking", false);
        Log.d("TyAiService", "request: " + JSON.toJSONString(jsonObject));

        Request request = new Request.Builder()
                .header("Authorization", "Bearer " + apiKey)
                .post(RequestBody.create(Objects.requireNonNull(MediaType.parse("application/json")), JSON.toJSONString(jsonObject)))
                .url(getApiUrl())
                .build();
        OkHttpClient client = httpBuilder.build();
        try {
            // Checked through its own handle: cancel() from another thread nulls the shared slot.
            Call current = client.newCall(request);
            activeCall = current;
            Response response = current.execute();
            // A cancel that lands after execute returns leaves the response open, so it is closed
            // here and no callback is made.
            if (current.isCanceled()) {
                response.close();
                return;
            }
            Log.d("TyAiService", "request response: " + response.code() + "，" + response.message());
            if (response.isSuccessful() && response.body() != null) {
                if (isStream) {
                    InputStream inputStream = response.body().byteStream();
                    // Closing the reader closes the body and so frees the connection, also when a
                    // read fails.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Log.d("TyAiService", "request stream: " + line);
                            String content = parseStreamDelta(line);
                            // Lines that yield no text are skipped, so onSpeechText only ever sees
                            // non-empty pieces.
                            if (!Fusion.isEmpty(content)) {
                                callback.onSpeechText(content);
                            }
                        }
                    }
                    // Reached only after the reader hits end of stream. A failed read throws past
                    // this line into the catch, so onFinalResult is not sent then.
                    callback.onFinalResult(null);
                } else {
                    // string() reads the whole body into memory before it is parsed.
                    final String body = Objects.requireNonNull(response.body()).string();
                    String content = parseChatContent(body);
                    // An empty answer or one that fails to parse counts as a failure, and the raw
                    // body is logged.
                    if (Fusion.isEmpty(content)) {
                        Log.d("TyAiService", "request complete: " + body);
                        callback.onError("识别失败");
                    } else {
                        callback.onSpeechText(content);
                        Log.d("TyAiService", "request complete: " + content);
                        callback.onFinalResult(null);
                    }
                    response.close();
                }
            } else {
                // The error body is read only for the log; the caller gets the generic failure
                // text.
                Log.d("TyAiService", "request response: 识别失败===》" + (response.body() == null ? "" : response.body().string()));
                response.close();
                callback.onError("识别失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("TyAiService", "request: " + e.getMessage());
            callback.onError("识别失败");
        }
    }
}
