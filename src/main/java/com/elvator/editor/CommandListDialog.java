/*
 * Fills MenuDialog's hooks from a Callback: the prompt, the rows and the handling of a picked
 * command all come from the caller, so one class serves every command list.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.DialogInterface;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;

import java.util.List;

/**
 * A spoken list of commands (see MenuDialog for how it is driven).
 */
public class CommandListDialog extends MenuDialog {
    public interface Callback {
        String getPromptText();

        void onCmdItemClicked(CommandListDialog dlg, CmdItem item);

        void fillListView(List<ListItem> list);
    }

    /**
     * Required, since each hook calls it without a null check.
     */
    private final Callback callback;

    private CommandListDialog(Activity activity, String title, Callback callback, DialogInterface.OnDismissListener onDismiss) {
        super(activity, title, onDismiss);
        this.callback = callback;
    }

    /**
     * onDismiss, if given, hears when the list closes.
     */
    public static CommandListDialog open(Activity activity, String title, Callback callback,
                                         DialogInterface.OnDismissListener onDismiss) {
        // The dialog is shown before it is returned, so callers get one that is already on screen.
        CommandListDialog dialog = new CommandListDialog(activity, title, callback, onDismiss);
        dialog.show();
        return dialog;
    }

    @Override
    String menuTitle() {
        return callback.getPromptText();
    }

    @Override
    void fillMenu(List<ListItem> items) {
        callback.fillListView(items);
    }

    @Override
    void onCommand(CmdItem item) {
        // The dialog is passed along so the callback can act on the list the command came from.
        callback.onCmdItemClicked(this, item);
    }
}
