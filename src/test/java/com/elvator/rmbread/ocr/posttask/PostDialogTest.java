/*
 * Drives OcrAsyncPostDialog with three task types. A login form's parsed answer reaches
 * onComplete. A balance query with an expired token makes the dialog speak a sign-in prompt.
 * Requests to an unknown path and to an unknown host have their failures spoken with the cause.
 * The speech service is bound before each test so that spoken() records what the dialog says.
 */
package com.elvator.rmbread.ocr.posttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.push.DataResponse;
import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.main.entity.UserDataResponse;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.DMAccount;
import com.elvator.rmbread.ocr.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The posting dialogs as the account pages use them: a form posted to the backend, the answer
 * handed to the task, or the failure spoken.
 */
public class PostDialogTest extends AppTest {
    private Activity activity;
    /**
     * Set only in the login task's onComplete; the test polls it until the answer has been parsed.
     */
    private DMAccount account;

    @Before
    public void open() {
        bindSpeechApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private OcrAsyncPostDialog dialog(String message, boolean needSpeak, String... form) {
        OcrAsyncPostDialog dialog = new OcrAsyncPostDialog(activity, null, message, needSpeak);
        // The form comes as name-value pairs; an odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < form.length; i += 2) {
            dialog.setFormField(form[i], form[i + 1]);
        }
        return dialog;
    }

    @Test
    public void progressIsSpokenAndTheAnswerHandedToTheTask() throws InterruptedException {
        // needSpeak true makes the progress message the first thing spoken; the password goes as
        // the MD5 hash of the plain one.
        dialog("登录", true, "loginname", "13800000002", "password", OcrSettings.md5("123456"))
                .request("https://cloud.example:8080/cloud/api/auth/login.do", new UserDataResponseIAsyncPostTask<DMAccount>(activity) {
                    @Override
                    public void onJsonParse(String json) {
                        // onJsonParse fills the task's response before onComplete reads the user
                        // from it.
                        response = JSON.parseObject(json, new TypeReference<UserDataResponse<DMAccount>>() {});
                    }

                    @Override
                    public void onComplete() {
                        account = response.getUser();
                    }
                });
        assertEquals("正在登录", spoken().get(0));
        await(() -> account != null);
        assertEquals("13800000002", account.getLoginname());
        assertNotNull(account.getLastToken());
    }

    @Test
    public void anExpiredSignInAsksToSignInAgain() throws InterruptedException {
        // needSpeak false means no progress is spoken, so the first spoken text is the prompt for
        // the expired token.
        dialog("获取点币余额", false, "cloudId", "1", "cloudToken", "expired").request("https://life.example:8080/live/ocr/getMyBalance.do",
                new DataResponseIAsyncPostTask<User>(activity) {
                    @Override
                    public void onJsonParse(String json) {
                        response = JSON.parseObject(json, new TypeReference<DataResponse<User>>() {});
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        await(() -> !spoken().isEmpty());
        assertEquals("您还没有登录，是否去登录？，右滑确定，左滑取消", spoken().get(0));
    }

    @Test
    public void failuresAreSpokenWithTheirCause() throws InterruptedException {
        dialog("查询", false).request("https://api.example:8080/live/ocr/nothing.do", new ApiResponseIAsyncPostTask(activity) {
            @Override
            public void onComplete() {
            }
        });
        await(() -> !spoken().isEmpty());
        // The unknown path gets the request-failed cause, and the unknown host the cannot-connect
        // cause; both follow the dialog's own message.
        assertEquals("查询失败 :网络请求失败", spoken().get(0));

        dialog("查询", false).request("https://unknown.example:8080/live/ocr/getMyBalance.do", new ApiResponseIAsyncPostTask(activity) {
            @Override
            public void onComplete() {
            }
        });
        await(() -> spoken().size() > 1);
        assertEquals("查询失败 :无法连接服务器,或者服务器返回超时", spoken().get(1));
    }
}
