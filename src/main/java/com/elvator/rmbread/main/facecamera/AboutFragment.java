/*
 * Builds the About screen as a list of four command rows. Two rows are read-only: the app version
 * and the registration number. The other two, privacy policy and license, each open a page through
 * PrivacyPolicyActivity. Clicks are routed by each CmdItem's id rather than by row position, so
 * the ids run 0, 2, 3, 1 down the list.
 */
package com.elvator.rmbread.main.facecamera;

import com.elvator.common.CmdItem;
import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.PrivacyPolicyActivity;

import java.util.List;

public class AboutFragment extends CommonListFragment {

    public AboutFragment(CommonListActivity activity) {
        super(activity);
    }

    public void fillListView(List<ListItem> list) {
        // The description is the version name of this package. When spoken, every dot becomes 点,
        // so a version of 1.2.3 is read as 1点2点3 after the label.
        list.add(new CmdItem(0, "版本号", EffectPlayer.getVersionName(mActivity, mActivity.getPackageName())) {
            // 朗读时将点号读作“点”
            protected String getSpeakString() {
                return this.cmdStr + ",[n1]" + this.cmdDes.replace(".", "点");
            }

            public boolean isClickable() {
                return false;
            }
        });
        list.add(new CmdItem(2, "隐私条款"));
        list.add(new CmdItem(3, "软件使用许可"));
        list.add(new CmdItem(1, "ICP备案编号", "苏ICP备10000000号-1A") {
            protected String getSpeakString() {
                return this.cmdStr + ",[n1]" + this.cmdDes;
            }

            public boolean isClickable() {
                return false;
            }
        });

    }

    public String getPromptText() {
        return "关于界面";
    }

    /**
     * For ids 2 and 3 the current time in milliseconds is appended as a query value, so each click
     * requests a different address. Id 0 matches no case and does nothing.
     */
    public void onCmdItemClicked(CmdItem item) {
        // 附加时间戳参数
        long ts = System.currentTimeMillis();
        switch (item.cmdStrId) {
            case 1:
                PrivacyPolicyActivity.start(mActivity, "http://beian.miit.gov.cn/");
                break;
            case 2:
                PrivacyPolicyActivity.start(mActivity, "https://docs.example/privacy/privacy.html?t=" + ts);
                break;
            case 3:
                PrivacyPolicyActivity.start(mActivity, "https://docs.example/privacy/license.html?t=" + ts);
                break;
        }
    }
}
