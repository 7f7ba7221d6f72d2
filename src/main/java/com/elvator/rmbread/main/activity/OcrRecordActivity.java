/*
 * Shows saved OCR recognition results as voice-prompted list levels. A summary level lists one row
 * per date with a count, plus an entry for manual records. Picking a row pushes a detail level
 * with the full records. A right fling, or releasing the delete key, opens a menu for the focused
 * record, or acts on the selection in multi-select mode, which a list gesture toggles. The
 * photoWordsMode and recordType flags are read from the intent in onCreate and used by every
 * fragment. The date captured by each detail level picks both the query and the matching delete
 * call, with -1 meaning manual records.
 */
package com.elvator.rmbread.main.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elvator.common.CmdItem;
import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.ocr.OcrResultProvider;
import com.elvator.rmbread.ocr.fragment.OcrListFragment;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.entity.OcrRecord;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.util.ArrayList;
import java.util.List;

public class OcrRecordActivity extends CommonListActivity {

    /**
     * Set from the PHOTO_WORDS_TYPE extra. When true, every query and delete uses the photo-words
     * calls, the manual entry is never shown, and the activity opens straight at the detail level.
     */
    private boolean photoWordsMode;
    /**
     * Only read in photo-words mode, where it filters both the listing and the clear-all delete.
     */
    private int recordType;

