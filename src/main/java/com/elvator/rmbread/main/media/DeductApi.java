/*
 * Talks to the OCR billing service with blocking OkHttp calls: deduct charges for a recognition,
 * refundDeduct returns a charge, and fetchRemoteConfig loads engine settings and price rules in
 * the background. deduct and refundDeduct run on the caller's thread and read the login from
 * OcrSettings.getUser(). They post forms that carry cloudId and cloudToken, then parse a
 * DataResponse envelope in which code 200 means success. refundDeduct accepts a deductRecordId,
 * the same field that is logged from a deduct result. fetchRemoteConfig stores its results on the
 * DMRMBApplication instance, and both billing calls write the shared static deductStarted.
 */
package com.elvator.rmbread.main.media;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.push.DataResponse;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.main.entity.EngineSetting;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.rmbread.ocr.entity.MessageResult;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.rmbread.ocr.helper.SignatureCrypto;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DeductApi {

    /**
     * Shared flag, set to true by both deduct and refundDeduct just before their request is sent.
     */
    public static boolean deductStarted = true;
    /**
     * Refunds a charge identified by deductRecordId, or by money plus type, and returns the
     * server's LifeRecognizerResult with the refunded amount and balance. It returns null on
     * skipped input, a missing login, an HTTP error, a non-200 code or any exception.
     */
    public static LifeRecognizerResult refundDeduct(int deductRecordId, int money, String type) {
        // Skips when there is no record id and either money or type is missing: id 0, money 5 and
        // an empty type skips; id 0, money 5 and a set type proceeds; id 7 always proceeds.
        if ((deductRecordId <= 0) && (money <= 0 || Fusion.isEmpty(type))) {
            Log.w("RecognizeDeductRecord", "refund skip: deductRecordId=" + deductRecordId
                    + ", money=" + money + ", type=" + type);
            return null;
        }
        User user = OcrSettings.getUser();
        String cloudToken = user.getCloudToken();
        if (Fusion.isEmpty(cloudToken)) {
            Log.w("RecognizeDeductRecord", "refund skip: cloudToken empty");
            return null;
        }
        FormBody.Builder builder = new FormBody.Builder()
                .add("cloudId", String.valueOf(user.getCloudId()))
                .add("cloudToken", cloudToken);
        // Only positive or non-empty values are added, so the server receives just the identifiers
        // actually supplied.
        if (deductRecordId > 0) {
            builder.add("deductRecordId", String.valueOf(deductRecordId));
        }
        if (!Fusion.isEmpty(type)) {
            builder.add("type", type);
        }
        if (money > 0) {
            builder.add("money", String.valueOf(money));
        }
        FormBody body = builder.build();
        Log.d("RecognizeDeductRecord", "refund request: deductRecordId=" + deductRecordId
                + ", money=" + money + ", type=" + type);
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.connectTimeout(30, TimeUnit.SECONDS);
        httpBuilder.readTimeout(30, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(30, TimeUnit.SECONDS);
        Request request = new Request.Builder()
                .post(body)
                .url("https://api.example:8080/service/ocr/recognizeDeductRefund.do")
                .build();
        OkHttpClient client = httpBuilder.build();
        try {
            deductStarted = true;
            Response response = client.newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                String jsonStr = Objects.requireNonNull(response.body()).string();
                // The anonymous TypeReference keeps the generic type
                // DataResponse<LifeRecognizerResult> at runtime, so fastjson fills the nested
                // object.
                DataResponse<LifeRecognizerResult> dataResponse = JSON.parseObject(jsonStr, new TypeReference<DataResponse<LifeRecognizerResult>>() {});
                if (dataResponse != null && dataResponse.getCode() == 200) {
                    LifeRecognizerResult refundResult = dataResponse.getObject();
                    // The result object may be null even with code 200, so the log falls back to
                    // 0.
                    Log.d("RecognizeDeductRecord", "refund ok: refunded=" + (refundResult == null ? 0 : refundResult.getMoney())
                            + ", balance=" + (refundResult == null ? 0 : refundResult.getBalance()));
                    return refundResult;
                }
                Log.e("RecognizeDeductRecord", "refund api error: code=" + (dataResponse == null ? "null" : dataResponse.getCode())
                        + ", msg=" + (dataResponse == null ? jsonStr : dataResponse.getResult()));
            } else {
                // The error body is read for the log before the response is closed.
                String errorBody = response.body() != null ? response.body().string() : "";
                Log.e("RecognizeDeductRecord", "refund http error: code=" + response.code() + ", body=" + errorBody);
                response.close();
            }
        } catch (Exception e2) {
            Log.e("RecognizeDeductRecord", "refundRecognizeFailure", e2);
        }
        return null;
    }

    /**
     * 扣费接口
     */
    public static MessageResult deduct(boolean isConfirm, String type, String recognizeType, int timeLen) {

        // Charges the user for one recognition, and every outcome is a MessageResult: failures
        // carry a user-facing message, and success carries the deduct result as JSON text. The
        // login is checked first, so no request is sent without a cloud token.
        User user = OcrSettings.getUser();
        String cloudToken = user.getCloudToken();
        if (Fusion.isEmpty(cloudToken)) {
            return new MessageResult("您还没有登录示例账号，请到我的中登录示例账号后再使用此功能！", false);
        }

        String unitValue = null;
        if (timeLen > 0) {
            // timeLen is in milliseconds and is rounded up to whole minutes: 61000 ms gives
            // ceil(1.017) = 2, and 60000 ms gives 1. Dividing by a double keeps the fraction that
            // integer division would drop.
            int minutes = (int) Math.ceil(timeLen / 60000d);
            unitValue = String.valueOf(minutes);
        }

        // force carries isConfirm as the text "true" or "false".
        FormBody.Builder builder = new FormBody.Builder()
                .add("force", String.valueOf(isConfirm))
                .add("cloudId", String.valueOf(user.getCloudId()))
                .add("cloudToken", cloudToken)
                .add("type", type)
                .add("title", recognizeType);
        // unitValue is sent only when timeLen was positive.
        if (!Fusion.isEmpty(unitValue)) {
            builder.add("unitValue", unitValue);
        }
        FormBody body = builder.build();

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.connectTimeout(30, TimeUnit.SECONDS);
        httpBuilder.readTimeout(300, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(300, TimeUnit.SECONDS);
        Request request = new Request.Builder()
                .post(body)
                .url("https://api.example:8080/service/ocr/recognizeDeduct.do")
                .build();
        OkHttpClient client = httpBuilder.build();

        String jsonStr;
        try {
            deductStarted = true;
            Response response = client.newCall(request).execute();
            // A non-2xx status or a missing body closes the response and fails with a fixed
            // message.
            if (!response.isSuccessful() || response.body() == null) {
                response.close();
                return new MessageResult("识别出错，检查用户信息失败", false);
            }
            jsonStr = Objects.requireNonNull(response.body()).string();
            DataResponse<LifeRecognizerResult> dataResponse = JSON.parseObject(jsonStr, new TypeReference<DataResponse<LifeRecognizerResult>>() {});
            if (dataResponse == null) {
                return new MessageResult("识别出错，检查用户信息失败", false);
            }
            if (dataResponse.getCode() != 200) {
                // Passes the server's own message and code through in the MessageResult.
                return new MessageResult(dataResponse.getResult(), false, dataResponse.getCode());
            }
            LifeRecognizerResult deductResult = dataResponse.getObject();
            if (deductResult != null) {
                Log.d("RecognizeDeductRecord", "checkDeduct ok: deductRecordId=" + deductResult.getDeductRecordId()
                        + ", money=" + deductResult.getMoney() + ", balance=" + deductResult.getBalance());
            }
            // On success the message field holds the deduct result serialized back to JSON, which
            // the caller must parse to get deductRecordId, money and balance.
            return new MessageResult(JSON.toJSONString(deductResult), true);
        } catch (Exception e2) {
            e2.printStackTrace();
            return new MessageResult("网络异常，检查用户信息失败", false);
        }
    }

    /**
     * Loads engine settings and then price rules on one background thread and stores both on the
     * DMRMBApplication instance. It returns at once and reports nothing to the caller.
     */
    public static void fetchRemoteConfig() {
        // A new thread is needed because execute() blocks, and Android disallows network calls on
        // the main thread.
        new Thread(() -> {
            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            httpBuilder.connectTimeout(30, TimeUnit.SECONDS);
            httpBuilder.readTimeout(300, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(300, TimeUnit.SECONDS);
            Request request = new Request.Builder()
                    .get()
                    .url("https://api.example:8080/service/ocr/getRecognizerEngineSetting.do")
                    .build();
            OkHttpClient client = httpBuilder.build();

            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String bodyStr = Objects.requireNonNull(response.body()).string();
                    response.close();

                    // The named TypeReference subclass keeps the generic type DataResponse<String>
                    // for fastjson.
                    DataResponse<String> dataResponse = JSON.parseObject(bodyStr, new EngineSettingTypeRef());
                    if (dataResponse.getCode() == 200) {
                        String base64EngineSetting = dataResponse.getObject();
                        // The payload string is decrypted with a key from
                        // SignatureCrypto.computeChecksum(3) and then parsed into EngineSetting.
                        String decryptedData = SignatureCrypto.decrypt(base64EngineSetting, SignatureCrypto.computeChecksum(3));
                        EngineSetting engineSetting = Utils.parseObject(decryptedData, EngineSetting.class);
                        DMRMBApplication.getInstance().setEngineSetting(engineSetting);
                    }
                } else {
                    response.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            // Price rules are fetched in their own try block, so an engine-setting failure does
            // not stop this request.
            OkHttpClient.Builder priceRuleHttpBuilder = new OkHttpClient.Builder();
            priceRuleHttpBuilder.connectTimeout(30, TimeUnit.SECONDS);
            priceRuleHttpBuilder.readTimeout(300, TimeUnit.SECONDS);
            priceRuleHttpBuilder.writeTimeout(300, TimeUnit.SECONDS);
            Request priceRuleRequest = new Request.Builder()
                    .get()
                    .url("https://api.example:8080/service/ocr/getRecognizerPriceRule.do")
                    .build();
            OkHttpClient priceRuleClient = priceRuleHttpBuilder.build();

            try {
                Response response = priceRuleClient.newCall(priceRuleRequest).execute();
                if (response.isSuccessful() && response.body() != null) {
                    String bodyStr = Objects.requireNonNull(response.body()).string();
                    response.close();

                    DataResponse<String> dataResponse = JSON.parseObject(bodyStr, new PriceRuleTypeRef());
                    if (dataResponse.getCode() == 200) {
                        // The price-rule payload is stored as raw text, with no decryption or
                        // parsing.
                        DMRMBApplication.getInstance().setCachedText(dataResponse.getObject());
                    }
                } else {
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
