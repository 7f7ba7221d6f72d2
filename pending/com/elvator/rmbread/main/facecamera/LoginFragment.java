package com.elvator.rmbread.main.facecamera;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Placeholder so that OcrSettings builds before the "Account" issue brings the real LoginFragment
 * into the build. The real class, once built, replaces this one; then delete this file.
 */
public class LoginFragment extends CommonListFragment {
    public LoginFragment(CommonListActivity parent) {
        super(parent);
    }

    @Override
    public void fillListView(List<ListItem> list) {
    }

    @Override
    public String getPromptText() {
        return null;
    }
}
