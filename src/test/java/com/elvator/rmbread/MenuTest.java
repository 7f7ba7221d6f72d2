/*
 * Opens each of the editor's three menu dialogs on a plain activity and drives it as a user would,
 * with swipes and double taps on the latest dialog's menu list or keys sent to its window. Each
 * test then checks what was spoken and which commands ran. Every callback adds the cmdStr of the
 * item it runs to chosen, which the assertions compare. JUnit makes a fresh instance for every
 * test, so the list always starts empty.
 */
package com.elvator.rmbread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.editor.CommandListDialog;
import com.elvator.editor.MenuListDialog;
import com.elvator.editor.MenuWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's menus, spoken and driven by the app's gestures and keys.
 */
public class MenuTest extends AppTest {
    private Activity activity;
    private final List<String> chosen = new ArrayList<>();

    @Before
    public void start() {
        // The speech app is bound before any dialog opens, so the prompts spoken on opening reach
        // lastSpoken.
        bindSpeechApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Each row gets its index as the first argument and its title as the command string, in the
     * order given.
     */
    private static void fill(List<ListItem> items, String... titles) {
        for (int i = 0; i < titles.length; i++) {
            items.add(new CmdItem(i, titles[i]));
        }
    }

    private static View list() {
        // Always the newest dialog's list, so a gesture goes to whichever dialog opened last.
        return ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
    }

    private static void swipe(float dx, float dy) {
        touch(list(), 300, 300, dx, dy);
    }

    /**
     * Two touches at one point with no movement, sent back to back with no clock advance between
     * them, make a double tap.
     */
    private static void doubleTap() {
        touch(list(), 300, 300, 0, 0);
        touch(list(), 300, 300, 0, 0);
    }

    @Test
    public void commandListSpeaksItsRowsAndADoubleTapRunsTheSelectedCommand() {
        CommandListDialog.open(activity, "图片操作菜单", new CommandListDialog.Callback() {
            @Override
            public String getPromptText() {
                return "图片操作菜单";
            }

            @Override
            public void onCmdItemClicked(CommandListDialog dlg, CmdItem item) {
                chosen.add(item.cmdStr);
                dlg.dismiss();
            }

            @Override
            public void fillListView(List<ListItem> list) {
                list.add(new CmdItem(R.string.app_name, "分享图片", "微信"));
                fill(list, "删除图片");
            }
        }, null);
        // The prompt spoken on opening comes from getPromptText.
        assertEquals("图片操作菜单", lastSpoken());
        swipe(0, 200);
        // A downward swipe brings up the first row; a row with a third value is spoken as its
        // title and that value joined by "，".
        assertEquals("分享图片，微信", lastSpoken());
        swipe(0, -200);
        // The upward swipe then moves to the second row, the one the double tap runs.
        assertEquals("删除图片", lastSpoken());
        doubleTap();
        assertEquals(List.of("删除图片"), chosen);
        // onCmdItemClicked dismissed the dialog after recording the command.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuListIsDrivenByTheDpadAndEnterAndBackCloses() {
        // An array so that the lambda can set it; it records that the dismiss listener ran.
        boolean[] closed = {false};
        MenuListDialog.open(activity, "图片操作菜单", new MenuListDialog.MenuHandler() {
            @Override
            public String getTitle() {
                return "图片操作菜单";
            }

            @Override
            public void onCommandSelected(MenuListDialog dialog, CmdItem item) {
                chosen.add(item.cmdStr);
            }

            @Override
            public void fillItems(List<ListItem> items) {
                fill(items, "图片识别", "分享图片");
            }
        }, dialog -> closed[0] = true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
            pressKey(dialog.getWindow(), key);
        }
        // Two presses of down and one of enter ran the second row, "分享图片".
        assertEquals(List.of("分享图片"), chosen);
        // onCommandSelected does not dismiss, so the dialog stays open after a command.
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // Android hands a dialog's dismissal to its listener through a message on the main looper,
        // so that message must run before closed is read.
        idle();
        assertTrue(closed[0]);
    }

    @Test
    public void menuWindowOpensSubMenusThatLeftSwipesLeaveOneByOne() {
        // The spoken title is the one from getTitle, not the string passed to show.
        MenuWindow.show(activity, "操作菜单界面", new MenuWindow.MenuHandler() {
            @Override
            public String getTitle() {
                return "操作菜单";
            }

            @Override
            public void fillItems(List<ListItem> listItems) {
                fill(listItems, "倍速播放", "时间跳转");
            }

            @Override
            public void onItemClick(MenuWindow window, CmdItem cmdItem) {
                window.push(new MenuWindow.MenuHandler() {
                    @Override
                    public String getTitle() {
                        return "倍数选择界面";
                    }

                    @Override
                    public void fillItems(List<ListItem> listItems) {
                        fill(listItems, "0.5倍", "1.0倍");
                    }

                    @Override
                    public void onItemClick(MenuWindow subWindow, CmdItem subCmd) {
                        chosen.add(subCmd.cmdStr);
                    }
                });
            }
        }, null);
        assertEquals("操作菜单", lastSpoken());
        swipe(0, 200);
        // The first row, "倍速播放", is double-tapped, and onItemClick pushes the sub-menu, whose
        // title is then spoken.
        doubleTap();
        assertEquals("倍数选择界面", lastSpoken());
        swipe(0, -200);
        assertEquals("1.0倍", lastSpoken());
        // A left swipe leaves the sub-menu for the menu beneath it and speaks that menu's title
        // again, while the dialog stays shown.
        swipe(-200, 0);
        assertEquals("操作菜单", lastSpoken());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // At the root menu, a left swipe closes the dialog.
        swipe(-200, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No sub-menu row was ever double-tapped, so no command ran.
        assertEquals(List.of(), chosen);
    }
}
