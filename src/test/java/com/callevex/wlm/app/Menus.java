package com.callevex.wlm.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

/** The options menu of an activity as its user opens it and taps an item. */
final class Menus {

	private Menus() {
	}

	/** The item as the opened menu shows it. */
	static MenuItem item(Activity activity, int id) {
		final Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	/** Taps that item, which must be shown. */
	static void select(Activity activity, int id) {
		final MenuItem item = item(activity, id);
		assertTrue(item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}
}
