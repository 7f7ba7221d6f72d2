package com.elvator.rmbread.ocr.posttask;

/**
 * Placeholder so that ToolsActivity builds before part B of the "Screen framework" issue brings
 * the real IAsyncTask into the build. The real interface, once built, replaces this one; then
 * delete this file.
 */
public interface IAsyncTask {
    Integer doInBackground(AsyncTaskDialog dialog);

    void onCanceled();

    boolean onFail(int responseCode);

    boolean onSuccess();
}
