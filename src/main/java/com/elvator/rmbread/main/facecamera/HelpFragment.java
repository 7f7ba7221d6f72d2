/*
 * Lists twelve help topics as command rows. When one is chosen, its help text is looked up from
 * string resources and opened in ContentDetailEditor, with an empty second argument.
 */
package com.elvator.rmbread.main.facecamera;

import android.annotation.SuppressLint;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.R;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class HelpFragment extends CommonListFragment {
    public HelpFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> itemList) {
        // Ids 0 to 11 are matched in onCmdItemClicked to help_str_0 through help_str_11, so adding
        // a topic needs a row here and a case there.
        itemList.add(new CmdItem(0, "界面概况"));
        itemList.add(new CmdItem(1, "实时描述"));
        itemList.add(new CmdItem(2, "拍摄照片"));
        itemList.add(new CmdItem(3, "录制视频"));
        itemList.add(new CmdItem(4, "拍照并识别"));
        itemList.add(new CmdItem(5, "视频理解"));
        itemList.add(new CmdItem(6, "场景问答"));
        itemList.add(new CmdItem(7, "文字识别"));
        itemList.add(new CmdItem(8, "手势说明"));
        itemList.add(new CmdItem(9, "相册"));
        itemList.add(new CmdItem(10, "工具"));
        itemList.add(new CmdItem(11, "账号与登录"));
    }

    @Override
    public String getPromptText() {
        return "帮助说明界面";
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCmdItemClicked(CmdItem item) {
        int strId;
        // Each case only picks the resource id, so the single show call below serves every topic.
        switch (item.cmdStrId) {
            case 0:
                strId = R.string.help_str_0;
                break;
            case 1:
                strId = R.string.help_str_1;
                break;
            case 2:
                strId = R.string.help_str_2;
                break;
            case 3:
                strId = R.string.help_str_3;
                break;
            case 4:
                strId = R.string.help_str_4;
                break;
            case 5:
                strId = R.string.help_str_5;
                break;
            case 6:
                strId = R.string.help_str_6;
                break;
            case 7:
                strId = R.string.help_str_7;
                break;
            case 8:
                strId = R.string.help_str_8;
                break;
            case 9:
                strId = R.string.help_str_9;
                break;
            case 10:
                strId = R.string.help_str_10;
                break;
            case 11:
                strId = R.string.help_str_11;
                break;
            default:
                // An id with no case returns before show, so no empty screen opens.
                return;
        }
        // The text is resolved at click time with getString, so it follows the current locale.
        ContentDetailEditor.show(mActivity, mActivity.getString(strId), "");
    }
}
