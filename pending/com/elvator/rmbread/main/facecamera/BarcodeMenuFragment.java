package com.elvator.rmbread.main.facecamera;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Placeholder so that ShellActivity builds before the "Tools" issue brings the real
 * BarcodeMenuFragment into the build. The real class, once built, replaces this one; then delete
 * this file.
 */
public class BarcodeMenuFragment extends CommonListFragment {
    public BarcodeMenuFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> list) {
    }

    @Override
    public String getPromptText() {
        return null;
    }
}
