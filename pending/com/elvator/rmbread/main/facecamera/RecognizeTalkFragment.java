package com.elvator.rmbread.main.facecamera;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Placeholder so that ShellActivity and MainHelper build before the "AI description, scene Q&A and
 * text recognition" issue brings the real RecognizeTalkFragment into the build. The real class,
 * once built, replaces this one; then delete this file.
 */
public class RecognizeTalkFragment extends CommonListFragment {
    public RecognizeTalkFragment(CommonListActivity activity, int recordId, int mediaType, int category, String localPath, int sourceId) {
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
