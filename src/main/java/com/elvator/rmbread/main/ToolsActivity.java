/*
 * Shows a tools menu as a list page and sends each chosen entry to its screen. onCreate picks a
 * layout, lets the base list activity set itself up, then showToolsList enters a
 * CommonListFragment. Its fillListView builds the entries, and its onCmdItemClicked switches on
 * each entry's string id. The camera tools and the video list ask for the needed permission before
 * they open. The rmb_read entry starts an activity in a separate plugin package; if that launch
 * throws, installPlugin copies an APK bundled in assets to storage and starts its install.
 */
package com.elvator.rmbread.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.LinearLayout;

import com.elvator.common.DebugLog;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.PluginChecker;
import com.elvator.common.TouchFormActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.entity.GirdEntity;
import com.elvator.rmbread.ocr.posttask.AsyncTaskDialog;
import com.elvator.rmbread.ocr.posttask.IAsyncTask;
import com.elvator.rmbread.PermissionRequester;
import com.elvator.rmbread.video.MineVideosActivity;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Acts as its own ListHost with one title view (top_title). getItemTitle and bindTitleClick both
 * use index 4 for that view.
 */
public class ToolsActivity extends BaseListActivity<GirdEntity> implements ListHost{
    @Override
    public void onItemSelected(int index) {
        int buttonNum = actionHelper.tabLayouts.length;
    }

    @Override
    public LinearLayout[] getTitleViews() {
        return new LinearLayout[]{findViewById(R.id.top_title)};
    }

    @Override
    public void onSwipeRight() {
    }

    @Override
    public TouchFormActivity getActivity() {
        return ToolsActivity.this;
    }

    @Override
    public String getItemTitle(int index) {
        switch (index) {
            case 4:
                // Only index 4, the tab that tapping the title selects, has a title: the current
                // text of the top title view. Every other index gets an empty string.
                return actionHelper.topTitleText.getText().toString();
        }
        return "";
    }

    @Override
    public void bindTitleClick() {
        findViewById(R.id.top_title).setOnClickListener(v -> {
            // Tapping the single title view selects tab 4, the same index that getItemTitle
            // answers for.
            actionHelper.selectTab(4);
        });
    }

    @Override
    public int getListMode() {
        return 2;
    }

    @Override
    protected String getPageTitle() {
        return "工具";
    }

    public void showToolsList() {
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<ListItem> listItemList) {
                // Each entry's first argument is its own title string resource, and
                // onCmdItemClicked switches on those same ids. The next two arguments are the
                // resolved title and description, and the last is the icon.
                listItemList.add(new GirdEntity(R.string.color_vague_read, ToolsActivity.this.getString(R.string.color_vague_read), ToolsActivity.this.getString(R.string.color_vague_read_desc), R.drawable.icon_ys));
                listItemList.add(new GirdEntity(R.string.light_detect, ToolsActivity.this.getString(R.string.light_detect), ToolsActivity.this.getString(R.string.light_detect_desc), R.drawable.icon_hjldjc));
                listItemList.add(new GirdEntity(R.string.barcode_read, ToolsActivity.this.getString(R.string.barcode_read), ToolsActivity.this.getString(R.string.barcode_read_desc), R.drawable.icon_tmbq));
                listItemList.add(new GirdEntity(R.string.magnifier, ToolsActivity.this.getString(R.string.magnifier), ToolsActivity.this.getString(R.string.magnifier_des), R.drawable.icon_fdj));
                // The rmb_read entry is offered only while the com.elvator.rmbplugin package is
                // installed.
                if (DebugLog.isAppInstalled(ToolsActivity.this, "com.elvator.rmbplugin")) {
                    ToolsActivity.this.mItemList.add(new CmdItem(R.string.rmb_read, ToolsActivity.this.getString(R.string.rmb_read), ToolsActivity.this.getString(R.string.rmb_read_desc)));
                }
                listItemList.add(new GirdEntity(R.string.videos, ToolsActivity.this.getString(R.string.videos), ToolsActivity.this.getString(R.string.videos_desc), R.drawable.icon_sp));
            }

