/*
 * Adapts a CommonListFragment to the inherited list-level machinery: the page's fill becomes the
 * level's row-building step, and a click listener routes each opened row to the page by its type.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;

/**
 * A level of a CommonListActivity that shows one page: the page fills the rows, and an opened row
 * goes to the page's onCmdItemClicked or onDataItemClicked.
 */
public class CommonListLevel extends ListTouchFormActivity.ListLevel {
    private final CommonListFragment page;

    CommonListLevel(CommonListFragment page) {
        super(null, (parent, view, position, id) -> {
            // The position indexes the shared list, which holds this level's rows while it is on
            // top.
            ListItem item = page.getListModel().get(position);
            if (item instanceof CmdItem) {
                page.onCmdItemClicked((CmdItem) item);
            } else {
                page.onDataItemClicked(item);
            }
        }, page::fill, page::fill);
        this.page = page;
        // The prompt is read once here, so a later change in getPromptText is not picked up by
        // this level.
        setStrings(page.getPromptText(), null);
    }

    public CommonListFragment getCurrentPage() {
        return page;
    }
}
