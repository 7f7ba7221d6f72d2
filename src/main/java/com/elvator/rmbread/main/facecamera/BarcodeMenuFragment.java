/*
 * Builds the barcode menu from three command rows. Two of them ask for camera permission and then
 * open CaptureActivity with a mode extra. The third opens an inline list of saved labels, read
 * from the BarcodeDao singleton into BarCodeItem objects. A tapped label opens in
 * BarcodeNameCompose for a result, and the list reloads only when that screen returns RESULT_OK.
 * When the store is empty, the view command shows a message instead of an empty list.
 */
package com.elvator.rmbread.main.facecamera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.BarcodeDao;
import com.elvator.rmbread.BarcodeNameCompose;
import com.elvator.rmbread.CaptureActivity;
import com.elvator.rmbread.PermissionRequester;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.entity.BarCodeItem;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class BarcodeMenuFragment extends CommonListFragment {
    /**
     * Shared singleton store, fetched once in the constructor and used by both the count check and
     * the inner list's load.
     */
    private BarcodeDao barcodeDb = null;

    public BarcodeMenuFragment(CommonListActivity activity) {
        super(activity);

        barcodeDb = BarcodeDao.getInstance();
    }

    /**
     * CaptureActivity reads the integer extra "mode"; it is started without a result, so nothing
     * comes back to this menu.
     */
    private void startCapture(int mode) {
        Intent intent = new Intent(mActivity, CaptureActivity.class);
        intent.putExtra("mode", mode);
        mActivity.startActivity(intent);
    }

    @Override
    public void fillListView(List<ListItem> itemList) {
        // Each row's command id is the same string resource id as its label, which is what the
        // switch in onCmdItemClicked matches on.
        itemList.add(new CmdItem(R.string.barcode_real_read, mActivity.getString(R.string.barcode_real_read)));
        itemList.add(new CmdItem(R.string.barcode_name, mActivity.getString(R.string.barcode_name)));
        itemList.add(new CmdItem(R.string.barcode_view, mActivity.getString(R.string.barcode_view)));
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.barcode_read) + "界面，此界面包含条码标签识别，标记以及查看所有已标记的条码标签功能。";
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        super.onCmdItemClicked(item);

        switch (item.cmdStrId) {
            case R.string.barcode_real_read:
                // The capture screen is started from the permission callback rather than directly;
                // the two commands differ only in the mode passed, 5 here and 6 below.
                PermissionRequester.requestCameraPermission(mActivity, o -> startCapture(5));
                break;
            case R.string.barcode_name:
                PermissionRequester.requestCameraPermission(mActivity, o -> startCapture(6));
                break;
            case R.string.barcode_view:
                // Checking the count first means an empty store never opens an empty list screen;
                // the else branch tells the user instead.
                if (barcodeDb.count() > 0) {
                    mActivity.enter(new CommonListFragment(mActivity) {
                        final List<BarCodeItem> barcodes = new ArrayList<>();

                        private void loadBarcodes() {
                            // Cleared first so a reload after an edit replaces the rows rather
                            // than appending duplicates.
                            barcodes.clear();

                            Cursor cursor = barcodeDb.queryAll();
                            // A null or zero-row cursor leaves the list empty; the do-while needs
                            // at least one row because it reads before checking isAfterLast.
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                do {
                                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                                    String title = cursor.getString(cursor.getColumnIndex("title"));
                                    String barcode = cursor.getString(cursor.getColumnIndex("barcode"));
                                    barcodes.add(new BarCodeItem(id, title, barcode));
                                    cursor.moveToNext();
                                } while (!cursor.isAfterLast());
                            }

                            if (cursor != null)
                                cursor.close();
                        }

                        @Override
                        public void doSomethingWithItemList() {
                            super.doSomethingWithItemList();
                            // The rows are reloaded here, and fillListView only copies whatever
                            // this load left in barcodes.
                            loadBarcodes();
                        }

                        @Override
                        public void fillListView(List<ListItem> itemList) {
                            itemList.addAll(barcodes);
                        }

                        /**
                         * A label opens on the naming screen with its name to change (mode 2).
                         */
                        @Override
                        public void onDataItemClicked(ListItem item) {
                            // Every data row in this list comes from loadBarcodes, so the cast to
                            // BarCodeItem holds.
                            BarCodeItem label = (BarCodeItem) item;
                            Intent intent = new Intent(mActivity, BarcodeNameCompose.class);
                            intent.putExtra("barcode", label.getBarcode());
                            intent.putExtra("naming", label.getTitle());
                            intent.putExtra("mode", 2);
                            // The result comes back to onActivityResult below, which does not
                            // check request code 1 and refreshes on any RESULT_OK, so a cancelled
                            // edit leaves the list unchanged.
                            mActivity.startActivityForResult(intent, 1);
                        }

                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                refreshFragment();
                            }
                        }

                        @Override
                        public String getPromptText() {
                            return "标签列表界面，此界面列出了所有已标记的条码标签，选择一个标签后还可以查看详细信息，或者进行修改和删除";
                        }
                    });
                } else {
                    // The same message is passed to Utils.speakDefault and shown as a short Toast.
                    Utils.speakDefault("没有已标记的标签！");
                    Toast.makeText(mActivity, "没有已标记的标签！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
