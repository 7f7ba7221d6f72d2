/*
 * Keeps one row list that subclasses fill through fillMenu, hands it to a TouchListView, and turns
 * gestures on the title or the list, plus D-pad keys, into moving, selecting and activating rows.
 * Activating a clickable command row calls onCommand. refill rebuilds the rows and keeps the
 * selection, while showMenu rebuilds them for a new menu with nothing selected and speaks
 * menuTitle. back dismisses unless a subclass overrides it. The title on screen is fixed at
 * construction, but the spoken one comes from menuTitle each time. listView exists only after
 * onCreate, so the rebuild, gesture and key paths need the dialog shown first.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.CmdItem;
import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.common.TouchListView;
import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.rmbread.R;
import com.elvator.support.app.FullScreenDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A spoken menu of rows, driven like the app's lists: swipes up and down or the D-pad move the
 * selection (wrapping) and speak the row, a tap selects the row under the finger and a tap on the
 * selected row activates it, as do a double tap, ENTER and the centre key; a left swipe or Back
 * goes back. Activating a command row hands it to the menu's owner.
 */
abstract class MenuDialog extends FullScreenDialog {
    /**
     * Fixed text of the title view; only menuTitle, not this, changes when the rows change.
     */
    private final String title;
    /**
     * Final and filled in place: refill and showMenu clear and refill this same list, the one
     * passed to setItems.
     */
    private final List<ListItem> items = new ArrayList<>();
    private TouchListView listView;
    /**
     * Set by gesture 27 and cleared by the next hit on a row, so one tap on the row already
     * selected selects it again instead of activating it.
     */
    private boolean reselect;

    MenuDialog(Activity activity, String title, DialogInterface.OnDismissListener onDismiss) {
        super(activity);
        this.title = title;
        setOnDismissListener(onDismiss);
    }

    /**
     * The title spoken for the rows shown now.
     */
    abstract String menuTitle();

    /**
     * Called with the list already cleared; whatever the subclass adds becomes the rows, in that
     * order.
     */
    abstract void fillMenu(List<ListItem> items);

    /**
     * Receives only clickable command rows, and only after the click sound has played.
     */
    abstract void onCommand(CmdItem item);

    @Override
    public String optPromptText() {
        // The spoken prompt follows the current menu, so it can differ from the fixed title shown
        // on screen.
        return menuTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_menu);
        ((TextView) findViewById(R.id.menu_title)).setText(title);
        listView = findViewById(R.id.menu_list);
        listView.setItems(items);
        // Fills the rows only now, because refill needs listView to be set.
        refill();
        GestureRecognizer titleGestures = new GestureRecognizer(getContext(), findViewById(R.id.menu_title));
        // The title and the list share each listener, so these gestures act the same wherever they
        // start on the dialog.
        for (int id : new int[]{1, 2, 3, 20, 21, 25, 27}) {
            GestureRecognizer.Listener listener = (event, info) -> onGesture(id, event.getX(), event.getY());
            titleGestures.register(id, listener);
            listView.setGestureListener(id, listener);
        }
        listView.setGestureEnabled(true, 1200);
    }

    /**
     * x and y matter only for ids 20 and 25. Example: with row 2 selected, a 20 on row 2 activates
     * it, a 20 on row 4 selects row 4, a 25 on row 2 does nothing, and a 20 off the list repeats
     * the prompt.
     */
    private void onGesture(int id, float x, float y) {
        switch (id) {
            case 1:
                // false steps the same way as D-pad up, and true the same way as D-pad down.
                listView.moveSelection(false);
                break;
            case 2:
                listView.moveSelection(true);
                break;
            case 3:
                back();
                break;
            case 21:
                activate();
                break;
            case 27:
                reselect = true;
                break;
            default:
                // 20 and 25: the row under the finger, if the finger is on the list.
                int position = listView.pointToPosition((int) x, (int) y);
                if (position < 0) {
                    if (id == 20) {
                        repeatPrompt();
                    }
                } else if (position != listView.getSelectedPosition() || reselect) {
                    reselect = false;
                    listView.selectItem(position);
                } else if (id == 20) {
                    activate();
                }
                break;
        }
    }

    /**
     * Non-command rows and unclickable commands do nothing at all; only an empty selection, where
     * getSelectedListItem gives null, speaks the prompt again.
     */
    private void activate() {
        ListItem item = listView.getSelectedListItem();
        if (item instanceof CmdItem && item.isClickable()) {
            EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
            onCommand((CmdItem) item);
        } else if (item == null) {
            repeatPrompt();
        }
    }

    /**
     * Fills the rows again, keeping the selection where it still fits.
     */
    void refill() {
        items.clear();
        fillMenu(items);
        listView.refresh();
    }

    /**
     * Shows the rows of another menu, with nothing selected, and speaks its title.
     */
    void showMenu() {
        items.clear();
        fillMenu(items);
        // -1 leaves no row selected, so a row must be chosen before activation can run a command.
        listView.setSelectedPosition(-1);
        repeatPrompt();
    }

    /**
     * MenuWindow overrides this to return to the menu below; here Back, gesture 3 and a left swipe
     * all close the dialog.
     */
    void back() {
        dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press counts, so holding a key moves or activates once; repeats and all
        // other keys go to the default handling.
        if (event.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    listView.moveSelection(false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    listView.moveSelection(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    activate();
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        back();
    }
}
