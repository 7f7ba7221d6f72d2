package com.elvator.rmbread.main.facecamera;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Placeholder so that ShellActivity and EngineSettingFragment build before the "Home camera" issue
 * brings the real OcrSettingsFragment, with its engine menus, into the build. The real class, once
 * built, replaces this one; then delete this file.
 */
public class OcrSettingsFragment extends CommonListFragment {
    public OcrSettingsFragment(CommonListActivity activity) {
        super(activity);
    }

    public static String getImageEngineName(int i) {
        return null;
    }

    public static String getEngineDescription(int ocrEngine, int ocrEngineMode) {
        return null;
    }

    public static String getVideoEngineName(int i) {
        return null;
    }

    public static void showImageEngineMenu(CommonListActivity activity, RefreshRequestHandler handler) {
    }

    public static void showTextEngineMenu(CommonListActivity activity, RefreshRequestHandler engineHandler,
                                          RefreshRequestHandler modeHandler) {
    }

    public static void showVideoEngineMenu(CommonListActivity activity, RefreshRequestHandler handler) {
    }

    @Override
    public void fillListView(List<ListItem> list) {
    }

    @Override
    public String getPromptText() {
        return null;
    }
}
