package com.elvator.rmbread.face;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Placeholder so that ShellActivity builds before the "Home camera" issue brings the real
 * CameraSettingsFragment into the build. The real class, once built, replaces this one; then
 * delete this file.
 */
public class CameraSettingsFragment extends CommonListFragment {
    public CameraSettingsFragment(CommonListActivity activity, boolean ocrMode) {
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
