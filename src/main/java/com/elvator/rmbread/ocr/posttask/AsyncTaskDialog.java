/*
 * A cancelable progress dialog that runs an IAsyncTask's doInBackground on a background AsyncTask
 * and reports success or failure by speech and a message when it ends. open stores the task,
 * starts ProgressTask and shows the dialog. setPercent and setContent update the fields and post
 * uiTask, so the message is rebuilt on the handler's thread. Touches and key releases speak the
 * current progress, and cancelling sets userCanceled so no result is reported. AsyncPostDialog
 * reuses userCanceled, content, mActivity and safeDismiss.
 */
package com.elvator.rmbread.ocr.posttask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvator.common.PluginChecker;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.net.IRC;

import java.util.concurrent.Executors;

public class AsyncTaskDialog extends ProgressDialog implements IRC, DialogInterface.OnCancelListener {
    /**
     * Builds the dialog and opens it with an empty string as the background parameter.
     */
    public static void open(Activity activity, String title, String message, IAsyncTask task, boolean needSpeak) {
        AsyncTaskDialog dialog = new AsyncTaskDialog(activity, title, message, needSpeak);
        dialog.open("", task);
    }

    public class ProgressTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            {
                if (task != null) {
                    return task.doInBackground(AsyncTaskDialog.this);
                }

            }
            // With no task the result is -1, and onPostExecute then only dismisses, because task
            // is null.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer code) {
            if (userCanceled)
                return;
            if (task != null) {
                String logMsg = null;
                // onSuccess and onFail(code) return true to suppress the default success or
                // failure text; unlike AsyncPostDialog, the dismissal comes after these callbacks.
                if (code == 200) {
                    if (!task.onSuccess())
                        logMsg = content + "成功";
                } else {
                    if (!task.onFail(code))
                        logMsg = content + "失败";
                }
                if (logMsg != null) {
                    Utils.forceSpeakDefault(logMsg);
                    PluginChecker.showMessage(mActivity, logMsg);
                }
            }
            safeDismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the first published value is used; for example, 40 makes the message read "正在"
            // plus content plus ",进度:40%".
            Integer progress = values[0];
            if (progress != null) {
                setPercent(progress);
            }
        }
    }

    /**
     * 0 means no known progress; any value above 0 is appended as a percentage to both the shown
     * and the spoken text.
     */
    private int percent = 0;

    boolean userCanceled = false;

    private ProgressTask progressTask;

    private IAsyncTask task;

    protected boolean needSpeak = false;

    final Activity mActivity;

    protected String content;

    public AsyncTaskDialog(Activity context, String title, String message, boolean needSpeak) {
        super(context);
        this.mActivity = context;
        this.content = message;
        this.needSpeak = needSpeak;
        setTitle(title);
        setMessage(message);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnCancelListener(this);
    }

    private void speakContent() {
        if (content != null) {
            String part = percent > 0 ? (",进度:" + percent + "%") : "";
            Utils.speakDefault("正在" + content + part);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        speakContent();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        userCanceled = true;
        // Interrupts the background work and notifies the task; a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, and userCanceled also covers a task that had
        // already finished.
        if (progressTask != null && !progressTask.isCancelled()) {
            progressTask.cancel(true);
        }
        if (task != null) {
            task.onCanceled();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        speakContent();
        return super.onKeyUp(keyCode, event);
    }

    public void open(String param, IAsyncTask task) {
        progressTask = new ProgressTask();
        this.task = task;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressTask.executeOnExecutor(Executors.newCachedThreadPool(), param);
        } else {
            progressTask.execute(param);
        }
        show();
        Log.d("posttask", "AsyncTaskDialog open:" + needSpeak);
        if (needSpeak) {
            Fusion.syncTTS("正在" + this.content);
        }
    }

    public void safeDismiss() {
        // Posts the dismissal to the UI thread so any thread may call this, and swallows any
        // exception that dismiss throws.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setContent(String content) {
        this.content = content;
        // Both setters post uiTask through the Handler, so background code can call them while
        // setMessage runs on the thread that created the dialog.
        handler.post(uiTask);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        handler.post(uiTask);
    }

    /**
     * Created with the looper of the thread constructing the dialog, which therefore must have
     * one.
     */
    private final Handler handler = new Handler();

    private final Runnable uiTask = new Runnable() {
        @Override
        public void run() {
            if (AsyncTaskDialog.this.content != null) {
                if (AsyncTaskDialog.this.percent > 0) {
                    AsyncTaskDialog.this.setMessage("正在" + AsyncTaskDialog.this.content + ",进度:"
                            + AsyncTaskDialog.this.percent + "%");
                } else {
                    AsyncTaskDialog.this.setMessage("正在" + AsyncTaskDialog.this.content);
                }
            }

        }
    };
}
