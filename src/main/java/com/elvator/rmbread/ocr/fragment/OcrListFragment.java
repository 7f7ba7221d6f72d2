/*
 * Base list screen that adds a multi-select mode on top of CommonListFragment. toggleMultiMode
 * flips the mode, resets each row's selection and selectability, and inserts or removes a control
 * row at index 0. That row is either selectAllItem or quitSelectAllItem, and onCmdItemClicked
 * swaps one for the other while marking the remaining rows.
 */
package com.elvator.rmbread.ocr.fragment;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.R;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public abstract class OcrListFragment extends CommonListFragment {

    protected boolean multiMode = false;
    /**
     * Field initializers run after the super constructor returns, so mActivity is read only once
     * CommonListFragment's constructor has finished.
     */
    protected CmdItem selectAllItem = new CmdItem(R.string.select_all, mActivity.getString(R.string.select_all)) {
        @Override
        public boolean isInMultiMode() {
            return true;
        }

        @Override
        public boolean isLongClickable() {
            return true;
        }

        @Override
        public boolean isMultiSelectable() {
            return true;
        }

    };


    protected CmdItem quitSelectAllItem = new CmdItem(R.string.quit_select_all, mActivity.getString(R.string.quit_select_all)) {
        @Override
        public boolean isInMultiMode() {
            return true;
        }

        @Override
        public boolean isLongClickable() {
            return true;
        }

        @Override
        public boolean isMultiSelectable() {
            return true;
        }

    };

    public OcrListFragment(CommonListActivity activity) {
        super(activity);
    }

    protected void setAllSelected(boolean selected) {
        List<ListItem> listModel = getListModel();
        // Starts at 1 to skip the control row at index 0; with three data rows in multi mode, the
        // loop touches indices 1 to 3.
        for (int i = 1; i < listModel.size(); i++) {
            listModel.get(i).setSelected(selected);
        }
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void toggleMultiMode() {
        List<ListItem> listModel = getListModel();
        if (listModel.isEmpty()) {
            return;
        }
        multiMode = !multiMode;
        // Runs before the control row is inserted, so entering the mode never marks that row; on
        // leaving, the row is reset and then removed.
        for (ListItem listItem : listModel) {
            // 取消选中
            listItem.setSelected(false);
            listItem.setSelectable(multiMode);
        }
        if (multiMode) {
            listModel.add(0, selectAllItem);
        } else {
            // Relies on index 0 still holding the control row that was inserted when the mode was
            // entered.
            listModel.remove(0);
        }
        Utils.speakDefault(multiMode ? "切换为多选模式" : "退出多选模式");
        refreshModel();
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        if (item == selectAllItem) {
            setAllSelected(true);
            getListModel().set(0, quitSelectAllItem);
            Utils.speakDefault("已全部选中");
        } else if (item == quitSelectAllItem) {
            setAllSelected(false);
            getListModel().set(0, selectAllItem);
            Utils.speakDefault("已取消全部选中");
        }
        // The refresh runs for every command, not only for the two control rows.
        refreshModel();
    }
}
