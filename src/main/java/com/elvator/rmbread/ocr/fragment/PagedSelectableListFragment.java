/*
 * Paged list with multi-select. Subclasses fetch a page in loadPage and pass its rows and
 * Pagination to setItems, which copies the rows into its own list and refreshes. fillListView then
 * builds the page as an optional control row, an optional previous-page row, the data rows and an
 * optional next-page row.
 */
package com.elvator.rmbread.ocr.fragment;

import android.annotation.SuppressLint;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.R;
import com.elvator.rmbread.ocr.entity.Pagination;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedSelectableListFragment extends OcrListFragment {

	/**
	 * 当前页面的数据
	 */
	protected List<ListItem> items = null;
	protected Pagination pagination = null;

	public PagedSelectableListFragment(CommonListActivity activity) {
		super(activity);
	}

	protected abstract void loadPage(int page);

	protected void removeItem(ListItem item) {
		if(items != null) {
			items.remove(item);
			mActivity.getListItems().remove(item);
			refreshModel();
		}
	}

	protected void setItems(List<? extends ListItem> items, Pagination pagination) {
		if (this.items == null) {
			this.items = new ArrayList<>();
		} else {
			this.items.clear();
		}
		this.items.addAll(items);
		this.pagination = pagination;
		refreshListView();
	}

	@Override
	public void fillListView(List<ListItem> model) {
		// Nothing is shown before the first setItems; this first fill only requests page 1.
		if (items == null) {
			loadPage(1);
		} else {
			if(multiMode) {
				model.add(allSelected() ? quitSelectAllItem : selectAllItem);
			}
			// Navigation rows appear only outside multi mode and only when a Pagination is
			// present, so the page handlers below always find pagination set.
			if (!multiMode && pagination != null && pagination.isHasPrev()) {
				model.add(new CmdItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
			}
			model.addAll(items);
			if (!multiMode && pagination != null && pagination.isHasNext()) {
				model.add(new CmdItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
			}
		}
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onCmdItemClicked(CmdItem item) {
		// Lets OcrListFragment handle the select-all and quit rows first.
		super.onCmdItemClicked(item);
		switch (item.cmdStrId) {
		case R.string.previouspage:
			loadPage(pagination.getPage() - 1);
			break;
		case R.string.nextpage:
			loadPage(pagination.getPage() + 1);
			break;
		}
	}

	/**
	 * An empty page counts as all selected, because the loop never runs, so it shows
	 * quitSelectAllItem; null items give false.
	 */
	private boolean allSelected() {
		if(items == null) {
			return false;
		}
		for(ListItem item : items) {
			if(!item.isSelected()) {
				return false;
			}
		}
		return true;
	}

}
