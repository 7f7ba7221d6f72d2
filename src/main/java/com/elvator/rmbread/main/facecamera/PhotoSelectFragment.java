/*
 * Browses gallery images, plus videos when mode is 0, as a spoken list. A root instance, built
 * with a null list, shows album folders from PhotoScanner's shared static cache. It loads that
 * cache asynchronously on first display and refreshes when the loader signals the main-thread
 * handler. Nested instances show a given list of items from a folder or a keyword search. Picking
 * a video starts video recognition after checking that the file exists. Picking an image posts a
 * FileSelectEvent on RxBus for whoever subscribes.
 */
package com.elvator.rmbread.main.facecamera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.MainHelper;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.FileSelectEvent;
import com.elvator.rmbread.ocr.entity.PhotoItems;
import com.elvator.rmbread.ocr.entity.PhotoMainItem;
import com.elvator.rmbread.ocr.helper.PhotoScanner;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoSelectFragment extends CommonListFragment {

    /**
     * A null list means this instance is the root folder view; otherwise these items are listed
     * directly.
     */
    private final List<PhotoItems> photos;
    /**
     * 0 includes videos; any other value is passed to the scanner as 1.
     */
    private final int mode;

    public PhotoSelectFragment(CommonListActivity activity, List<PhotoItems> items, int mode) {
        super(activity);
        photos = items;
        this.mode = mode;
        // Clearing the static cache on every construction makes the next root fill rescan the
        // gallery. Nested instances never read the cache because they carry their own list.
        PhotoScanner.folderPhotos = null;
    }

    private List<PhotoItems> searchByKeyword(String keyword) {
        // Searches the whole gallery by file-name keyword, with mode mapped to the scanner's 0 or
        // 1 the same way as album loading.
        return PhotoScanner.listPhotos(mActivity, keyword, mode == 0 ? 0 : 1);
    }

    @Override
    public void fillListView(List<ListItem> itemList) {
        if (photos == null) {
            HashMap<String, List<PhotoItems>> folderPhotos = PhotoScanner.folderPhotos;
            if (folderPhotos == null) {
                // While the scan runs the list stays empty. The handler calls refreshListView on
                // the main thread, which re-enters this method and takes the cache branch if the
                // scanner has stored its result.
                PhotoScanner.loadPhotoAlbums(mActivity, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        refreshListView();
                    }
                }, mode == 0 ? 0 : 1);
            } else {
                // An empty map means the scan found nothing, so the screen speaks that and steps
                // back instead of showing an empty list.
                if (folderPhotos.isEmpty()) {
                    Utils.speakDefault("没有找到任何图片" + (mode == 0 ? "或视频" : "") + ",请添加之后再试！");
                    mActivity.back();
                } else {
                    // The search row comes first, then one row per folder; folder order follows
                    // HashMap iteration and is not sorted.
                    itemList.add(new CmdItem(R.string.photo_search, "文件名搜索"));
                    for (Map.Entry<String, List<PhotoItems>> entry : folderPhotos.entrySet()) {
                        itemList.add(new PhotoMainItem(entry.getKey(), entry.getValue()));
                    }
                }
            }
        } else {
            itemList.addAll(photos);
        }
    }

    @Override
    public String getPromptText() {
        return mode == 0 ? "图库图像选择界面" : "图库图片选择界面";
    }

    @Override
    public void onCmdItemClicked(final CmdItem item) {
        if (item.cmdStrId == R.string.photo_search) {
            // An empty keyword is rejected with a spoken message, and no matches is spoken too.
            // Otherwise a nested instance opens with the results and the same mode.
            InputDialog.openInput(mActivity, "请输入图片关键字", "", InputType.TYPE_CLASS_TEXT, null, keyword -> {
                if (Fusion.isEmpty(keyword)) {
                    Utils.forceSpeakDefault("输入内容不能为空！");
                } else {
                    List<PhotoItems> results = searchByKeyword(keyword);
                    if (results.isEmpty()) {
                        Utils.forceSpeakDefault("此目录下暂时还没有图片" + (mode == 0 ? "或视频" : "") + "！");
                    } else {
                        mActivity.enter(new PhotoSelectFragment(mActivity, results, mode));
                    }
                }
            });
        }
    }

    @Override
    public void onDataItemClicked(ListItem selectedItem) {
        if (selectedItem instanceof PhotoItems) {
            PhotoItems item = (PhotoItems) selectedItem;
            String imageUrl = item.getImageUrl();
            // Videos are checked on disk before recognition starts.
            if(item.isVideo()){
                if(!new File(imageUrl).exists()) {
                    Utils.forceSpeakDefault("视频文件不存在！");
                    return;
                }
                MainHelper.recognizeVideo(mActivity, imageUrl, 0);
            }else {
                // Images need needsOcrModel() to be true; otherwise a spoken message is given and
                // nothing is posted.
                if(!DMRMBApplication.getInstance().needsOcrModel()){
                    Utils.speakDefault("正式版用户才可使用此功能！");
                    return;
                }
                // The image path is delivered by an event rather than handled here; subscribers to
                // FileSelectEvent act on it.
                RxBus.getInstance().post(new FileSelectEvent(imageUrl, 0));
            }
        } else if (selectedItem instanceof PhotoMainItem) {
            PhotoMainItem mainItem = (PhotoMainItem) selectedItem;
            List<PhotoItems> queryItems = mainItem.getPhotoItems();
            // A folder with no items speaks a message instead of opening an empty nested list.
            if (Fusion.isEmpty(queryItems)) {
                Utils.forceSpeakDefault("此目录下暂时还没有图片" + (mode == 0 ? "或视频" : "") + "！");
                return;
            }
            mActivity.enter(new PhotoSelectFragment(mActivity, queryItems, mode));
        }
    }

}
