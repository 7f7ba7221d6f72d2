/*
 * Tests the charge-record and sign-in pages of ShellActivity against BackendServer. The records
 * method opens MineActivity, launches the record page from it and returns the ShellActivity that
 * was started. Its rows and prompts arrive later, so tests wait with await or awaitSpoken before
 * asserting. Each test signs in first, and the signed-in user is read back through OcrSettings.
 */
package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvator.common.ListItem;
import com.elvator.rmbread.AppTest;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.MineActivity;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.entity.RecognizeDeductRecord;
import com.elvator.rmbread.main.media.DeductApi;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The account pages a ShellActivity shows: the charge records (mode 13) and the sign-in (14).
 */
public class AccountPagesTest extends AppTest {
    @Before
    public void speak() {
        bindSpeechApp();
    }

    private ShellActivity records() {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        ShellActivity.launch(mine, ShellActivity.RECOGNIZE_DEDUCT_RECORD);
        return started(mine, ShellActivity.class);
    }

    private static String titleOf(ListItem row) {
        return ((RecognizeDeductRecord) ((BeanListItem) row).getEntity()).getTitle();
    }

    @Test
    public void chargeRecordsComeInPagesNewestFirst() throws InterruptedException {
        signIn("13800000006", "123456");
        // The account is recharged before the eleven deductions, each of which is asserted to
        // succeed.
        BackendServer.recharge("13800000006", 1000);
        for (int i = 1; i <= 11; i++) {
            assertTrue(DeductApi.deduct(true, "QIANYUN_DESCRIBING_PICTURE", "图片描述" + i, 0).isSuccessful());
        }
        ShellActivity shell = records();
        await(() -> !shell.getListItems().isEmpty());
        // The first page holds 11 rows: ten records, newest first, plus the next-page row. The
        // second page holds a previous-page row and the oldest record.
        assertEquals(11, shell.getListItems().size());
        assertEquals("图片描述11", titleOf(shell.getListItems().get(0)));
        // A record's description begins with its cost, five points for each deduction here.
        assertTrue(((BeanListItem) shell.getListItems().get(0)).getDescription().startsWith("消耗5点币，"));

        open(shell, R.string.nextpage);
        await(() -> shell.getListItems().size() == 2);
        assertNotNull(row(shell, R.string.previouspage));
        assertEquals("图片描述1", titleOf(shell.getListItems().get(1)));

        open(shell, R.string.previouspage);
        await(() -> shell.getListItems().size() == 11);
        // Back on the first page, there is no previous-page row.
        assertNull(row(shell, R.string.previouspage));
    }

    @Test
    public void noRecordsIsSaidAndThePageLeft() throws InterruptedException {
        signIn("13800000006", "123456");
        ShellActivity shell = records();
        // With no records, the page says nothing was found and finishes.
        awaitSpoken("没有搜索到结果！");
        assertTrue(shell.isFinishing());
    }

    @Test
    public void anExpiredSignInOpensTheSignInPageInPlace() throws InterruptedException {
        // Signing in again makes the first session stale. Storing that session back in OcrSettings
        // makes the record page ask the user to sign in.
        User stale = signIn("13800000007", "123456");
        signIn("13800000007", "123456");
        OcrSettings.updateUser(stale);
        ShellActivity shell = records();
        awaitSpoken("您还没有登录，是否去登录？，右滑确定，左滑取消");
        answer(true);
        // Accepting the question shows LoginFragment inside the same activity instead of starting
        // another one.
        assertTrue(shell.getCurrentFragment() instanceof LoginFragment);
        assertTrue(spoken().contains("登录界面"));

        // Each field is focused through its titled row and filled with type. A successful login
        // stores the user and finishes the activity.
        open(shell, R.string.login_user_name);
        type("13800000007");
        open(shell, R.string.login_password);
        type("123456");
        open(shell, R.string.login);
        awaitSpoken("登录成功！");
        assertEquals("13800000007", OcrSettings.getUser().getLoginname());
        assertTrue(shell.isFinishing());
    }
}
