/*
 * Offers three mode rows; on a pick, it posts the chosen CmdItem on RxBus as a MODEL_SELECTED
 * CmdSelectEvent and closes itself.
 */
package com.elvator.rmbread.main.facecamera;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.CmdSelectEvent;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class ModeSelectFragment extends CommonListFragment {
    public ModeSelectFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> itemList) {
        itemList.add(new CmdItem(0, "实时描述"));
        itemList.add(new CmdItem(1, "场景问答"));
        itemList.add(new CmdItem(2, "文字识别"));
    }

    @Override
    public String getPromptText() {
        return "看看模式选择界面";
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        // The event carries the whole item, so receivers tell modes apart by its id 0 to 2; it is
        // posted before onBackPressed, so the choice is sent before the screen leaves.
        RxBus.getInstance().post(new CmdSelectEvent(CmdSelectEvent.ListSelectEventType.MODEL_SELECTED, item));
        mActivity.onBackPressed();
    }
}
