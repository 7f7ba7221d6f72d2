package com.elvator.rmbread.main.facecamera;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Placeholder so that ShellActivity builds before the "Home camera" issue brings the real
 * VideoRecordFragment into the build. The real class, once built, replaces this one; then delete
 * this file.
 */
public class VideoRecordFragment extends CommonListFragment {
    public VideoRecordFragment(CommonListActivity activity) {
        super(activity);
    }

    public boolean confirmExitIfUnsaved() {
        return true;
    }

    @Override
    public void fillListView(List<ListItem> list) {
    }

    @Override
    public String getPromptText() {
        return null;
    }
}
