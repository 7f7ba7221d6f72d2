/*
 * List screen offering view, copy and share actions on one fixed block of text supplied at
 * construction. Each action first checks the text with Fusion.isEmpty, and if the text is empty it
 * only reports that through Utils.speakDefault and stops.
 */
package com.elvator.rmbread.ocr.fragment;

import com.elvator.common.CmdItem;
import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class ContentActionFragment extends CommonListFragment {
	private final String content;
    public ContentActionFragment(CommonListActivity activity, String content) {
        super(activity);
		this.content = content;
	}

    @Override
    public void fillListView(List<ListItem> model) {
		// The numbers 0, 1 and 2 are the command ids that onCmdItemClicked switches on, so they
		// must stay in step with the cases below.
		model.add(new CmdItem(0, "查看"));
		model.add(new CmdItem(1, "复制"));
		model.add(new CmdItem(2, "分享"));
	}

	@Override
	public String getPromptText() {
		return "图像描述信息操作界面";
	}

	@Override
	public void onCmdItemClicked(CmdItem item) {
        switch (item.cmdStrId) {
            case 0: {
                if (Fusion.isEmpty(content)) {
                    Utils.speakDefault("内容为空！");
                    return;
                }
                // Opens the whole text in a detail editor under a fixed heading.
                ContentDetailEditor.show(mActivity, content, "图像详细描述");
            }
            break;
            case 1: {
                if (Fusion.isEmpty(content)) {
                    Utils.speakDefault("内容为空！");
                    return;
                }
                EffectPlayer.copyToClipboard(content, mActivity);

                // Confirmation is given only after the clipboard call has returned.
                Utils.speakDefault("已复制！");
            }
            break;
            case 2: {
                if (Fusion.isEmpty(content)) {
                    Utils.speakDefault("内容为空！");
                    return;
                }
                Utils.shareText(mActivity, content);
            }
            break;
        }
	}

}
