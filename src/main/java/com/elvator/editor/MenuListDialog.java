/*
 * Connects MenuDialog to a MenuHandler: the handler gives the spoken title and the rows each time
 * they are filled, and it receives the dialog with each activated command.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.DialogInterface;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;

import java.util.List;

/**
 * A spoken menu of commands (see MenuDialog for how it is driven).
 */
public class MenuListDialog extends MenuDialog {
    public interface MenuHandler {
        String getTitle();

        /**
         * The dialog is passed along so the handler can act on it, for example dismiss it after
         * the command.
         */
        void onCommandSelected(MenuListDialog dialog, CmdItem item);

        void fillItems(List<ListItem> items);
    }

    private final MenuHandler handler;

    /**
     * Private, so open is the only way in, and every instance it returns has already been shown.
     */
    private MenuListDialog(Activity activity, String title, MenuHandler handler, DialogInterface.OnDismissListener onDismiss) {
        super(activity, title, onDismiss);
        this.handler = handler;
    }

    /**
     * onDismiss, if given, hears when the menu closes.
     */
    public static MenuListDialog open(Activity activity, String title, MenuHandler handler,
                                      DialogInterface.OnDismissListener onDismiss) {
        MenuListDialog dialog = new MenuListDialog(activity, title, handler, onDismiss);
        dialog.show();
        return dialog;
    }

    @Override
    String menuTitle() {
        return handler.getTitle();
    }

    @Override
    void fillMenu(List<ListItem> items) {
        handler.fillItems(items);
    }

    @Override
    void onCommand(CmdItem item) {
        handler.onCommandSelected(this, item);
    }
}
