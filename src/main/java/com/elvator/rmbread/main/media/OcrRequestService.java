/*
 * Starts image and video recognition jobs and delivers their text to callers through
 * ResultCallback or Action2. Each job does its blocking work inside Observable.create on the io
 * scheduler and hands results to an Observer on the Android main thread, though some methods call
 * the callback directly from the worker. The Qianyun and Gemini paths upload or reuse media,
 * deduct a charge, then stream the model's answer through a bridging callback that refunds the
 * charge on failure. Only the captioning job from recognizeBitmap is tracked, through the static
 * disposable and the camera busy flag, so that it can be cancelled.
 */
package com.elvator.rmbread.main.media;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.caption.ImageCaptioner;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.main.callback.ResultCallback;
import com.elvator.rmbread.main.recognition.ImageUtils;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.rmbread.ocr.entity.MessageResult;
import com.elvator.rmbread.ocr.enumrate.EngineType;
import com.elvator.rmbread.ocr.enumrate.OcrType;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;

import ocr.engine.lite.core.local.impl.LocalOcrEngine;
import ocr.model.text.OcrLine;
import rx.functions.Action1;
import rx.functions.Action2;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OcrRequestService {

    /**
     * Holds the subscription of the current recognizeBitmap job. It is set in onSubscribe and
     * cleared on error, completion or cancelRecognition, so at most one such job is tracked at a
     * time.
     */
    private static Disposable disposable;

    /**
     * Adds a t query parameter with the current time in milliseconds to http or https URLs, using
     * & when a ? is already present. For example, a URL ending in ?a=1 gets &t=<millis>, and one
     * without ? gets ?t=<millis>. Empty or non-URL strings come back unchanged.
     */
    public static String appendTimestamp(String url) {
        if (Fusion.isEmpty(url)) {
            return url;
        }
        if (!isUrl(url)) {
            return url;
        }
        long timestamp = System.currentTimeMillis();
        if (url.contains("?")) {
            return url + "&t=" + timestamp;
        } else {
            return url + "?t=" + timestamp;
        }
    }

    /**
     * Stops the tracked captioning job and clears busy, then asks each service singleton to
     * cancel. The jobs from recognizeImage and the describe methods keep no subscription in this
     * class, so these service cancel calls are the only way this method reaches them.
     */
    public static void cancelAll() {
        cancelRecognition();
        GeminiService.getInstance().cancel();
        QianyunService.getInstance().cancel();
        CloudOcrService.getInstance().cancel();
        RecognizerService.getInstance().cancel();
    }

    /**
     * Captions the bitmap off the main thread. It reports (true, text) once, or (false, null) when
     * no text came. The busy flag doubles as a cancel marker, because results are delivered only
     * while it stays set. The bitmap is recycled when captioning ends, so the caller must not use
     * it afterwards.
     */
    public static void recognizeBitmap(Bitmap bitmap, Action2<Boolean, String> callback) {
        // Cancelling first disposes any earlier captioning job and clears busy, so that job can no
        // longer report before busy is set again for this one.
        cancelRecognition();
        CameraRecorder.getInstance().setBusy(true);
        Observable.<String>create(emitter -> {
            try {
                try {
                    String text = new ImageCaptioner().caption(bitmap, true);
                    if (!TextUtils.isEmpty(text)) {
                        emitter.onNext(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    emitter.onError(e);
                } finally {
                    // The recycle sits in finally so the bitmap is released whether captioning
                    // returned text, returned empty or threw.
                    bitmap.recycle();
                }
                emitter.onComplete();
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Stored so that cancelRecognition can dispose this job.
                disposable = d;
            }

            @Override
            public void onNext(String text) {
                // A cleared busy flag means cancelRecognition ran, so late text is dropped instead
                // of reported.
                if (!CameraRecorder.getInstance().isBusy()) {
                    return;
                }
                callback.call(true, text);
                // The text ends the request: clearing busy frees the camera and keeps the
                // completion handler from reporting a failure after it.
                CameraRecorder.getInstance().setBusy(false);
            }

            @Override
            public void onError(Throwable e) {
                // An error reports nothing to the callback; it only releases the tracked job and
                // the camera.
                disposable = null;
                CameraRecorder.getInstance().setBusy(false);
            }

            @Override
            public void onComplete() {
                disposable = null;
                // Busy is still set only when no text came and nothing cancelled, which is then
                // reported as (false, null).
                if (CameraRecorder.getInstance().isBusy()) {
                    callback.call(false, null);
                }
            }
        });
    }

    /**
     * The engine decides the source. Every branch ends in either an emitted error or an emitted
     * result followed by onComplete().
     */
    public static void recognizeImage(EngineType engineType, String path, int cmdId, ResultCallback callback) {
        // Runs on io. The local engine reads the file path, while the cloud branches send the file
        // Base64-encoded. Any thrown exception, including a failed file read or an unexpected
        // entity type, is replaced by a fixed server-busy message, so the cause survives only in
        // the printed stack trace.
        Observable.<String>create(emitter -> {
            try {
                switch (engineType) {
                    case local:
                        // The engine is a shared singleton, so the synchronized block below
                        // serialises every call of this method that takes the local branch.
                        LocalOcrEngine engine = LocalOcrEngine.getInstance();
                        // Locks the engine instance, so loading this path and reading its
                        // lines happen as one step for any caller locking the same instance.
                        synchronized (engine) {
                            engine.detect(path);
                            if (engine.hasResult()) {
                                List<OcrLine> lines = engine.getResults();
                                StringBuilder builder = new StringBuilder();
                                for (OcrLine line : lines) {
                                    String text = line.getText();
                                    if (!TextUtils.isEmpty(text)) {
                                        // Keeps only non-empty lines whose score exceeds 0.7. Each
                                        // kept line ends with a newline, e.g. "A" and "B" give
                                        // "A\nB\n".
                                        if (line.getScore() > 0.7f) {
                                            builder.append(text).append("\n");
                                        }
                                    }
                                }
                                if (builder.length() > 0) {
                                    emitter.onNext(builder.toString());
                                    emitter.onComplete();
                                    return;
                                }
                            }
                        }
                        // Reached when there is no result or no line passed the filter.
                        emitter.onError(new Exception("没有识别到结果！"));
                        break;
                    case baidu: {
                        //OCR识别
                        if (!Utils.isNetworkAvailable()) {
                            emitter.onError(new Exception("当前没有可用的网络"));
                            return;
                        }
                        // cmdId picks the OcrType, and the enum's name is sent as the recognition
                        // type.
                        OcrType ocrType = OcrType.findOcrTypeByCmdId(cmdId);
                        String base64Data = ImageUtils.fileToBase64(path);
                        Object object = RecognizerService.getInstance().recognize(base64Data, ocrType.name(), null).getEntity();
                        // The entity is either a MessageResult whose result is the error text, or
                        // a LifeRecognizerResult whose result is the recognized text.
                        if (object instanceof MessageResult) {
                            MessageResult messageResult = (MessageResult) object;
                            emitter.onError(new Exception(messageResult.getResult()));
                            return;
                        } else {
                            emitter.onNext(((LifeRecognizerResult) object).getResult());
                        }
                        emitter.onComplete();
                    }
                    break;
                    case tengxun: {
                        if (!Utils.isNetworkAvailable()) {
                            emitter.onError(new Exception("当前没有可用的网络"));
                            return;
                        }
                        String base64Data = ImageUtils.fileToBase64(path);
                        MessageResult result = CloudOcrService.getInstance().recognizeImage(base64Data);
                        // On failure the result text becomes the error message, and the return
                        // skips onComplete.
                        if (result.isSuccessful()) {
                            emitter.onNext(result.getResult());
                        } else {
                            emitter.onError(new Exception(result.getResult()));
                            return;
                        }
                        emitter.onComplete();
                    }
                    break;
                    case vivo: {
                        if (!Utils.isNetworkAvailable()) {
                            emitter.onError(new Exception("当前没有可用的网络"));
                            return;
                        }
                        String base64Data = ImageUtils.fileToBase64(path);
                        // This branch makes the same CloudOcrService request and handles it the
                        // same way as the tengxun branch.
                        MessageResult result = CloudOcrService.getInstance().recognizeImage(base64Data);
                        if (result.isSuccessful()) {
                            emitter.onNext(result.getResult());
                        } else {
                            emitter.onError(new Exception(result.getResult()));
                            return;
                        }
                        emitter.onComplete();
                    }
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(new Exception("服务器繁忙，请稍后再试"));
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String text) {
                // Text arrives at most once per request, and onFinalResult below then gets null.
                // Callers must therefore take the text from onSpeechText.
                callback.onSpeechText(text);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onComplete() {
                Log.d("Fusion", "Enter into this onComplete");
                callback.onFinalResult(null);
            }
        });
    }

    /**
     * Streams a chat answer about an image from CloudOcrService. PlainCallback turns the service's
     * callbacks into emitter events, and the observer forwards each chunk as it arrives and then
     * the joined text. For example, chunks "ab" then "c" give onSpeechText("ab"),
     * onSpeechText("c") and onFinalResult("abc").
     */
    public static void streamRecognize(String imageBase64, List<LifeRecognizerResult> messages, String prompt, ResultCallback callback) {
        Observable.<String>create(emitter -> {
            try {
                if (!Utils.isNetworkAvailable()) {
                    emitter.onError(new Exception("当前没有可用的网络"));
                    return;
                }
                // The lambda returns without terminating the stream, so it ends only when the
                // service calls onFinalResult or onError on PlainCallback.
                CloudOcrService.getInstance().streamChat(imageBase64, messages, prompt, new PlainCallback(emitter));
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    emitter.onError(e);
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

            // The accumulator lives in the anonymous observer, so each call starts from an empty
            // string.
            private String text = "";

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String chunk) {
                text += chunk;
                callback.onSpeechText(chunk);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onComplete() {
                callback.onFinalResult(text);
            }
        });
    }

    /**
     * Charges for and runs a Qianyun description of a picture or video. A local file is checked on
     * the calling thread, and a problem is reported synchronously through callback.onError. Then,
     * on io, the media is uploaded or reused, the charge is deducted using duration, and the
     * model's chunks are streamed back. onProgress with the new balance is called directly from
     * the worker thread, not through the main-thread observer.
     */
    public static void describeWithQianyun(boolean isVideo, String prompt, String path, String url, int duration, List<LifeRecognizerResult> messages, ResultCallback callback) {
        if (isLocalFile(url, path)) {
            File file = new File(path);
            if (!file.exists()) {
                callback.onError("视频文件不存在");
                return;
            }
            // 150 * 1024 * 1024 is 157,286,400 bytes; uploadVideo checks the same limit again on
            // the worker.
            if (file.length() > 150 * 1024 * 1024) {
                callback.onError("视频文件过大");
                return;
            }
        }

        // This is an array because the lambda may capture only effectively final locals, yet the
        // values are filled in later. Slot 0 gets the deduction record id and slot 1 the money,
        // both zero until the deduction succeeds.
        int[] counts = new int[2];
        final String type = isVideo ? "QIANYUN_DESCRIBING_VIDEO" : "QIANYUN_DESCRIBING_PICTURE";

        Observable.<String>create(emitter -> {
            try {
                if (!Utils.isNetworkAvailable()) {
                    emitter.onError(new Exception("当前没有可用的网络"));
                    return;
                }

                // The upload runs before the deduction, so an upload failure throws into the catch
                // below while both counts are still zero.
                String resultUrl = uploadVideo(path, url, callback);

                MessageResult messageResult = DeductApi.deduct(true, type, "使用通义千问进行" + (isVideo ? "视频理解" : "图片详细描述"), duration);
                // A failed deduction charged nothing, so the error is emitted without a refund.
                if (!messageResult.isSuccessful()) {
                    emitter.onError(new Exception(messageResult.getResult()));
                    return;
                }
                LifeRecognizerResult result = Utils.parseObject(messageResult.getResult(), LifeRecognizerResult.class);
                // If the result cannot be parsed, both counts stay zero and the balance update is
                // skipped.
                counts[0] = result == null ? 0 : result.getDeductRecordId();
                counts[1] = result == null ? 0 : result.getMoney();

                if (result != null) {
                    callback.onProgress(result.getBalance());
                }

                // The prompt gets a fixed suffix asking for a Chinese answer. QianyunCallback
                // forwards chunks and completion, and on error it refunds using counts.
                QianyunService.getInstance().recognize(true, isVideo, prompt + "，请用中文回答", resultUrl, messages, new QianyunCallback(emitter, counts, type, callback));
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    // The refund runs before the error is emitted, so its onProgress call on this
                    // worker comes before the observer's onError on the main thread.
                    refundDeduction(e.getMessage(), counts[0], counts[1], type, callback);
                    emitter.onError(e);
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

            private String text = "";

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String chunk) {
                text += chunk;
                callback.onSpeechText(chunk);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onComplete() {
                callback.onFinalResult(text);
            }
        });
    }

    /**
     * Follows the same flow as describeWithQianyun, against GeminiService and with its own charge
     * types. When failureCallback is given, it also receives the message of a failed deduction. It
     * runs on the io worker right after the error is emitted, while the observer reports the same
     * error later on the main thread.
     */
    public static void describeWithGemini(boolean isVideo, String prompt, String path, String url, int duration, List<LifeRecognizerResult> messages, ResultCallback callback, Action1<String> failureCallback) {
        if (isLocalFile(url, path)) {
            File file = new File(path);
            if (!file.exists()) {
                callback.onError("视频文件不存在");
                return;
            }
            if (file.length() > 150 * 1024 * 1024) {
                callback.onError("视频文件过大");
                return;
            }
        }

        int[] counts = new int[2];
        final String type = isVideo ? "GEMINI_DESCRIBING_VIDEO" : "GEMINI_DESCRIBING_PICTURE";

        Observable.<String>create(emitter -> {
            try {
                if (!Utils.isNetworkAvailable()) {
                    emitter.onError(new Exception("当前没有可用的网络"));
                    return;
                }

                String resultUrl = uploadVideo(path, url, callback);

                MessageResult messageResult = DeductApi.deduct(true, type, "使用谷歌Gemini 大模型进行" + (isVideo ? "视频理解" : "图片详细描述"), duration);
                if (!messageResult.isSuccessful()) {
                    emitter.onError(new Exception(messageResult.getResult()));
                    if (failureCallback != null) {
                        failureCallback.call(messageResult.getResult());
                    }
                    return;
                }
                LifeRecognizerResult result = Utils.parseObject(messageResult.getResult(), LifeRecognizerResult.class);
                counts[0] = result == null ? 0 : result.getDeductRecordId();
                counts[1] = result == null ? 0 : result.getMoney();

                if (result != null) {
                    callback.onProgress(result.getBalance());
                }

                GeminiService.getInstance().chat(true, isVideo, prompt + "，请用中文回答", resultUrl, messages, new GeminiCallback(emitter, counts, type, callback));
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    refundDeduction(e.getMessage(), counts[0], counts[1], type, callback);
                    emitter.onError(e);
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

            private String text = "";

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String chunk) {
                text += chunk;
                callback.onSpeechText(chunk);
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onComplete() {
                callback.onFinalResult(text);
            }
        });
    }

    /**
     * Only url decides: path is not read, and a blank or non-http(s) url counts as a local file.
     */
    private static boolean isLocalFile(String url, String path) {
        return !isUrl(url);
    }

    private static String uploadVideo(String path, String url, ResultCallback callback) throws Exception {
        Log.d("OcrRequestService", "cloudMedia local=" + path + " requestUrl=" + (Fusion.isEmpty(url) ? "(空)" : url));
        if (isUrl(url)) {
            if (isCloudUrlReachable(url)) {
                Log.d("OcrRequestService", "cloudMedia -> 跳过上传(已有URL)");
                return url;
            }
            Log.d("OcrRequestService", "cloudMedia -> 已有URL但Content-Type不可用，改走固定路径重传");
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new Exception("视频文件不存在");
        }

        if (file.length() > 150 * 1024 * 1024) {
            throw new Exception("视频文件过大");
        }

        String target = buildCloudPath(path);
        String resultUrl = "https://media.example/" + target;
        long localSize = file.length();

        S3Uploader uploader = new S3Uploader("dmmarket");
        long remoteSize = uploader.getObjectSize(target);
        // A matching size alone is not enough; the URL must also answer with a media Content-Type,
        // otherwise the file is uploaded again.
        if (remoteSize == localSize && isCloudUrlReachable(resultUrl)) {
            Log.d("OcrRequestService", "cloudMedia -> 跳过上传(云端已存在) target=" + target + " size=" + localSize);
            if (callback != null) {
                callback.onPartialResult(resultUrl);
            }
            return resultUrl;
        }

        Log.d("OcrRequestService", "cloudMedia -> 开始上传 target=" + target + " localSize=" + localSize + " remoteSize=" + remoteSize);
        if (uploader.upload(target, file) != 1) {
            throw new Exception("视频上传失败，请重试");
        }
        Log.d("OcrRequestService", "cloudMedia -> 上传完成 " + resultUrl);
        if (callback != null) {
            callback.onPartialResult(resultUrl);
        }
        return resultUrl;
    }

    private static String buildCloudPath(String path) {
        // Keeps the text after the last '/', or the whole path when there is none, because
        // lastIndexOf then gives -1 and the substring starts at 0. For example, "/sdcard/v/a.mp4"
        // gives "rmb/video/<cloudId>/a.mp4".
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        return "rmb/video/" + OcrSettings.getUser().getCloudId() + "/" + fileName;
    }

    private static boolean isUrl(String url) {
        return !Fusion.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    private static boolean isCloudUrlReachable(String cloudUrl) {
        // A failed HEAD request gives a null type, which is passed to MimeType.isMediaMimeType as
        // it is.
        String contentType = fetchContentType(cloudUrl);
        Log.d("OcrRequestService", "cloudMedia HEAD " + cloudUrl + " type=" + contentType);
        return MimeType.isMediaMimeType(contentType);
    }

    /**
     * Builds a new client per call with 15-second connect and read timeouts and sends a HEAD
     * request. It returns the Content-Type header, or null when the header is absent or the call
     * throws; try-with-resources closes the response.
     */
    private static String fetchContentType(String cloudUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(cloudUrl).head().build();
        try (Response response = client.newCall(request).execute()) {
            return response.header("Content-Type");
        } catch (Exception e) {
            Log.d("OcrRequestService", "cloudMedia HEAD fail " + e.getMessage());
            return null;
        }
    }

    /**
     * Clears busy even when nothing is running, which also blocks any later text from
     * recognizeBitmap.
     */
    public static void cancelRecognition() {
        // Because of the isDisposed check, repeated calls do nothing more; the field and busy flag
        // are cleared either way.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
        CameraRecorder.getInstance().setBusy(false);
    }

    /**
     * Gives back the charge for deductRecordId unless the message contains the fixed cancel text,
     * in which case nothing is refunded; a null message does not count as a match. onProgress
     * receives the new balance only when the refund result is non-null and its money is above
     * zero. Callers run this on worker threads, so onProgress runs there too.
     */
    static void refundDeduction(String message, int deductRecordId, int money, String type, ResultCallback callback) {
        if (message != null && message.contains("取消识别")) {
            return;
        }
        LifeRecognizerResult refund = DeductApi.refundDeduct(deductRecordId, money, type);
        if (refund != null && refund.getMoney() > 0) {
            if (callback != null) {
                callback.onProgress(refund.getBalance());
            }
        }
    }

    /**
     * Sends the image and prompt to RecognizerService as an XF_DESCRIBING_PICTURE request and
     * emits at most one result. The observer passes that result to onSpeechText as JSON, while
     * onFinalResult gets text built from the result's toString.
     */
    public static void describePictureXunfei(String imageBase64, String prompt, ResultCallback callback) {
        Observable.<LifeRecognizerResult>create(emitter -> {
            try {
                if (!Utils.isNetworkAvailable()) {
                    emitter.onError(new Exception("当前没有可用的网络"));
                    return;
                }
                Object object = RecognizerService.getInstance().recognize(imageBase64, "XF_DESCRIBING_PICTURE", prompt).getEntity();
                if (object instanceof MessageResult) {
                    MessageResult messageResult = (MessageResult) object;
                    emitter.onError(new Exception(messageResult.getResult()));
                } else {
                    emitter.onNext(((LifeRecognizerResult) object));
                    emitter.onComplete();
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<LifeRecognizerResult>() {

            private String text = "";

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(LifeRecognizerResult result) {
                text += result;
                callback.onSpeechText(JSON.toJSONString(result));
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onComplete() {
                callback.onFinalResult(text);
            }
        });
    }

}