    /**
     * Pushes a detail level for one date. Outside photo-words mode, date -1 selects manual
     * records. Every delete in this level repeats the same three-way choice, so it removes rows
     * from the same source the list was filled from.
     */
    private void showRecordsByDate(final long date) {
        enter(new OcrListFragment(this) {

            @Override
            public void fillListView(List<ListItem> listItemList) {
                // Each fill resets to single-select, so a refreshed list never keeps a stale
                // multi-select state.
                multiMode = false;
                Cursor cursor;
                if (photoWordsMode) {
                    cursor = OcrResultProvider.queryPhotoWords(recordType);
                } else if (date == -1) {
                    cursor = OcrResultProvider.queryManuals();
                } else {
                    cursor = OcrResultProvider.queryAutosByDate(date);
                }
                // Columns are read by position: 0 is the id, 1 the text and 2 the creation date.
                // The cursor is closed only after all rows are copied.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String text = cursor.getString(1);
                    long cdate = cursor.getLong(2);
                    listItemList.add(new OcrRecord(id, text, cdate));
                }
                cursor.close();
            }

            @Override
            public String getPromptText() {
                return "识别结果详细列表界面";
            }

            @Override
            public void onDataItemClicked(ListItem dataItem) {
                OcrRecord record = (OcrRecord) dataItem;
                // In multi-select mode a click toggles selection instead of opening the text.
                // Deselecting any record puts selectAllItem back at position 0, so that row is
                // reset whenever the selection becomes partial.
                if (multiMode) {
                    boolean selected = record.isSelected();
                    record.setSelected(!selected);
                    if (selected) {
                        getListModel().set(0, selectAllItem);
                    }
                    Utils.speakDefault(selected ? "取消选中" : "已选中");
                    refreshModel();
                } else {
                    ContentDetailEditor.open(mActivity, record.getContent(), "");
                }
            }

            @Override
            public void onRightFling() {
                if (multiMode) {
                    List<ListItem> itemList = getListModel();
                    List<OcrRecord> records = new ArrayList<>();
                    // The loop starts at 1 to skip position 0, which holds the select-all row in
                    // multi-select mode. The instanceof check also drops any command rows.
                    for (int i = 1; i < itemList.size(); i++) {
                        ListItem dataItem = itemList.get(i);
                        if (dataItem.isSelected() && dataItem instanceof OcrRecord) {
                            records.add((OcrRecord) dataItem);
                        }
                    }
                    if (records.size() > 0) {
                        // The selected records are captured once here, so the menu acts on this
                        // snapshot even if the list below it changes.
                        OcrRecordActivity.this.enter(new CommonListFragment(this.mActivity) {
                            @Override
                            public void fillListView(List<ListItem> listItemList) {
                                listItemList.add(new CmdItem(0, "合并复制"));
                                listItemList.add(new CmdItem(1, "删除"));
                            }

                            @Override
                            public String getPromptText() {
                                return "多选操作菜单";
                            }

                            @Override
                            public void onCmdItemClicked(CmdItem cmdItem) {
                                switch (cmdItem.cmdStrId) {
                                    case 0:
                                        // Every record is followed by a newline, the last one
                                        // included. For example, records "a" and "b" give
                                        // "a\nb\n".
                                        StringBuilder builder = new StringBuilder();
                                        for (OcrRecord record : records) {
                                            builder.append(record.getContent());
                                            builder.append("\n");
                                        }
                                        EffectPlayer.copyToClipboard(builder.toString(), this.mActivity);
                                        Utils.forceSpeakDefault("已复制");
                                        // Returns from the menu to the detail list after copying.
                                        this.mActivity.back();
                                        break;
                                    case 1:
                                        ConfirmDialog.open(this.mActivity, "确定要删除选中识别结果吗?", isOk -> {
                                            if (isOk) {
                                                int[] ids = new int[records.size()];
                                                for (int i = 0; i < records.size(); i++) {
                                                    ids[i] = records.get(i).getId();
                                                }
                                                if (photoWordsMode) {
                                                    OcrResultProvider.deletePhotoWordsByIds(ids);
                                                } else if (date == -1) {
                                                    OcrResultProvider.deleteManualsByIds(ids);
                                                } else {
                                                    OcrResultProvider.deleteAutosByIds(ids);
                                                }
                                                // back() closes the menu first. backIfEmpty then
                                                // keeps leaving levels while the exposed list is
                                                // empty.
                                                this.mActivity.back();
                                                Utils.forceSpeakDefault("删除成功");
                                                backIfEmpty();
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                    } else {
                        Utils.speakDefault("您还未选中任何选项");
                    }
                } else {
                    // -1 means no row has focus. The user then only hears a spoken hint, and no
                    // menu opens.
                    int selectedPosition = mActivity.mListView.getSelectedPosition();
                    if (selectedPosition != -1) {
                        // Indexes the activity's mItemList with the list view's selected position,
                        // so the two must describe the same current page.
                        final OcrRecord target = (OcrRecord) OcrRecordActivity.this.mItemList.get(selectedPosition);
                        OcrRecordActivity.this.enter(new CommonListFragment(this.mActivity) {
                            @Override
                            public void fillListView(List<ListItem> listItemList) {
                                listItemList.add(new CmdItem(0, "查看"));
                                listItemList.add(new CmdItem(1, "复制"));
                                listItemList.add(new CmdItem(2, "删除"));
                                listItemList.add(new CmdItem(3, "清空"));
                            }

                            @Override
                            public String getPromptText() {
                                return "识别记录操作菜单";
                            }

                            @Override
                            public void onCmdItemClicked(CmdItem cmdItem) {
                                switch (cmdItem.cmdStrId) {
                                    case 0:
                                        // Viewing does not call back(), so the menu is still there
                                        // when the editor is closed.
                                        ContentDetailEditor.open(this.mActivity, target.getContent(), "");
                                        break;
                                    case 1:
                                        EffectPlayer.copyToClipboard(target.getContent(), this.mActivity);
                                        Utils.forceSpeakDefault("已复制");
                                        this.mActivity.back();
                                        break;
                                    case 2:
                                        ConfirmDialog.open(this.mActivity, "确定要删除该识别结果吗?", isOk -> {
                                            if (isOk) {
                                                if (photoWordsMode) {
                                                    OcrResultProvider.deletePhotoWordsByIds(target.getId());
                                                } else if (date == -1) {
                                                    OcrResultProvider.deleteManualsByIds(new int[]{target.getId()});
                                                } else {
                                                    OcrResultProvider.deleteAutosByIds(new int[]{target.getId()});
                                                }
                                                this.mActivity.back();
                                                Utils.forceSpeakDefault("删除成功");
                                                backIfEmpty();
                                            }
                                        });
                                        break;
                                    case 3:
                                        ConfirmDialog.open(this.mActivity, "确定要清空识别结果吗?", isOk -> {
                                            if (isOk) {
                                                if (photoWordsMode) {
                                                    // Photo-words mode has no date summary level to
                                                    // return to, so clearing finishes the whole
                                                    // activity. Only the listed type is cleared.
                                                    OcrResultProvider.deleteAllPhotoWords(recordType);
                                                    this.mActivity.finish();
                                                    Utils.forceSpeakDefault("清空成功");
                                                    return;
                                                }
                                                // Manual records are removed all at once. For a real
                                                // date, only that date's automatic records are
                                                // removed.
                                                if (date == -1) {
                                                    OcrResultProvider.deleteAllManuals();
                                                } else {
                                                    OcrResultProvider.deleteAutosByDate(date);
                                                }
                                                // Leaves through notifyBackToPreviousLevel instead
                                                // of back(), then lets backIfEmpty close any level
                                                // whose list is now empty.
                                                this.mActivity.notifyBackToPreviousLevel(mActivity, 2);
                                                Utils.forceSpeakDefault("清空成功");
                                                backIfEmpty();
                                            }
                                        });
                                        break;
                                }
                            }
                        });
                    } else {
                        Utils.speakDefault("请选中某一项后，再右滑操作！");
                    }
                }
            }
        });
    }

    /**
     * Walks back while the open level has an empty list. At level 1 or below it finishes the
     * activity instead. For example, deleting the only record of a date from level 2 returns to
     * level 1; if that summary is now empty too, the activity finishes. The loop relies on back()
     * changing the current level or its items, since otherwise the condition never changes.
     */
    private void backIfEmpty() {
        while (mCurrentLevel > 0 && getListItems().isEmpty()) {
            if (mCurrentLevel <= 1) {
                finish();
                break;
            } else {
                back();
            }
        }
    }

    /**
     * Pushes the summary level, with one row per date and an optional entry for manual records.
     */
    private void showRecordList() {
        enter(new OcrListFragment(this) {

            // The fragment keeps one instance, so the remove and re-insert in toggleMultiMode work
            // on the same object that fillListView added.
            private final CmdItem manualItem = new CmdItem(-1, "手动识别记录");

            // The manual record entry is hidden while in multi-select mode
            @Override
            public void toggleMultiMode() {
                List<ListItem> itemList = getListModel();
                // Removing the manual entry before the base toggle means multi-select never
                // includes that row. When leaving multi-select, it is re-added at the top only if
                // manual records still exist.
                if (!multiMode) {
                    itemList.remove(manualItem);
                }
                super.toggleMultiMode();
                if (!multiMode && !photoWordsMode && !OcrResultProvider.isEmpty(false)) {
                    itemList.add(0, manualItem);
                }
            }

            @Override
            public void fillListView(List<ListItem> listItemList) {
                multiMode = false;
                // The manual entry appears only outside photo-words mode, and only when
                // isEmpty(false) returns false.
                if (!photoWordsMode && !OcrResultProvider.isEmpty(false)) {
                    listItemList.add(manualItem);
                }
                Cursor cursor;
                if (photoWordsMode) {
                    cursor = OcrResultProvider.queryPhotoWordDateCounts();
                } else {
                    cursor = OcrResultProvider.queryAutoDateCounts();
                }
                // Column 0 is the date and column 1 the number of records for it. Each row becomes
                // an OcrRecord built from those two values.
                while (cursor.moveToNext()) {
                    long cdate = cursor.getLong(0);
                    int count = cursor.getInt(1);
                    listItemList.add(new OcrRecord(cdate, count));
                }
                cursor.close();
            }

            @Override
            public String getPromptText() {
                return "识别记录界面";
            }

            @Override
            public void onCmdItemClicked(CmdItem cmdItem) {
                // Outside multi-select, manualItem is the only command row this fragment adds, so
                // any command click opens the manual list. In multi-select mode the click goes to
                // the base handling.
                if (multiMode) {
                    super.onCmdItemClicked(cmdItem);
                } else {
                    showRecordsByDate(-1);
                }
            }

            @Override
            public void onDataItemClicked(ListItem dataItem) {
                OcrRecord record = (OcrRecord) dataItem;
                if (multiMode) {
                    boolean selected = record.isSelected();
                    record.setSelected(!selected);
                    if (selected) {
                        getListModel().set(0, selectAllItem);
                    }
                    Utils.speakDefault(selected ? "取消选中" : "已选中");
                    refreshModel();
                } else {
                    // The row's date becomes the key of the detail level it opens.
                    showRecordsByDate(record.getCdate());
                }
            }

            @Override
            public void onRightFling() {
                if (multiMode) {
                    List<ListItem> itemList = getListModel();
                    List<OcrRecord> records = new ArrayList<>();
                    // Starts at 1 to skip the select-all row at position 0.
                    for (int i = 1; i < itemList.size(); i++) {
                        ListItem dataItem = itemList.get(i);
                        if (dataItem.isSelected() && dataItem instanceof OcrRecord) {
                            records.add((OcrRecord) dataItem);
                        }
                    }
                    if (!records.isEmpty()) {
                        ConfirmDialog.open(mActivity, "确认删除所选项目吗？", isOk -> {
                            if (isOk) {
                                // Deleting by date removes every record under each selected date,
                                // not just the summary row.
                                long[] vals = new long[records.size()];
                                for (int i = 0; i < records.size(); i++) {
                                    vals[i] = records.get(i).getCdate();
                                }
                                if (photoWordsMode) {
                                    OcrResultProvider.deletePhotoWordsByDates(vals);
                                } else {
                                    OcrResultProvider.deleteAutosByDates(vals);
                                }
                                // Reloads the summary from the provider. If nothing is left,
                                // back() leaves this level.
                                refreshFragment();
                                if (getListModel().isEmpty()) {
                                    mActivity.back();
                                }
                                Utils.forceSpeakDefault("删除成功");
                            }
                        });
                    } else {
                        Utils.speakDefault("您还未选中任何选项");
                    }
                }
            }
        });
    }

    /**
     * Only OcrListFragment pages take part in multi-select. On a menu page the gesture does
     * nothing.
     */
    private void toggleCurrentPageMultiMode() {
        final CommonListLevel currentLevel = getCurrentLevel();
        if (currentLevel != null && currentLevel.getCurrentPage() instanceof OcrListFragment) {
            ((OcrListFragment) currentLevel.getCurrentPage()).toggleMultiMode();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Both extras must be read before a level is pushed, because the fragments' fill methods
        // read these fields.
        photoWordsMode = getIntent().getBooleanExtra("PHOTO_WORDS_TYPE", false);
        recordType = getIntent().getIntExtra("type", 0);
        mListView.setGestureEnabled(true, 1300);
        // Gesture 23 on the list toggles multi-select on whatever page is current.
        mListView.setGestureListener(23, (event, info) -> toggleCurrentPageMultiMode());
        // In photo-words mode the -1 date is never used by the query, since photoWordsMode is
        // checked first. The activity opens at the detail level with no summary beneath it.
        if (photoWordsMode) {
            showRecordsByDate(-1);
        } else {
            showRecordList();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Releasing the delete key does the same as a right fling: a menu for the focused row, or
        // the multi-select action. The event still reaches the base handler afterwards.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            final CommonListFragment fragment = getCurrentLevel().getCurrentPage();
            if (fragment != null) {
                fragment.onRightFling();
            }
        }
        return super.onKeyUp(keyCode, keyEvent);
    }
}
