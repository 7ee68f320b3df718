package com.callevex.wlm.ui.actionbarcompat;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.callevex.wlm.R;

/**
 * The native action bar. Only the refresh progress needs help: it is shown as the action view
 * of the menu_refresh item, which is visible only while refreshing.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActionBarHelperHoneycomb extends ActionBarHelper {

	private Menu mOptionsMenu;

	protected ActionBarHelperHoneycomb(final Activity activity) {
		super(activity);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		mOptionsMenu = menu;
		// The activity has already inflated its items into the menu.
		setRefreshActionItemState(mRefreshing);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void setDisplayHomeAsUpEnabled(final boolean showHomeAsUp) {
		// Themes without an action bar have none.
		final ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}
	}

	@Override
	public void setRefreshActionItemState(final boolean refreshing) {
		super.setRefreshActionItemState(refreshing);
		if (mOptionsMenu != null) {
			final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
			if (refreshItem != null) {
				// A new progress view only when the state changes.
				if (refreshing && refreshItem.getActionView() == null) {
					refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
				} else if (!refreshing) {
					refreshItem.setActionView(null);
				}
				refreshItem.setVisible(refreshing);
			}
		}
	}
}
