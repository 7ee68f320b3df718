package com.callevex.wlm.ui.actionbarcompat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.utilities.Utils;

/**
 * A compat action bar made of plain views in the actionbar_compat layout: home button, title,
 * one button per menu item that has an icon, and a progress indicator. Before Honeycomb it is the
 * activity's custom title; the inlined one lives in the activity's own layout, for windows
 * without a title. Menu items become buttons from Honeycomb on; before, the menu key shows them.
 */
public class ActionBarHelperBase extends ActionBarHelper implements View.OnClickListener {

	private ViewGroup mActionBar;

	private TextView mTitle;

	/** The menu the bar's buttons were made from, null before Honeycomb. */
	private Menu mBarMenu;

	protected ActionBarHelperBase(final Activity activity) {
		super(activity);
	}

	/**
	 * The bar in the activity's content, a view with the id actionbar_compat; call it after
	 * setContentView, then initActionBar.
	 */
	public static ActionBarHelperBase getInlinedActionBar(final Activity activity) {
		final ActionBarHelperBase helper = new ActionBarHelperBase(activity);
		helper.mActionBar = (ViewGroup) activity.findViewById(R.id.actionbar_compat);
		return helper;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_compat);
		mActionBar = (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
		initActionBar(false);
	}

	/**
	 * Fills the bar: home button, title, then the activity's options menu items that have an
	 * icon, which are taken out of the menu-key panel.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void initActionBar(final boolean showHomeAsUp) {
		if (mActionBar == null) {
			return;
		}
		if (Utils.IS_HONEYCOMB) {
			mBarMenu = new PopupMenu(mActivity, mActionBar).getMenu();
			addButton(mBarMenu.add(Menu.NONE, android.R.id.home, Menu.NONE, mActivity.getTitle()).setIcon(
					mActivity.getApplicationInfo().icon));
		}
		mTitle = (TextView) mActionBar.findViewById(R.id.actionbar_compat_title);
		if (mTitle == null) {
			mTitle = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.actionbar_compat_title, mActionBar,
					false);
			mActionBar.addView(mTitle);
		}
		mTitle.setText(mActivity.getTitle());
		setDisplayHomeAsUpEnabled(showHomeAsUp);

		if (mBarMenu != null) {
			mActivity.onCreateOptionsMenu(mBarMenu);
			mActivity.onPrepareOptionsMenu(mBarMenu);
			for (int i = 0; i < mBarMenu.size(); i++) {
				final MenuItem item = mBarMenu.getItem(i);
				if (item.getItemId() != android.R.id.home && isOnBar(item)) {
					addButton(item);
				}
			}
		}
		setRefreshActionItemState(mRefreshing);
	}

	private static boolean isOnBar(final MenuItem item) {
		return item.isVisible() && item.getIcon() != null;
	}

	private void addButton(final MenuItem item) {
		final boolean home = item.getItemId() == android.R.id.home;
		final ImageButton button = new ImageButton(mActivity, null, home ? R.attr.actionbarCompatItemHomeStyle
				: R.attr.actionbarCompatItemStyle);
		button.setLayoutParams(generateDefaultLayoutParams(mActivity));
		if (home) {
			button.getLayoutParams().width = mActivity.getResources().getDimensionPixelSize(
					R.dimen.actionbar_compat_button_home_width);
		}
		button.setId(item.getItemId());
		button.setImageDrawable(item.getIcon());
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setContentDescription(item.getTitle());
		button.setTag(item);
		button.setOnClickListener(this);
		mActionBar.addView(button);
	}

	@Override
	public void onClick(final View v) {
		mActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (MenuItem) v.getTag());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The panel menu leaves out what the bar already shows.
		if (mBarMenu != null && menu != mBarMenu) {
			for (int i = 0; i < mBarMenu.size(); i++) {
				final MenuItem barItem = mBarMenu.getItem(i);
				final MenuItem item = menu.findItem(barItem.getItemId());
				if (item != null && isOnBar(barItem)) {
					item.setVisible(false);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onTitleChanged(final CharSequence title, final int color) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}

	@Override
	public void setDisplayHomeAsUpEnabled(final boolean showHomeAsUp) {
		final View up = mActionBar == null ? null : mActionBar.findViewById(R.id.actionbar_compat_home_as_up);
		if (up != null) {
			up.setVisibility(showHomeAsUp ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The progress indicator is added at the end of the bar the first time it is needed.
	 */
	@Override
	public void setRefreshActionItemState(final boolean refreshing) {
		super.setRefreshActionItemState(refreshing);
		if (mActionBar == null) {
			return;
		}
		View progress = mActionBar.findViewById(R.id.actionbar_compat_item_refresh_progress);
		if (progress == null && refreshing) {
			progress = LayoutInflater.from(mActivity).inflate(R.layout.actionbar_indeterminate_progress, mActionBar,
					false);
			progress.setId(R.id.actionbar_compat_item_refresh_progress);
			mActionBar.addView(progress);
		}
		if (progress != null) {
			progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		}
	}
}
