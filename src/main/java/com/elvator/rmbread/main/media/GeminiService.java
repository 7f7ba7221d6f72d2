/*
 * chat checks the engine settings, builds the contents array and posts it with the key header. It
 * then reads either server-sent event lines or one JSON answer and hands the text to the callback,
 * all on the caller's thread, since execute blocks. The call in progress is kept in activeCall so
 * cancel can abort it, and every new chat cancels the previous one first.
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

/**
 * Google Gemini's multimodal chat on a picture or video at a public URL, keyed with the engine
 * settings' hjAppKey and model. The media goes with the first turn, then each earlier question and
 * answer, then the new prompt. Streamed text arrives through onSpeechText and the end through
 * onFinalResult(null); a cancelled call ends in onError("取消识别"), which is not refunded.
 */
public class GeminiService {
    private static GeminiService instance;
    /**
     * Set just before execute and cleared only by cancel, not when a call finishes.
     */
    private Call activeCall;

    public static GeminiService getInstance() {
        if (instance == null) {
            instance = new GeminiService();
        }
        return instance;
    }

    public void cancel() {
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
    }

    /**
     * One entry of contents: turn("model", [{"text":"a1"}]) gives
     * {"role":"model","parts":[{"text":"a1"}]}.
     */
    private static JSONObject turn(String role, JSONArray parts) {
        JSONObject turn = new JSONObject();
        turn.put("role", role);
        turn.put("parts", parts);
        return turn;
    }

    private static JSONObject text(String text) {
        JSONObject part = new JSONObject();
        part.put("text", text);
        return part;
    }

    /**
     * The text of one answer, or of one streamed chunk of it: the parts of the first candidate.
     */
    private static String parseText(String json) {
        // Any absent field or non-JSON text gives null, which callers treat as empty. The parts'
        // texts join with no separator and asterisks are removed, so parts "a*b" and "c" give
        // "abc".
        try {
            JSONObject content = JSON.parseObject(json).getJSONArray("candidates").getJSONObject(0).getJSONObject("content");
            StringBuilder text = new StringBuilder();
            for (Object part : content.getJSONArray("parts")) {
                text.append(((JSONObject) part).getString("text"));
            }
            return text.toString().replace("*", "");
        } catch (Exception ignored) {
            return null;
        }
    }

    public void chat(boolean isStream, boolean isVideo, String prompt, String mediaUrl,
                     List<LifeRecognizerResult> history, ResultCallback callback) {
        EngineSetting setting = DMRMBApplication.getInstance().getEngineSetting();
        // Fails before cancel is reached, so a call already running is left going.
        if (setting == null || Fusion.isEmpty(setting.getHjAppKey())) {
            callback.onError("识别引擎错误！");
            return;
        }
        cancel();
        JSONObject media = new JSONObject();
        // Only mp4 video or JPEG image is declared, whatever the URL holds, and the media is
        // referenced by its URL rather than sent in the body.
        media.put("mime_type", isVideo ? "video/mp4" : "image/jpeg");
        media.put("file_uri", mediaUrl);
        JSONObject mediaPart = new JSONObject();
        mediaPart.put("file_data", media);

        JSONArray contents = new JSONArray();
        JSONArray parts = new JSONArray();
        parts.add(mediaPart);
        // Entries without a result are dropped along with their question. Example: entries
        // (q1,a1),(q2,a2) and prompt p give user[media,q1], model[a1], user[q2], model[a2],
        // user[p]; with no usable entries there is one turn, user[media,p].
        for (LifeRecognizerResult r : history) {
            if (Fusion.isEmpty(r.getResult())) {
                continue;
            }
            if (!Fusion.isEmpty(r.getQuestion())) {
                parts.add(text(r.getQuestion()));
            }
            contents.add(turn("user", parts));
            JSONArray answer = new JSONArray();
            answer.add(text(r.getResult()));
            contents.add(turn("model", answer));
            // A fresh parts array starts the next user turn, so only the first user turn carries
            // the media.
            parts = new JSONArray();
        }
        parts.add(text(prompt));
        contents.add(turn("user", parts));
        JSONObject body = new JSONObject();
        body.put("contents", contents);

        // An empty model setting falls back to the default; a set one is trimmed so stray spaces
        // do not end up in the url path.
        String model = Fusion.isEmpty(setting.getHjGeminiModel()) ? "gemini-2.5-flash" : setting.getHjGeminiModel().trim();
        String url = "https://generativelanguage.googleapis.com/v1beta/models/" + model
                + (isStream ? ":streamGenerateContent?alt=sse" : ":generateContent");
        Request request = new Request.Builder()
                .header("x-goog-api-key", setting.getHjAppKey())
                .post(RequestBody.create(Objects.requireNonNull(MediaType.parse("application/json")), body.toJSONString()))
                .url(url)
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(isVideo ? 300 : 30, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();
        Call call = client.newCall(request);
        activeCall = call;
        // try-with-resources closes the response on every path, the early returns included.
        try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.d("GeminiService", "request response: " + response.code());
                callback.onError("识别失败");
                return;
            }
            if (isStream) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Event lines look like "data: {json}"; the prefix is cut and spaces are
                    // trimmed, while other lines, such as blank separators, are skipped.
                    if (line.startsWith("data:")) {
                        String chunk = parseText(line.substring("data:".length()).trim());
                        if (!Fusion.isEmpty(chunk)) {
                            callback.onSpeechText(chunk);
                        }
                    }
                }
            } else {
                String answer = parseText(response.body().string());
                // An empty non-stream answer counts as an error and skips onFinalResult, whereas a
                // stream that yields no text still ends with onFinalResult.
                if (Fusion.isEmpty(answer)) {
                    callback.onError("识别失败");
                    return;
                }
                callback.onSpeechText(answer);
            }
            callback.onFinalResult(null);
        } catch (Exception e) {
            Log.d("GeminiService", "request: " + e.getMessage());
            // cancel makes execute or readLine throw, and isCanceled tells that case apart from a
            // network or parse failure.
            callback.onError(call.isCanceled() ? "取消识别" : "识别失败");
        }
    }
}
