/*
 * Tests AsyncTaskDialog and TaskProgressDialog over a plain Activity with the speech service
 * connected. Each test opens a dialog for a task built by task(), runs the looper, and checks what
 * was spoken and whether the result or the cancellation arrived. The latch inside task lets a test
 * hold the background work until after it has pressed back.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.elvator.rmbread.ocr.helper.TaskProgressDialog;
import com.elvator.rmbread.ocr.posttask.AsyncTaskDialog;
import com.elvator.rmbread.ocr.posttask.IAsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsyncTaskDialogTest extends AppTest {
    private Activity start() {
        // Connected before the activity and dialog exist, so the dialog's first announcement is
        // already heard.
        bindSpeechApp();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A task that ends with code once started is counted down.
     */
    private static IAsyncTask task(int code, boolean[] canceled, CountDownLatch started) {
        // doInBackground returns code once the latch opens or 2 s pass, whichever comes first; a
        // latch of 0 returns at once. The success and failure callbacks return false.
        return new IAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    started.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Cancelled: the result is dropped anyway.
                }
                return code;
            }

            @Override
            public boolean onSuccess() {
                return false;
            }

            @Override
            public boolean onFail(int code) {
                return false;
            }

            @Override
            public void onCanceled() {
                // The only callback that records anything, so canceled[0] shows whether onCanceled
                // ran.
                canceled[0] = true;
            }
        };
    }

    @Test
    public void runsTheTaskSpeakingWhatItDoesThenItsResult() throws InterruptedException {
        Activity activity = start();
        // Code 200 ends in the success announcement and -1 in the failure one, as the two halves
        // of the test show.
        AsyncTaskDialog.open(activity, null, "获取视频", task(200, new boolean[1], new CountDownLatch(0)), true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("正在获取视频", spoken().get(0));
        // The dialog closes when the background task ends, so waiting on isShowing waits for the
        // task.
        await(() -> !dialog.isShowing());
        assertEquals("获取视频成功", lastSpoken());

        AsyncTaskDialog.open(activity, null, "获取视频", task(-1, new boolean[1], new CountDownLatch(0)), false);
        Dialog failing = ShadowDialog.getLatestDialog();
        await(() -> !failing.isShowing());
        assertEquals("获取视频失败", lastSpoken());
    }

    @Test
    public void backCancelsAndTheResultIsDropped() throws InterruptedException {
        Activity activity = start();
        boolean[] canceled = {false};
        CountDownLatch started = new CountDownLatch(1);
        AsyncTaskDialog.open(activity, null, "获取视频", task(200, canceled, started), false);
        AsyncTaskDialog dialog = (AsyncTaskDialog) ShadowDialog.getLatestDialog();
        // Back is pressed while doInBackground is still held by the latch. The countdown then lets
        // it finish, and the 200 ms sleep gives it time to hand back a result that must not be
        // spoken.
        dialog.onBackPressed();
        idle();
        started.countDown();
        Thread.sleep(200);
        idle();
        assertTrue(canceled[0]);
        assertFalse(spoken().contains("获取视频成功"));
    }

    @Test
    public void taskProgressDialogSpeaksItsMessageOnTouchAndKeys() {
        Activity activity = start();
        TaskProgressDialog dialog = new TaskProgressDialog(activity, null, "保存");
        dialog.show();
        View decor = dialog.getWindow().getDecorView();
        touch(decor, 10, 10, 0, 0);
        dialog.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Expects exactly four announcements of the message across showing the dialog, the tap and
        // the centre key.
        assertEquals(List.of("保存", "保存", "保存", "保存"), spoken());
    }
}
