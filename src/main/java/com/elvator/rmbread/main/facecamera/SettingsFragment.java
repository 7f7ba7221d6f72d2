/*
 * Settings list with three rows keyed by plain ints. Row 3 opens engine management, row 0 opens
 * the standalone voice settings, and row 1 toggles spoken help prompts stored in FaceSettings.
 */
package com.elvator.rmbread.main.facecamera;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SettingsFragment extends CommonListFragment {

    public SettingsFragment(CommonListActivity parent) {
        super(parent);
    }

    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdItem(3, "引擎管理"));
        items.add(new CmdItem(0, "独立语音设置", DMRMBApplication.getInstance().inVoiceEngine.getName()));
        items.add(new CmdItem(1, "帮助提示", FaceSettings.isSpeakPrompt(mActivity) ? "开启" : "关闭"));
    }

    @Override
    public String getPromptText() {
        return "设置界面";
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        // These ids must match the ones used in fillListView. Case 1 flips the stored flag, speaks
        // the new state and refreshes so the row shows on or off again.
        switch (item.cmdStrId){
            case 0:
                mActivity.enter(new InVoiceEngineSettingsFragment(mActivity, DMRMBApplication.getInstance().inVoicePreference));
                break;
            case 3:
                mActivity.enter(new EngineSettingFragment(mActivity));
                break;
            case 1:
                boolean speakPrompt = !FaceSettings.isSpeakPrompt(mActivity);
                FaceSettings.setSpeakPrompt(mActivity, speakPrompt);
                Utils.forceSpeakDefault(speakPrompt ? "已开启" : "已关闭");
                refreshFragment();
                break;
        }
    }
}
