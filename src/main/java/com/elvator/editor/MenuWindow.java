/*
 * Keeps a stack of MenuHandlers whose top one supplies the spoken title, the rows and the command
 * handling. push and back change the top and then call showMenu, which rebuilds the rows with
 * nothing selected and speaks the new title. refresh rebuilds the current rows and keeps the
 * selection. The constructor pushes the first handler and back never pops the last one, so peek
 * never sees an empty stack.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.DialogInterface;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * A spoken menu whose commands may open sub-menus in the same window (push); going back returns
 * to the menu below, and from the first menu closes the window. dismiss closes it at any level.
 * See MenuDialog for how it is driven.
 */
public class MenuWindow extends MenuDialog {
    public interface MenuHandler {
        String getTitle();

        void fillItems(List<ListItem> listItems);

        void onItemClick(MenuWindow window, CmdItem cmdItem);
    }

    /**
     * The top of the deque is the menu shown. Example: after show with A, then push(B) and
     * push(C), back shows B, a second back shows A, and a third back dismisses.
     */
    private final Deque<MenuHandler> menus = new ArrayDeque<>();

    private MenuWindow(Activity activity, String title, MenuHandler handler, DialogInterface.OnDismissListener onDismiss) {
        super(activity, title, onDismiss);
        menus.push(handler);
    }

    /**
     * onDismiss, if given, hears when the window closes.
     */
    public static MenuWindow show(Activity activity, String title, MenuHandler handler,
                                  DialogInterface.OnDismissListener onDismiss) {
        MenuWindow window = new MenuWindow(activity, title, handler, onDismiss);
        window.show();
        return window;
    }

    /**
     * Opens a sub-menu over the current one.
     */
    public void push(MenuHandler handler) {
        menus.push(handler);
        showMenu();
    }

    /**
     * Fills the current menu again, after a command changed what its rows say.
     */
    public void refresh() {
        refill();
    }

    @Override
    void back() {
        if (menus.size() > 1) {
            menus.pop();
            showMenu();
        } else {
            dismiss();
        }
    }

    @Override
    String menuTitle() {
        return menus.peek().getTitle();
    }

    @Override
    void fillMenu(List<ListItem> items) {
        menus.peek().fillItems(items);
    }

    @Override
    void onCommand(CmdItem item) {
        menus.peek().onItemClick(this, item);
    }
}
