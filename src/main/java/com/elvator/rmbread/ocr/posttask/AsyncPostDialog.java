/*
 * Sends one HTTP request on a background AsyncTask while a progress dialog is shown, then reports
 * the outcome by speech and an on-screen message. request or requestGet stores the IAsyncPostTask,
 * starts WebRequestTask and shows the dialog. doInBackground applies the stored headers, timeouts
 * and form fields, and hands a 200 body to the task's handleResponse, whose int becomes the
 * outcome code. onPostExecute dismisses the dialog and lets onSuccess or onFail return FINSHED to
 * suppress the default message. Headers and form fields must be set before request, because the
 * background thread reads them.
 */
package com.elvator.rmbread.ocr.posttask;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.elvator.common.PluginChecker;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AsyncPostDialog extends AsyncTaskDialog {
    public final static int REQUEST_TIMTOUT = 10000;

    public final static int READ_TIMTOUT = 15000;

    /**
     * Codes 1000 to 1004 are local outcome codes kept apart from HTTP statuses; getPostError maps
     * them to text, and any code other than 200 counts as failure.
     */
    public final static int HANDLE_EXCEPTION = 1000;

    public final static int NETWORK_EXCEPTION = 1001;

    public final static int RESPONSE_EXCEPTION = 1002;

    public final static int RESPONSE_NO_TASK = 1003;

    public final static int RESPONSE_USER_CANCEL = 1004;

    /**
     * Sent with every request from this dialog; the entries stay between calls, and putting the
     * same name again replaces the earlier value.
     */
    final Map<String, String> formFields = new HashMap<String, String>();

    final Map<String, String> requestHeaders = new HashMap<String, String>();

    public void setFormField(String name, String value) {
        formFields.put(name, value);
    }

    public void setRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    private IAsyncPostTask task;

    /**
     * handleResponse runs on the background thread and its return decides success (200) or
     * failure; onSuccess and onFail run on the UI thread and return FINSHED when they already
     * informed the user, or CONTINUE to let the dialog speak and show its default text.
     */
    public static interface IAsyncPostTask {
        boolean CONTINUE = false;

        boolean FINSHED = true;

        int handleResponse(String body);

        boolean onSuccess();

        boolean onFail();
    }

    /**
     * Treats any body as success and returns CONTINUE from both callbacks, so the dialog always
     * reports its generic text.
     */
    public static class DefaultAsyncPostTask implements IAsyncPostTask {

        @Override
        public int handleResponse(String body) {
            return 200;
        }

        @Override
        public boolean onSuccess() {
            return CONTINUE;
        }

        @Override
        public boolean onFail() {
            return CONTINUE;
        }

    }

    public class WebRequestTask extends AsyncTask<String, Integer, Integer> {
        private final HttpRequest request;

        public WebRequestTask(HttpRequest request) {
            this.request = request;
        }

        // 该方法并不运行在UI线程当中
        @Override
        protected Integer doInBackground(String... params) {
            try {
                for (Map.Entry<String, String> property : requestHeaders.entrySet()) {
                    request.header(property.getKey(), property.getValue());
                }
                // requestTimeOut serves as both connect and read timeout; OcrAsyncPostDialog
                // raises it to 20000 ms.
                request.connectTimeout(requestTimeOut);
                request.readTimeout(requestTimeOut);
                request.form(formFields);
                int code = doRequst(request);
                // A non-OK status such as 404 is returned unchanged, and getPostError then falls
                // to its default text.
                if (code != HttpURLConnection.HTTP_OK) {
                    return code;
                }
                String body = request.body();
                if (body == null)
                    return RESPONSE_EXCEPTION;
                return task.handleResponse(body);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from setting up, sending or reading the request ends as
                // NETWORK_EXCEPTION (1001).
                return NETWORK_EXCEPTION;
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            // Once onCancel has set userCanceled, nothing is dismissed or reported here.
            if (userCanceled)
                return;
            // The dialog is dismissed before the callbacks run, and a null task then ends without
            // any message.
            safeDismiss();
            if (task == null)
                return;
            String logMsg;
            // Only exactly 200 is success; for example, a server code of 0 returned by
            // handleResponse goes to onFail.
            if (code == 200) {
                if (task.onSuccess()) {
                    return;
                }
                logMsg = content + "成功";
            } else {
                if (task.onFail()) {
                    return;
                }
                logMsg = content + "失败 :" + getPostError(code);
            }
            Utils.forceSpeakDefault(logMsg);
            PluginChecker.showMessage(mActivity, logMsg);
        }
    }

    protected int requestTimeOut = REQUEST_TIMTOUT;

    public AsyncPostDialog(Activity activity, String title, String message, boolean needSpeak) {
        super(activity, title, message, needSpeak);
        this.setCancelable(false);
    }

    /**
     * request.ok() sends the request and reads the status; a failing status is returned as is,
     * while OK logs the response headers and returns 200. The form fields are logged under the
     * HEAD tag.
     */
    protected int doRequst(HttpRequest request) {
        Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());
        printHeaders(formFields);
        if (!request.ok()) {
            return request.code();
        }
        printResponseHeader(request);
        return HttpURLConnection.HTTP_OK;
    }

    protected String getPostError(int code) {
        return switch (code) {
            case HANDLE_EXCEPTION -> "和服务器通讯时发生异常";
            case NETWORK_EXCEPTION -> "无法连接服务器,或者服务器返回超时";
            case RESPONSE_EXCEPTION -> "服务器返回数据格式错误";
            case RESPONSE_USER_CANCEL -> "用户取消";
            default -> "网络请求失败";
        };
    }

    void printHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            Log.d("[网络]HEAD  " + entry.getKey() + ":" + entry.getValue());
        }
    }

    void printResponseHeader(HttpRequest request) {
        Map<String, List<String>> responseHeaders = request.headers();
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            for (String value : entry.getValue()) {
                Log.d("[网络]HEAD  " + key + ":" + value);
            }
        }
    }

    public void request(String url, IAsyncPostTask task) {
        this.task = task;
        HttpRequest request = HttpRequest.post(url);
        WebRequestTask webRequestTask = new WebRequestTask(request);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14 and later each request gets a new cached thread pool; older versions use
            // the default AsyncTask executor.
            webRequestTask.executeOnExecutor(Executors.newCachedThreadPool(), url);
        } else {
            webRequestTask.execute(url);
        }
        show();
        // The progress text is spoken only when a message was given and speech was requested.
        if (!Fusion.isEmpty(this.content) && needSpeak) {
            Fusion.syncTTS("正在" + this.content);
        }
    }

    /**
     * Same flow as request but with GET; doInBackground still applies the form fields.
     */
    public void requestGet(String url, IAsyncPostTask task) {
        this.task = task;
        HttpRequest request = HttpRequest.get(url);
        WebRequestTask webRequestTask = new WebRequestTask(request);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webRequestTask.executeOnExecutor(Executors.newCachedThreadPool(), url);
        } else {
            webRequestTask.execute(url);
        }
        show();
        if (!Fusion.isEmpty(this.content) && needSpeak) {
            Fusion.syncTTS("正在" + this.content);
        }
    }
}
