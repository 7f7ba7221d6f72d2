/*
 * Lists every InVoiceEngine as a command row whose id is the constant's ordinal. Choosing a row
 * stores that constant through InVoicePreference, announces it and returns to the previous page.
 */
package com.elvator.support.tts;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.MessageHelper;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * Chooses the voice the app speaks in: one row per engine, the current one marked. The choice is
 * stored in the preferences, where the app picks it up.
 */
public class InVoiceEngineSettingsFragment extends CommonListFragment {
    private final InVoicePreference preference;

    public InVoiceEngineSettingsFragment(CommonListActivity activity, InVoicePreference preference) {
        super(activity);
        this.preference = preference;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        InVoiceEngine current = preference.getInVoiceEngine();
        for (InVoiceEngine engine : InVoiceEngine.values()) {
            // Each row's id is the ordinal, which onCmdItemClicked turns back into the constant;
            // only the current engine gets a marker text.
            list.add(new CmdItem(engine.ordinal(), engine.getName(), engine == current ? "当前" : null));
        }
    }

    @Override
    public String getPromptText() {
        return "独立语音设置界面";
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        // Every id comes from values() above, so the index is always in range.
        preference.setInVoiceEngine(InVoiceEngine.values()[item.cmdStrId]);
        MessageHelper.getInstance().speak("已设置为" + item.cmdStr);
        // back returns to the page below, or closes the activity when this is its first page.
        mActivity.back();
    }
}
