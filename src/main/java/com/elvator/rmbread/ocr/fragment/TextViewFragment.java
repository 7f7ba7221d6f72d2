/*
 * Turns the text given at construction into list rows, one per non-blank line, and names the
 * screen with a fixed prompt text.
 */
package com.elvator.rmbread.ocr.fragment;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * A long text to read, such as a whole conversation: one row per line, each spoken as the focus
 * moves onto it.
 */
public class TextViewFragment extends CommonListFragment {
    private final String text;

    public TextViewFragment(CommonListActivity activity, String text) {
        super(activity);
        this.text = text;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Each line is trimmed and blank ones are dropped. A row's id is the list size at that
        // moment, so ids continue on from any rows already in the list.
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                list.add(new CmdItem(list.size(), line.trim()));
            }
        }
    }

    @Override
    public String getPromptText() {
        return "文本内容界面";
    }
}
