/*
 * Shows the stored image and video records of one record type as a paged, selectable list read
 * from RecordDatabase. loadPage turns each cursor row into a RecordItem and keeps at most 20 per
 * page. A click either toggles selection in multi mode or opens a follow-up screen chosen by the
 * record's kind. A right fling opens a delete menu for the highlighted or selected rows. Each
 * delete path removes rows from the database first. Then it either leaves the list when no records
 * of this type remain, or closes the menu and drops the rows from the list.
 */
package com.elvator.rmbread.main.facecamera;

import android.database.Cursor;

import com.elvator.common.CmdItem;
import com.elvator.common.DebugLog;
import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.common.view.SelectableItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.main.db.RecordDatabase;
import com.elvator.rmbread.ocr.entity.Pagination;
import com.elvator.rmbread.ocr.fragment.ImageShowActivity;
import com.elvator.rmbread.ocr.fragment.PagedSelectableListFragment;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class ImageRecordListFragment extends PagedSelectableListFragment {
	/**
	 * The record type given at construction. It is passed to the page query, to the emptiness
	 * check after deletes, and to the clear-all delete, so every operation here stays within one
	 * type.
	 */
	private final int recordType;

	/**
	 * One list row per database record. It keeps the id, the kind (which picks the label and click
	 * behaviour), the timestamp, the text content, the engine code and the duration.
	 */
	private class RecordItem extends ListItem {
		private final int recordId;
		private final int kind;
		private final long time;
		private final String content;
		private final int engine;
		private final int duration;

		/**
		 * conversation, pcm and mainType are accepted but not kept. The image path is looked up by
		 * recordId when the row is clicked.
		 */
		RecordItem(int id, int kind, String conversation, long time, String pcm, String content, int engine, int mainType, int duration) {
			this.recordId = id;
			this.kind = kind;
			this.time = time;
			this.content = content;
			this.engine = engine;
			this.duration = duration;
		}

		/**
		 * Joins the engine name and the formatted time with a full-width comma.
		 */
		@Override
		public String getDescription() {
			// A video's engine is named from the video engines (kind 1).
			return (kind == 1 ? OcrSettingsFragment.getVideoEngineName(engine) : RecordDatabase.modelName(engine)) + "，" + DebugLog.formatTime(ImageRecordListFragment.this.mActivity, time, false);
		}

		@Override
		public String getItem() {
			// Kind 0 and kind 1 each get their own label. Every other kind value falls through to
			// the image conversation label.
			String prefix = kind == 0 ? "【图片识别】" : (kind == 1 ? "【视频理解】" : "【图片对话】");
			String body = prefix + content;
			// In multi mode the selection marker is placed before the label, so it is heard first.
			return isInMultiMode() ? (isSelected() ? " [已选中]" : " [未选中]") + body : body;
		}

		@Override
		public String getSpeakString() {
			// The spoken form is the displayed text, including any selection marker, followed by
			// the time formatted with the flag set to true.
			return getItem() + DebugLog.formatTime(mActivity, time, true);
		}
	}

	public ImageRecordListFragment(CommonListActivity activity, int dataType) {
		super(activity);
		this.recordType = dataType;
	}

	/**
	 * Opens a two-command menu for one record. Id 2 deletes only that record, and id 3 clears
	 * every record of this list's type.
	 */
	private void showDeleteMenu(final RecordItem clickedItem) {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<ListItem> list) {
				list.add(new CmdItem(2, "删除"));
				list.add(new CmdItem(3, "清空"));
			}

			@Override
			public String getPromptText() {
				return "操作菜单界面";
			}

			@Override
			public void onCmdItemClicked(CmdItem item) {
				switch(item.cmdStrId) {
				case 2:
					ConfirmDialog.open(mActivity, "是否要删除该识别结果？", (ok) -> {
						if (ok) {
							// 只删除当前记录
							RecordDatabase.getInstance().deleteById(clickedItem.recordId);
							// 检查是否还有记录: hasNoRecords is true when none are left, and the empty
							// list is left; otherwise the deleted row leaves the list.
							if (RecordDatabase.getInstance().hasNoRecords(recordType)) {
								mActivity.notifyBackToPreviousLevel(mActivity, 1);
							} else {
								// The menu is closed first, and then the deleted row is removed
								// from the list underneath.
								mActivity.back();
								removeItem(clickedItem);
							}
							Utils.forceSpeakDefault("删除成功");
						}
					});
					break;
				case 3:
					// Record type 0 gets one wording and any other type gets the other.
					String text = "是否要清空全部" + (recordType == 0 ? "实时描述记录" : "场景问答记录");
					ConfirmDialog.open(mActivity, text, (ok) -> {
						if (ok) {
							// 一键清空该类型全部记录
							RecordDatabase.getInstance().deleteByMainType(recordType);
							mActivity.notifyBackToPreviousLevel(mActivity, 1);
							Utils.forceSpeakDefault("清空成功！");
						}
					});
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * The image path and result text are captured by the menu. Viewing the image does not look at
	 * the text. The other three commands each stop with a spoken notice when the text is empty.
	 */
	private void showResultMenu(String imgPath, String msg) {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<ListItem> list) {
				list.add(new CmdItem(0, "查看图片"));
				list.add(new CmdItem(1, "查看识别结果"));
				list.add(new CmdItem(2, "复制识别结果"));
				list.add(new CmdItem(3, "分享识别结果"));
			}

			@Override
			public String getPromptText() {
				return "图片识别记录操作界面";
			}

			@Override
			public void onCmdItemClicked(CmdItem item) {
				switch(item.cmdStrId) {
				case 0:
					ImageShowActivity.launch(mActivity, imgPath, 2);
					break;
				case 1:
					if (Fusion.isEmpty(msg)) {
						Utils.speakDefault("识别结果内容为空！");
						return;
					}
					ContentDetailEditor.open(mActivity, msg, "");
					break;
				case 2:
					if (Fusion.isEmpty(msg)) {
						Utils.speakDefault("识别结果内容为空！");
						return;
					}

					EffectPlayer.copyToClipboard(msg, mActivity);
					Utils.speakDefault("已复制！");
					break;
				case 3:
					if (Fusion.isEmpty(msg)) {
						Utils.speakDefault("识别结果内容为空！");
						return;
					}

					Utils.shareText(mActivity, msg);
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * Menu for two or more selected records. The confirm prompt includes the count, and the row
	 * ids are gathered into one array for a single batch delete.
	 */
	private void deleteSelected(final List<RecordItem> selected) {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<ListItem> list) {
				list.add(new CmdItem(2, "删除已选中记录"));
			}

			@Override
			public String getPromptText() {
				return "操作菜单界面";
			}

			@Override
			public void onCmdItemClicked(CmdItem item) {
				switch(item.cmdStrId) {
				case 2:
					ConfirmDialog.open(mActivity, "是否要删除已选中的" + selected.size() + "条记录？", (ok) -> {
						if (ok) {
							// 删除所有选中的记录
							int[] ids = new int[selected.size()];
							for (int i = 0; i < selected.size(); i++) {
								ids[i] = selected.get(i).recordId;
							}
							RecordDatabase.getInstance().deleteByIds(ids);
							// 检查是否还有记录: hasNoRecords is true when none are left, and the empty
							// list is left; otherwise the deleted row leaves the list.
							if (RecordDatabase.getInstance().hasNoRecords(recordType)) {
								mActivity.notifyBackToPreviousLevel(mActivity, 1);
							} else {
								mActivity.back();
								// The deleted rows are removed both from this fragment's items and
								// from the activity's list. refreshModel then redraws, so neither
								// collection still holds them.
								ImageRecordListFragment.this.items.removeAll(selected);
								mActivity.getListItems().removeAll(selected);
								refreshModel();
							}
							Utils.forceSpeakDefault("删除成功");
						}
					});
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void loadPage(int page) {
		// 使用数据库分页查询
		Cursor cursor = RecordDatabase.getInstance().queryRecords(recordType, true, page);
		List<ListItem> items = new ArrayList<>();

		while (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			int kind = cursor.getInt(1);
			String conversation = cursor.getString(2);
			long time = cursor.getLong(3);
			String content = cursor.getString(4);
			int engine = cursor.getInt(5);
			int mainType = cursor.getInt(6);
			int duration = cursor.getInt(7);
			// The pcm argument is null. The conversation and main type values are read but the
			// constructor does not keep them.
			items.add(new RecordItem(id, kind, conversation, time, null, content, engine, mainType, duration));
		}

		// The cursor is closed before the empty-page check, so it is released on both paths.
		cursor.close();

		// A page with no rows leaves this list instead of showing an empty one.
		if (items.isEmpty()) {
			mActivity.back();
			return;
		}

		// 构建分页元数据
		Pagination pagination = new Pagination();
		pagination.setPage(page);
		// Next is offered only when more than 20 rows came back. For example, 21 rows gives a next
		// page, while exactly 20 gives none. The 21st row is shown on the next page only.
		pagination.setHasNext(items.size() > 20);
		// Page numbers start at 1, so only pages after the first offer a previous page.
		pagination.setHasPrev(page > 1);
		// With 21 rows, subList keeps rows 0 to 19 and the 21st is not shown on this page.
		setItems(items.size() > 20 ? items.subList(0, 20) : items, pagination);
	}

	public String getPromptText() {
		return "对话记录界面";
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof RecordItem) {
			RecordItem record = (RecordItem) item;
			// The image path is looked up for every click, before the branch on mode and kind.
			String img = RecordDatabase.getInstance().queryImage(record.recordId);

			if (multiMode) {
				boolean wasSelected = record.isSelected();
				record.setSelected(!wasSelected);
				// Deselecting a row puts selectAllItem back at index 0 of the list model.
				if (wasSelected) {
					getListModel().set(0, this.selectAllItem);
				}
				Utils.speakDefault(!wasSelected ? "已选中" : "取消选中");
				refreshModel();
			} else if (record.kind == 0) {
				showResultMenu(img, record.content);
			} else {
				// Kind 1 opens the talk screen with mode 1; every other non-zero kind uses mode 0.
				// The record's engine, image path and duration are passed along in both cases.
				if (record.kind == 1) {
					mActivity.enter(new RecognizeTalkFragment(mActivity, record.recordId, recordType, 1, record.engine, img, record.duration));
				} else {
					mActivity.enter(new RecognizeTalkFragment(mActivity, record.recordId, recordType, 0, record.engine, img, record.duration));
				}
			}

		}
	}

	@Override
	public void onRightFling() {
		RecordItem record;
		if (multiMode) {
			List<RecordItem> selected = new ArrayList<>();
			List<ListItem> list = getListModel();
			// The scan starts at index 1 because index 0 holds the select-all row.
			for (int i = 1; i < list.size(); i++) {
				SelectableItem item = list.get(i);
				if (item.isSelected() && item instanceof RecordItem) {
					selected.add((RecordItem) item);
				}
			}
			if (selected.size() == 1) {
				record = selected.get(0);
				showDeleteMenu(record);
				return;
			}
			if (selected.size() > 1) {
				deleteSelected(selected);
				return;
			}
		} else {
			// A page row (上一页, 下一页) is no record: it counts as none chosen.
			ListItem selected = mActivity.mListView.getSelectedListItem();
			record = selected instanceof RecordItem ? (RecordItem) selected : null;
			if (record != null) {
				showDeleteMenu(record);
				return;
			}
		}
		Utils.speakDefault("没有选中项！");
	}
}
