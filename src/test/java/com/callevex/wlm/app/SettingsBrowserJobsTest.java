/*
 * Walks the settings screens and the in-app browser through the main menu, asserting on preference
 * keys found, the text scale applied, broadcasts sent and addresses loaded. The fragment-based
 * settings screen is read through screen(), which picks the last PrefsFragment the fragment
 * manager lists. collect() adds the keys of a screen's top-level rows to a set that is then
 * checked against KEYS.
 */
package com.callevex.wlm.app;

import static com.callevex.wlm.app.Menus.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;

import com.callevex.wlm.AppTest;
import com.callevex.wlm.Host;
import com.callevex.wlm.R;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.PreferenceFragmentActivity;
import com.callevex.wlm.ui.activity.PreferencePlainActivity;
import com.callevex.wlm.ui.activity.WebActivity;
import com.callevex.wlm.utilities.PreferencesManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;

/** J27 settings screens and J28 in-app browser. */
public class SettingsBrowserJobsTest extends AppTest {

	/** Every preference key the code reads. */
	private static final int[] KEYS = { R.string.preference_connection_autologin_k,
			R.string.preference_connection_startonboot_k, R.string.preference_connection_stayonlineonexit_k,
			R.string.preference_connection_usec2dm_k, R.string.preference_connection_bgstatus_k,
			R.string.preference_connection_initialstatus_k, R.string.preference_connection_bgpresence_k,
			R.string.preference_connection_initialpresence_k, R.string.preference_general_history_k,
			R.string.preference_general_blockunknown_k, R.string.preference_general_hideoffline_k,
			R.string.preference_general_smileys_k, R.string.preference_general_animatedsmileys_k,
			R.string.preference_general_animatedavatars_k, R.string.preference_general_textsize_k,
			R.string.preference_notification_activate_k, R.string.preference_notification_currentchat_k,
			R.string.preference_notification_lights_k, R.string.preference_notification_vibrator_k,
			R.string.preference_notification_toast_msg_k, R.string.preference_notification_toast_pres_k,
			R.string.preference_notification_ringtone_k, R.string.preference_friend_invite_notification_k,
			R.string.preference_adpush_activated_k };

	@Test
	public void settingsItemOpensEachScreenAndTextSizeRestartsMain() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final MessengerActivity main = Host.launch(Host.launcherIntent());
		select(main, R.id.menu_preference);
		Host.run(100);
		final PreferenceActivity settings = (PreferenceFragmentActivity) Host.top();
		final HashSet<String> keys = new HashSet<String>();
		// Headers are opened from last to first, so the loop ends on the first header's screen,
		// which the text-size step below needs; back is pressed after every header except that
		// last one.
		for (int i = settings.getListView().getCount() - 1; i >= 0; i--) {
			settings.getListView().performItemClick(null, i, i);
			Host.run(100);
			// collect reads only direct children of the screen, so every key in KEYS must be on a
			// screen's top level to be found.
			collect(screen(settings).getPreferenceScreen(), keys);
			if (i > 0) {
				settings.onBackPressed();
			}
		}
		for (int key : KEYS) {
			// The key string is the assertion message, so a failure names the missing preference.
			assertTrue(app.getString(key), keys.contains(app.getString(key)));
		}

		// the first header's screen shows: text size is its first row; pick the largest but one
		((ListView) screen(settings).getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		Host.run(100);
		// Picks row 3 of the size list; the expected result is a scaled density of 1.3 times the
		// density.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
		Host.run(200);
		final float density = main.getResources().getDisplayMetrics().density;
		// scaledDensity is the density times the font scale, so this checks that the chosen scale
		// is 1.3.
		assertEquals(density * 1.3f, main.getResources().getDisplayMetrics().scaledDensity, 0.001f);
		// The two backs close the settings screen that was opened, then the settings activity.
		Host.top().onBackPressed();
		Host.run(100);
		Host.top().onBackPressed();
		// back on the main screen, it restarts itself with the new size
		assertTrue(Host.runUntil(() -> Host.top() instanceof MessengerActivity && Host.top() != main, 5000));
		// The old main screen must be destroyed and replaced by a new instance that carries the
		// same scale.
		assertTrue(main.isDestroyed());
		assertEquals(density * 1.3f, Host.top().getResources().getDisplayMetrics().scaledDensity, 0.001f);
	}