            @Override
            public String getPromptText() {
                return "工具界面";
            }

            @Override
            public void onCmdItemClicked(CmdItem cmdItem) {
                // Each case is one of the string resource ids that fillListView gave as an entry's
                // id. Any other id falls through and does nothing.
                switch (cmdItem.cmdStrId) {
                    case R.string.color_vague_read:
                        // The camera tools call ShellActivity.launch only from inside the
                        // permission callback, so nothing opens until the request's callback runs.
                        // The barcode entry below launches at once, without asking.
                        PermissionRequester.requestCameraPermission(mActivity, o -> ShellActivity.launch(mActivity, 2));
                        break;
                    case R.string.light_detect:
                        PermissionRequester.requestCameraPermission(mActivity, o ->ShellActivity.launch(mActivity, 3));
                        break;
                    case R.string.barcode_read:
                        ShellActivity.launch(mActivity, 0);
                        break;
                    case R.string.magnifier:
                        PermissionRequester.requestCameraPermission(mActivity, o ->ShellActivity.launch(mActivity, 1));
                        break;
                    case R.string.rmb_read:
                        try{
                            Intent intent = new Intent();
                            // This is an explicit component in the plugin package. startActivity
                            // throws when that package or activity is absent, and the catch turns
                            // any such failure into the plugin install.
                            intent.setClassName("com.elvator.rmbplugin","com.elvator.rmbread.CaptureActivity");
                            ToolsActivity.this.startActivity(intent);
                        }catch (Exception e){
                            installPlugin();
                        }
                        break;
                    case R.string.videos:
                        // The video list opens only from the storage-permission callback.
                        PermissionRequester.requestStoragePermission(ToolsActivity.this, o-> {
                            Intent intent = new Intent(ToolsActivity.this, MineVideosActivity.class);
                            ToolsActivity.this.startActivity(intent);
                        });
                        break;
                }
            }
        });
    }

    private void installPlugin() {
        // doInBackground copies the bundled file and returns 200 on success or -1 on an
        // IOException. onSuccess hands the copied file to the installer and speaks a prompt. Both
        // onSuccess and onFail return false.
        AsyncTaskDialog.open(ToolsActivity.this, null, "获取钞票识别插件", new IAsyncTask() {
            // The destination is a fixed path under the external storage root. doInBackground
            // writes it and onSuccess installs it.
            private File file = new File(Environment.getExternalStorageDirectory(), "点明看看/plugin.apk");

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                int len = 0;
                byte[] data = new byte[1024];
                // Parent directories are created only when the file is absent. An existing file is
                // simply overwritten by the FileOutputStream.
                if (! file.exists()) {
                    file.getParentFile().mkdirs();
                }
                // Both streams close however the copy ends.
                try (InputStream is = getAssets().open("plugin.dm");
                     FileOutputStream fos = new FileOutputStream(file)) {
                    // Copies in chunks of up to 1024 bytes; read returns -1 at end of stream,
                    // which ends the loop.
                    while ((len = is.read(data)) > 0) {
                        fos.write(data, 0, len);
                    }
                    fos.flush();
                    return 200;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only after an IOException, for example a missing asset or storage that
                // cannot be written.
                return -1;
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public boolean onFail(int responseCode) {
                return false;
            }

            @Override
            public boolean onSuccess() {
                DebugLog.installApk(ToolsActivity.this, file);
                Fusion.syncForceTTS("请安装钞票识别插件！");
                return false;
            }
        }, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list layout is set before super.onCreate so it is already in place when the base
        // class sets itself up.
        setmListLayout(getLayoutId());
        super.onCreate(savedInstanceState);
        // The tools list is entered only after the base setup has run.
        showToolsList();
    }

    public int getLayoutId() {
        // PluginChecker.isNormalLayout chooses between the two list layouts.
        return PluginChecker.isNormalLayout() ? R.layout.activity_main_common_normal_list : R.layout.activity_main_common_list;
    }
}
