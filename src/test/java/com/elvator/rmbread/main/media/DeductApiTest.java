/*
 * Exercises coin charging against the backend: the remote config fetch that supplies engine
 * settings and price text, refusals without sign-in or coins, and a video charged by started
 * minutes and then refunded through the record id that the charge returned.
 */
package com.elvator.rmbread.main.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.main.entity.EngineSetting;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.rmbread.ocr.entity.MessageResult;
import com.elvator.server.BackendServer;

import org.junit.Test;

public class DeductApiTest extends AppTest {
    @Test
    public void startFetchesPriceRulesAndDecryptsEngineSettings() throws InterruptedException {
        // The app's start makes this call too; made again here, once the run has signed the app.
        DeductApi.fetchRemoteConfig();
        // The engine settings and the price text are both set asynchronously, so the test waits
        // for both.
        await(() -> app.getEngineSetting() != null && app.getCachedText() != null);
        EngineSetting setting = app.getEngineSetting();
        assertEquals(BackendServer.ENGINE_SETTING.get("hjAppKey"), setting.getHjAppKey());
        assertEquals(BackendServer.ENGINE_SETTING.get("tyQwenModel"), setting.getTyQwenModel());
        assertTrue(app.getCachedText().contains("谷歌Gemini视频理解：每分钟20点币"));
    }

    @Test
    public void chargingNeedsSignInAndCoins() {
        // The last argument is a duration in milliseconds; a picture passes 0.
        MessageResult anonymous = DeductApi.deduct(true, "GEMINI_DESCRIBING_PICTURE", "使用谷歌Gemini进行图片详细描述", 0);
        assertFalse(anonymous.isSuccessful());
        assertTrue(anonymous.getResult().startsWith("您还没有登录"));

        signIn("13800000001", "123456");
        MessageResult unpaid = DeductApi.deduct(true, "GEMINI_DESCRIBING_PICTURE", "使用谷歌Gemini进行图片详细描述", 0);
        assertFalse(unpaid.isSuccessful());
        assertTrue(unpaid.getResult().startsWith("点币余额不足"));
    }

    @Test
    public void aTopUpPaysForEachStartedMinuteAndAFailureIsRefunded() {
        signIn("13800000001", "123456");
        BackendServer.recharge("13800000001", 100);
        // 90 000 ms is 1.5 minutes, so two started minutes at 20 coins each: 40 charged and 60 of
        // 100 left.
        MessageResult charged = DeductApi.deduct(true, "GEMINI_DESCRIBING_VIDEO", "使用谷歌Gemini 大模型进行视频理解", 90_000);
        assertTrue(charged.isSuccessful());
        LifeRecognizerResult charge = JSON.parseObject(charged.getResult(), LifeRecognizerResult.class);
        assertEquals(40, charge.getMoney());
        assertEquals(60, charge.getBalance());

        // The refund gives back the charged 40 using the charge's own record id, restoring the
        // balance to 100.
        LifeRecognizerResult refund = DeductApi.refundDeduct(charge.getDeductRecordId(), charge.getMoney(), "GEMINI_DESCRIBING_VIDEO");
        assertEquals(40, refund.getMoney());
        assertEquals(100, refund.getBalance());
    }
}
