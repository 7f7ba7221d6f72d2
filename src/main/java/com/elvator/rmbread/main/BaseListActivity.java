/*
 * Base for list screens that implement ListHost: every ListHost callback is a no-op except the
 * ones that hand work to a shared MainHelper. Back presses, left swipes, key events and
 * re-delivered intents all go through that helper. onCreate builds the helper, runs base creation,
 * initialises the helper, then sets the title from the subclass's getPageTitle. onDestroy unbinds
 * the helper's speak service after base teardown.
 */
package com.elvator.rmbread.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.elvator.common.ListItem;
import com.elvator.common.TouchFormActivity;
import com.elvator.rmbread.R;
import com.elvator.support.ui.CommonListActivity;

public abstract class BaseListActivity<T extends ListItem> extends CommonListActivity implements ListHost {
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onPageStop() {
	}

	@Override
	public void onSwipeLeft() {
		actionHelper.onBackPressed();
	}

	@Override
	public void onPageStart() {
	}
	
	@Override
	public LinearLayout[] getTitleViews() {
		return new LinearLayout[] { findViewById(R.id.top_title) };
	}
	
	@Override
	public TouchFormActivity getActivity() {
		return this;
	}

	@Override
	public void onUpDownSwipe(boolean downThenUp) {
	}

	@Override
	public boolean onBlankTap() {
		return false;
	}

	@Override
	public void onItemSelected(int index) {
	}
	
	protected MainHelper actionHelper;

	@Override
	public void onTwoFingerSwipeDown() {
	}
	
	@Override
	public void onBackPressed() {
		actionHelper.onBackPressed();
	}

	protected abstract String getPageTitle();
	
	@Override
	public int getListMode() {
		return 0;
	}
	
	@Override
	public void bindTitleClick() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The helper is constructed before super.onCreate, but init and the title assignment run
		// only after base creation has finished.
		actionHelper = new MainHelper(this);
		super.onCreate(savedInstanceState);
		mEnterString = null;
		actionHelper.init(savedInstanceState);
		actionHelper.topTitleText.setText((getPageTitle()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		actionHelper.unbindSpeakService();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and routed to onBackPressed, so the base class never receives the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		// Other keys go to the helper first; if it returns true the key is consumed, otherwise the
		// base class handles it.
		if (actionHelper.handleKeyDown(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (actionHelper.handleKeyUp(keyCode)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A re-delivered intent reuses this activity, so the helper redraws the current tab.
		actionHelper.refreshCurrentTab();
	}

	@Override
	public String getItemTitle(int index) {
		return "";
	}

}
