/*
 * Paged list without multi-select. loadPage fetches a page and passes BeanListItem rows with their
 * Pagination to setItems, which copies them into its own list and refreshes. Navigation rows
 * surround the data when isHasPrev or isHasNext returns true, and a click on a data row reaches
 * openItem only for a BeanListItem.
 */
package com.elvator.rmbread.ocr.fragment;

import android.annotation.SuppressLint;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.R;
import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.rmbread.ocr.entity.Pagination;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class RecognizeBaseFragment extends CommonListFragment {

	/**
	 * 当前页面的数据
	 */
	protected List<BeanListItem> items = null;
	protected Pagination pagination = null;

	public RecognizeBaseFragment(CommonListActivity activity) {
		super(activity);
	}

	protected abstract void loadPage(int page);

	protected abstract void openItem(BeanListItem item);

	protected void setItems(List<? extends BeanListItem> items, Pagination pagination) {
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
		// The first fill shows nothing and asks for page 1; rows appear only after setItems.
		if (items == null) {
			loadPage(1);
		} else {
			if (pagination != null && pagination.isHasPrev()) {
				model.add(new CmdItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));
			}
			model.addAll(items);
			if (pagination != null && pagination.isHasNext()) {
				model.add(new CmdItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
			}
		}
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onCmdItemClicked(CmdItem item) {
		switch (item.cmdStrId) {
		case R.string.previouspage:
			// pagination is non-null here because these rows are added only when it exists; on
			// page 3, previous loads 2 and next loads 4.
			loadPage(pagination.getPage() - 1);
			break;
		case R.string.nextpage:
			loadPage(pagination.getPage() + 1);
			break;
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		// Rows of any other type are ignored here.
		if (item instanceof BeanListItem) {
			openItem((BeanListItem) item);
		}
	}

}
