/*
 * Shows the paged list of recognition deduction records for the current user.
 * RecognizeBaseFragment calls loadPage with a page number. Each page is a form post with the page,
 * cloud id and cloud token. The returned records are wrapped in BeanListItem and passed to
 * setItems with the response's page. On failure, code 50000 prompts a login, and any other failure
 * on page 1 speaks the server message and leaves.
 */
package com.elvator.rmbread.main.facecamera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.rmbread.main.entity.RecognizeDeductRecord;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.rmbread.ocr.entity.QueryResponse;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.rmbread.ocr.fragment.RecognizeBaseFragment;
import com.elvator.rmbread.ocr.posttask.OcrAsyncPostDialog;
import com.elvator.rmbread.ocr.posttask.QueryResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class RecognizeRecordFragment extends RecognizeBaseFragment {

    /**
     * Read once at construction; every page request uses this user's cloud id and token.
     */
    private final User currentUser;
    public RecognizeRecordFragment(CommonListActivity parent) {
        super(parent);
        currentUser = OcrSettings.getUser();
    }

    @Override
    protected void loadPage(int page) {
        OcrAsyncPostDialog dialog = new OcrAsyncPostDialog(mActivity, null, "查询", false);
        dialog.setFormField("page", String.valueOf(page));
        dialog.setFormField("cloudId", String.valueOf(currentUser.getCloudId()));
        dialog.setFormField("cloudToken", String.valueOf(currentUser.getCloudToken()));
        dialog.request("https://life.service.example:8080/dmlive/ocr/getMyRecognizeDeductRecord.do", new QueryResponseIAsyncPostTask<RecognizeDeductRecord>(mActivity) {
            @Override
            public void onJsonParse(String json) {
                response = JSON.parseObject(json, new TypeReference<QueryResponse<RecognizeDeductRecord>>() {
                });
            }

            @Override
            public void onComplete() {
                List<RecognizeDeductRecord> items = response.getItems();
                // An empty item list on any page, not only the first, speaks a no-results message
                // and leaves the screen.
                if (Fusion.isEmpty(items)) {
                    Fusion.syncForceTTS("没有搜索到结果！");
                    RecognizeRecordFragment.this.mActivity.back();
                    return;
                }
                List<BeanListItem> listItems = new ArrayList<>();
                for (RecognizeDeductRecord item : items) {
                    // The record's item text becomes the title and its description the detail,
                    // with the record kept as the row's bean.
                    listItems.add(new BeanListItem(item.getItem(), item.getDescription(), item));
                }
                setItems(listItems, response.getPage());
            }

            @Override
            public boolean onFail() {
                // Code 50000 prompts a login, with back passed as the callback, and is reported as
                // handled.
                if (response != null && response.getCode() == 50000) {
                    OcrSettings.promptLogin(RecognizeRecordFragment.this.mActivity, RecognizeRecordFragment.this.mActivity::back);
                    return true;
                }
                // Other failures on the first page speak the server's result text, if any, and
                // leave, since there is nothing loaded to show. Later pages return false without
                // leaving, so the rows already loaded stay.
                if(page == 1){
                    if (response != null && (response.getResult() != null)) {
                        Fusion.syncForceTTS(response.getResult());
                    }
                    RecognizeRecordFragment.this.mActivity.back();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Selecting a record opens nothing; the rows are read-only.
     */
    @Override
    protected void openItem(BeanListItem item) {
    }

    @Override
    public String getPromptText() {
        return "识别计费记录界面";
    }

}
