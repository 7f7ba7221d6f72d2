/*
 * Shows four engine settings (text, image, video and scene), each with the current choice as its
 * description, and changes them through the menus in OcrSettingsFragment. Values are read from the
 * default SharedPreferences once in the constructor and kept in fields. Each pick writes its field
 * and preference key, rewrites the clicked row's description, refreshes the list and posts a
 * MoreEvent on RxBus with the new value.
 */
package com.elvator.rmbread.main.facecamera;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.MoreEvent;
import com.elvator.rmbread.ocr.enumrate.EngineType;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class EngineSettingFragment extends CommonListFragment {
    private final SharedPreferences prefs;

    private int ocrEngine;
    private int  ocrEngineMode;
    private int videoEngine;
    private int imageEngine;
    private int sceneEngine;

    public EngineSettingFragment(CommonListActivity activity) {
        super(activity);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults apply when a key is absent: image 1, video 0, scene 1; the text engine defaults
        // to the ordinal of EngineType.vivo and its mode to 0.
        imageEngine = prefs.getInt("mode_1_engine", 1);
        videoEngine = prefs.getInt("mode_2_engine", 0);
        sceneEngine = prefs.getInt("mode_3_engine", 1);

        // The text engine is stored as an enum ordinal, so reordering EngineType would change
        // which engine a saved value selects.
        ocrEngine = prefs.getInt("ocr_engine_setting", EngineType.vivo.ordinal());
        ocrEngineMode = prefs.getInt("ocr_engine_mode_setting", 0);
    }

    @Override
    public void fillListView(List<ListItem> itemList) {
        // Row ids 0 to 3 are the cases onCmdItemClicked switches on.
        itemList.add(new CmdItem(0, "文字识别引擎设置", OcrSettingsFragment.getEngineDescription(ocrEngine, ocrEngineMode)));
        itemList.add(new CmdItem(1, "图像识别引擎设置", OcrSettingsFragment.getImageEngineName(imageEngine)));
        itemList.add(new CmdItem(2, "视频理解引擎设置", OcrSettingsFragment.getVideoEngineName(videoEngine)));
        itemList.add(new CmdItem(3, "场景问答引擎设置", OcrSettingsFragment.getImageEngineName(sceneEngine)));
    }

    @Override
    public String getPromptText() {
        return "引擎管理界面";
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        switch (item.cmdStrId) {
            case 0:
                // The first callback receives the chosen EngineType and the second an int mode;
                // only the engine choice updates the row and posts an event, while the mode is
                // just stored and read the next time the description is built.
                OcrSettingsFragment.showTextEngineMenu(mActivity, o -> {
                    ocrEngine = ((EngineType) o).ordinal();
                    prefs.edit().putInt("ocr_engine_setting", ocrEngine).apply();
                    // Updates the clicked row in place, then calls refreshModel so the list shows
                    // it.
                    item.cmdDes = OcrSettingsFragment.getEngineDescription(ocrEngine, ocrEngineMode);
                    refreshModel();
                    RxBus.getInstance().post(new MoreEvent(R.string.ocr_setting_engine, ocrEngine));
                }, o -> {
                    ocrEngineMode = (int) o;
                    prefs.edit().putInt("ocr_engine_mode_setting", ocrEngineMode).apply();
                });
                break;
            case 1:
                OcrSettingsFragment.showImageEngineMenu(mActivity, o -> {
                    imageEngine = (int) o;
                    prefs.edit().putInt("mode_1_engine", imageEngine).apply();
                    item.cmdDes = OcrSettingsFragment.getImageEngineName(imageEngine);
                    refreshModel();
                    RxBus.getInstance().post(new MoreEvent(R.string.ocr_setting_engine, imageEngine));
                });
                break;
            case 2:
                OcrSettingsFragment.showVideoEngineMenu(mActivity, o -> {
                    videoEngine = (int) o;
                    prefs.edit().putInt("mode_2_engine", videoEngine).apply();
                    item.cmdDes = OcrSettingsFragment.getVideoEngineName(videoEngine);
                    refreshModel();
                    // The video choice posts under its own id; the text, image and scene choices
                    // all post under R.string.ocr_setting_engine with their value.
                    RxBus.getInstance().post(new MoreEvent(R.string.video_ocr_setting_engine, videoEngine));
                });
                break;
            case 3:
                // The scene row reuses the image engine menu and names but saves under
                // mode_3_engine.
                OcrSettingsFragment.showImageEngineMenu(mActivity, o -> {
                    sceneEngine = (int) o;
                    prefs.edit().putInt("mode_3_engine", sceneEngine).apply();
                    item.cmdDes = OcrSettingsFragment.getImageEngineName(sceneEngine);
                    refreshModel();
                    RxBus.getInstance().post(new MoreEvent(R.string.ocr_setting_engine, sceneEngine));
                });
                break;
            default:
                break;
        }
    }
}