	@Test
	public void plainSettingsOpenTheirScreensByLinks() {
		final PreferenceActivity plain = Host.launch(new Intent(RuntimeEnvironment.getApplication(),
				PreferencePlainActivity.class));
		// The plain screen has four top-level entries; entry 2 opens another plain settings
		// activity.
		assertEquals(4, plain.getPreferenceScreen().getPreferenceCount());
		plain.getListView().performItemClick(null, 2, 2);
		Host.run(100);
		final PreferenceActivity screen = (PreferencePlainActivity) Host.top();
		assertTrue(screen != plain);
		// That screen must hold the ringtone preference.
		assertNotNull(screen.findPreference(screen.getString(R.string.preference_notification_ringtone_k)));
	}

	@Test
	public void settingChangeIsBroadcastToTheAppOnly() {
		final Application app = RuntimeEnvironment.getApplication();
		PreferencesManager.write(R.string.preference_general_history_k, false);
		Intent sent = null;
		// Scans a copy of the recorded broadcasts and keeps the last one with the preference
		// action, the one this write sent.
		for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
			sent = "com.callevex.wlm.intent.ACTION_BROADCAST_PREFERENCE".equals(intent.getAction()) ? intent : sent;
		}
		// The broadcast carries the new value under the preference's key and is limited to the
		// app's own package.
		assertEquals(Boolean.FALSE, sent.getSerializableExtra(app.getString(R.string.preference_general_history_k)));
		assertEquals(app.getPackageName(), sent.getPackage());
	}

	@Test
	public void mailItemOpensBrowserWhoseMenuWorks() {
		final Application app = RuntimeEnvironment.getApplication();
		final MessengerActivity main = Host.launch(Host.launcherIntent());
		select(main, R.id.menu_hotmail);
		Host.run(100);
		final WebActivity web = (WebActivity) Host.top();
		final WebView view = (WebView) web.findViewById(R.id.activity_webclient_webview);
		assertEquals(app.getString(R.string.webview_url_hotmail), shadowOf(view).getLastLoadedUrl());

		select(web, R.id.menu_skydrive);
		assertEquals(app.getString(R.string.webview_url_skydrive), shadowOf(view).getLastLoadedUrl());
		// Opening in the browser hands the page now shown, the drive page after the switch above,
		// to an outside activity.
		select(web, R.id.menu_browser);
		final Intent external = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(app.getString(R.string.webview_url_skydrive), external.getDataString());
		// The home item raises a confirmation dialog; its positive button must close the browser
		// and return to main.
		web.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> Host.top() == main, 5000));
	}

	@Test
	public void driveItemOpensBrowser() {
		final MessengerActivity main = Host.launch(Host.launcherIntent());
		select(main, R.id.menu_skydrive);
		Host.run(100);
		final WebActivity web = (WebActivity) Host.top();
		// The drive address arrives as the started intent's data.
		assertEquals(main.getString(R.string.webview_url_skydrive), web.getIntent().getDataString());
	}

	private static PreferenceFragment screen(PreferenceActivity settings) {
		// Stays null when no PrefsFragment is attached; otherwise it keeps the last one in the
		// manager's list.
		PreferenceFragment shown = null;
		for (Fragment fragment : settings.getFragmentManager().getFragments()) {
			shown = fragment instanceof PreferenceFragmentActivity.PrefsFragment ? (PreferenceFragment) fragment : shown;
		}
		return shown;
	}

	private static void collect(PreferenceGroup group, HashSet<String> keys) {
		// Only the group's direct rows are read; a row without a key adds null to the set.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			keys.add(group.getPreference(i).getKey());
		}
	}
}
