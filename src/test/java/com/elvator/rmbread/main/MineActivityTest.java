/*
 * Tests the Mine page's account actions against the test backend server. Signing in can happen by
 * name and password, by a sign-in kept from earlier, or by the token of an account shared by the
 * speech app. The page loads the balance and price rules, signs out, and hands recharging to the
 * speech app or says where to recharge. openMine must run before any row is opened, because it
 * creates the controller and activity the other helpers use.
 */
package com.elvator.rmbread.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.media.DeductApi;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class MineActivityTest extends AppTest {
    private ActivityController<MineActivity> controller;
    private MineActivity mine;

    @Before
    public void freshStart() {
        // Each test starts with the speech app bound, since spoken output and the shared account
        // come through it.
        bindSpeechApp();
        // As the app starts: the Mine page first loads the balance.
        DeductApi.deductStarted = true;
    }

    private void openMine() {
        // The controller is kept so that later tests can pause and resume the activity and force a
        // reload.
        controller = Robolectric.buildActivity(MineActivity.class).setup();
        mine = controller.get();
        idle();
    }

    /**
     * Fills the two fields by opening their rows and typing, then presses the sign-in row; the
     * page must be open.
     */
    private void signInOnThePage(String loginname, String password) {
        open(mine, R.string.login_user_name);
        type(loginname);
        open(mine, R.string.login_password);
        type(password);
        open(mine, R.string.login);
    }

    @Test
    public void signInWithAccountAndPasswordThenOut() throws InterruptedException {
        openMine();
        open(mine, R.string.login_user_name);
        assertEquals("请输入晨星帐号", lastSpoken());
        type("13800000003");
        open(mine, R.string.login_password);
        type("123456");
        // The password row shows that something was typed, never the password itself.
        assertEquals("已输入", row(mine, R.string.login_password).cmdDes);
        open(mine, R.string.login);
        awaitSpoken("登录成功");
        // A new account's balance is 0.
        assertEquals("0", row(mine, R.string.surplus_recharge_coin_money).cmdDes);
        // After sign-in, the cloud token in use is the user's latest token.
        assertEquals(OcrSettings.getUser().getLastToken(), OcrSettings.getCloudToken());

        open(mine, R.string.logout_account);
        assertEquals("退出登录成功！", lastSpoken());
        // Sign-out stores an empty string under the user key rather than removing it, so the
        // default null is not what comes back.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("ocr_user_key", null));
        // The sign-out row is gone once signed out.
        assertNull(row(mine, R.string.logout_account));
    }

    @Test
    public void aWrongPasswordGetsTheServersAnswerAndEmptyFieldsAreRefusedHere() throws InterruptedException {
        // The account is created and signed in on the server, then the local user is cleared, so
        // the page opens signed out.
        signIn("13800000003", "123456");
        OcrSettings.updateUser(null);
        openMine();
        open(mine, R.string.login);
        // With both fields empty the page refuses on its own and says they cannot be empty.
        assertEquals("用户名或密码不能为空！", lastSpoken());
        signInOnThePage("13800000003", "654321");
        // The spoken refusal is the server's answer for a wrong password.
        awaitSpoken("密码错误，请重新输入");
        assertNull(row(mine, R.string.logout_account));
        // The page sends the password's MD5, as the account was opened with.
        signInOnThePage("13800000003", "123456");
        awaitSpoken("登录成功");
    }

    @Test
    public void aKeptSignInIsRenewedWithTheBalanceAndPriceRules() throws InterruptedException {
        signIn("13800000004", "123456");
        // The balance is raised on the server before the page opens, so the 300 shown comes from
        // the renewed sign-in.
        BackendServer.recharge("13800000004", 300);
        openMine();
        awaitSpoken("我的界面");
        assertEquals("300", row(mine, R.string.surplus_recharge_coin_money).cmdDes);
        assertEquals("用户0004", row(mine, R.string.login_user_loginname).cmdDes);

        // The price rules the app fetched at its start.
        await(() -> app.getCachedText() != null);
        open(mine, R.string.price_help);
        // The price-help row starts an editor activity whose text extra holds the price rules
        // fetched earlier.
        Intent shown = shadowOf(mine).getNextStartedActivity();
        assertEquals(ContentDetailEditor.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("text").startsWith("点币价格规则"));
    }

    @Test
    public void theSpeechAppsSharedAccountSignsInByItsToken() throws InterruptedException {
        User user = signIn("13800000008", "123456");
        // The local user is cleared, so only the shared account written into the speech app's
        // settings can sign the page in.
        OcrSettings.updateUser(null);
        speechApp.settings.put("dmaccount_info", JSON.toJSONString(
                Map.of("id", user.getCloudId(), "loginname", "13800000008", "lastToken", user.getLastToken())));
        openMine();
        awaitSpoken("我的界面");
        // The row looked up by -1 shows the shared account's login name.
        assertEquals("13800000008", row(mine, -1).cmdDes);
        assertEquals(user.getLastToken(), OcrSettings.getCloudToken());
    }

    @Test
    public void rechargeIsHandedToTheSpeechAppAndTheBalanceReloadedOnReturn() throws InterruptedException {
        signIn("13800000005", "123456");
        // With this set, starting an activity that no installed app resolves fails, as it would on
        // a device.
        shadowOf(app).checkActivities(true);
        // Registers the speech app's recharge activity so that the recharge intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.elvator.phoneapp", "com.elvator.account.DianBiRechargeActivity"));
        openMine();
        awaitSpoken("我的界面");
        open(mine, R.string.recharge_money);
        assertTrue(lastSpoken().startsWith("点币为晨星应用中的一种流通货币"));
        // Confirms the explanation of the currency, after which the recharge activity starts and
        // is given the current cloud token.
        answer(true);
        Intent recharge = shadowOf(mine).getNextStartedActivity();
        assertEquals("com.elvator.account.DianBiRechargeActivity", recharge.getComponent().getClassName());
        assertEquals(OcrSettings.getCloudToken(), recharge.getStringExtra("token"));

        BackendServer.recharge("13800000005", 500);
        // Pausing and resuming reloads the balance, which then shows the 500 just added on the
        // server.
        controller.pause().resume();
        await(() -> "500".equals(row(mine, R.string.surplus_recharge_coin_money).cmdDes));
    }

    @Test
    public void withoutTheSpeechAppRechargeSaysWhereToRecharge() throws InterruptedException {
        signIn("13800000005", "123456");
        // Clears the recharge_tips setting before the page opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("recharge_tips", false).commit();
        shadowOf(app).checkActivities(true);
        openMine();
        awaitSpoken("我的界面");
        open(mine, R.string.recharge_money);
        // No recharge activity is registered, so the page only says that the speech app must be
        // installed.
        assertTrue(lastSpoken().startsWith("您还没有安装最新版晨星安卓"));
    }
}
