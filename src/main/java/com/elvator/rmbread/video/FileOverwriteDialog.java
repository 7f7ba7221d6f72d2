/*
 * Confirmation dialog used when a save name already exists in the trim folder. Its cancel and OK
 * labels change depending on whether keyboard mode is on.
 */
package com.elvator.rmbread.video;

import android.content.Context;

import com.elvator.common.PluginChecker;
import com.elvator.support.app.ConfirmDialog;

class FileOverwriteDialog extends ConfirmDialog {

    FileOverwriteDialog(IjkPlayerActivity activity, Context context, String text) {
        super(context, text);
    }

    @Override
    public String optCancelText() {
        return PluginChecker.isKeyboardMode() ? "重命名" : "左滑重命名";
    }

    @Override
    public String optOkText() {
        return PluginChecker.isKeyboardMode() ? "覆盖保存" : "右滑覆盖保存";
    }
}
