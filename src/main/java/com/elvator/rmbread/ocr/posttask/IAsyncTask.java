/*
 * Declares the four callbacks of one background job: the work itself, then its success, its
 * failure with a code, or its cancellation.
 */
package com.elvator.rmbread.ocr.posttask;

/**
 * The work of an AsyncTaskDialog. doInBackground runs off the main thread and returns 200 on
 * success; the other methods run on the main thread and return true when they have told the user
 * the result themselves.
 */
public interface IAsyncTask {
    Integer doInBackground(AsyncTaskDialog dialog);

    boolean onSuccess();

    boolean onFail(int code);

    void onCanceled();
}
