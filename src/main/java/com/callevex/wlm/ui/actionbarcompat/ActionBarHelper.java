package com.callevex.wlm.ui.actionbarcompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callevex.wlm.R;
import com.callevex.wlm.utilities.Utils;

/**
 * Gives an activity an action bar on every version: the native one from Honeycomb on, a compat
 * bar in the custom title before. The activity forwards its lifecycle and menu calls here.
 */
public abstract class ActionBarHelper {

	private static final String STATE_REFRESHING = "actionbar_refreshing";

	protected final Activity mActivity;

	/** Whether the refresh progress shows; kept for menus created later and across recreation. */
	protected boolean mRefreshing;

	private Intent mShareIntent;

	/**
	 * Only chooses the helper; nothing touches the window until onCreate, so this may run while
	 * the activity is being constructed.
	 */
	public static ActionBarHelper createInstance(final Activity activity) {
		return Utils.IS_HONEYCOMB ? new ActionBarHelperHoneycomb(activity) : new ActionBarHelperBase(activity);
	}

	protected ActionBarHelper(final Activity activity) {
		mActivity = activity;
	}

	/**
	 * Size of one action button or action view in the bar.
	 */
	public static ViewGroup.LayoutParams generateDefaultLayoutParams(final Context context) {
		return new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(
				R.dimen.actionbar_compat_button_width), ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void onCreate(final Bundle savedInstanceState) {
	}

	public void onPostCreate(final Bundle savedInstanceState) {
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	public void onTitleChanged(final CharSequence title, final int color) {
	}

	public MenuInflater getMenuInflater(final MenuInflater superMenuInflater) {
		return superMenuInflater;
	}

	public abstract void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);

	/**
	 * Shows the progress indicator in place of the refresh item, or hides it.
	 */
	public void setRefreshActionItemState(final boolean refreshing) {
		mRefreshing = refreshing;
	}

	public void onSaveInstanceState(final Bundle outState) {
		outState.putBoolean(STATE_REFRESHING, mRefreshing);
	}

	public void onRestoreInstanceState(final Bundle savedInstanceState) {
		setRefreshActionItemState(savedInstanceState.getBoolean(STATE_REFRESHING, mRefreshing));
	}

	/**
	 * The page to share: its title as subject and its address as text.
	 */
	public void setShareIntent(final String title, final String url) {
		mShareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
				.putExtra(Intent.EXTRA_TEXT, url);
	}

	/**
	 * Null until a page was set.
	 */
	public Intent getShareIntent() {
		return mShareIntent;
	}
}
