/*
 * Preference screen for the classic, non-fragment API, with two modes chosen by the FRAGMENT
 * intent extra. Without the extra it loads the top-level preferences_plain list. Tapping an item
 * there relaunches this activity with the item's key as the extra. With the extra it loads the xml
 * resource of that name. Top-level list, ringtone and the two status text preferences show their
 * current value as summary and update it on change. An ActionBarHelper receives the lifecycle,
 * menu, title and saved-state calls so the action bar behaves the same on this screen.
 */
package com.callevex.wlm.ui.activity;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ui.actionbarcompat.ActionBarHelper;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;

public final class PreferencePlainActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener {

	/**
	 * Evaluated once when the class loads. The same string serves as the intent extra key here and
	 * as the argument key in PreferenceFragmentActivity.PrefsFragment.
	 */
	protected static final String FRAGMENT = WlmApplication.getStr(R.string.preference_fragment);

	/**
	 * Package used to resolve xml resource names passed by name.
	 */
	protected static final String PACKAGE_NAME = WlmApplication.getInstance().getPackageName();

	/**
	 * Created in a field initializer, so the helper exists before onCreate forwards its first call
	 * to it.
	 */
	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		mActionBarHelper.onCreate(savedInstanceState);

		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);

		// The extra decides the mode: null means the top-level list, otherwise the name of the
		// sub-screen xml to load.
		String fragment = getIntent().getStringExtra(FRAGMENT);
		if (fragment == null) {
			addPreferencesFromResource(R.xml.preferences_plain);
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			int index;
			// Only direct children of the root screen are visited. A category container matches no
			// summary branch, so its contents keep their default summaries.
			for (index = preferenceScreen.getPreferenceCount() - 1; index >= 0; index--) {
				Preference pref = preferenceScreen.getPreference(index);
				overrideSummary(pref);
				// Top-level items act as links: each preference key becomes the xml resource name
				// loaded by the relaunched activity.
				pref.setOnPreferenceClickListener(this);
			}
		} else {
			addPreferencesFromResource(getResources().getIdentifier(fragment, "xml", PACKAGE_NAME));
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			int index;
			for (index = preferenceScreen.getPreferenceCount() - 1; index >= 0; index--) {
				overrideSummary(preferenceScreen.getPreference(index));
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Logging.v("showing preference screen", preference.getKey());
		// Copying the current intent keeps its component and extras and adds the tapped key. This
		// starts another instance of this activity in sub-screen mode.
		startActivity(new Intent(getIntent()).putExtra(FRAGMENT, preference.getKey()));
		return true;
	}

	private final void overrideSummary(Preference preference) {

		if (preference instanceof ListPreference) {

			preference.setOnPreferenceChangeListener(this);

			try {
				// Shows the label of the stored value. Any failure is logged and leaves the
				// default summary.
				preference.setSummary(((ListPreference) preference).getEntry());
			} catch (Exception e) {
				Logging.i(Log.getStackTraceString(e));
			}

		} else if (preference instanceof RingtonePreference) {

			preference.setOnPreferenceChangeListener(this);

			try {
				String value = PreferencesManager.getString(R.string.preference_notification_ringtone_k, 0);

				// A missing ringtone value leaves the summary blank instead of looking up a title.
				if (value == null) {
					preference.setSummary("");
				} else {
					preference.setSummary(getRingtoneTitle(value));
				}
			} catch (Exception e) {
				Logging.i(Log.getStackTraceString(e));
			}

		} else if (preference instanceof EditTextPreference) {

			preference.setOnPreferenceChangeListener(this);

			String key = preference.getKey();
			// Keys are compared against their resource strings. Only the two status fields get
			// their text mirrored into the summary.
			if (getString(R.string.preference_connection_bgstatus_k).equals(key)) {

				String value = PreferencesManager.getString(R.string.preference_connection_bgstatus_k, 0);
				if (TextUtils.isEmpty(value) || TextUtils.getTrimmedLength(value) == 0) {
					preference.setSummary("");
				} else {
					preference.setSummary(value);
				}

			} else if (getString(R.string.preference_connection_initialstatus_k).equals(key)) {

				String value = PreferencesManager.getString(R.string.preference_connection_initialstatus_k, 0);
				if (TextUtils.isEmpty(value) || TextUtils.getTrimmedLength(value) == 0) {
					preference.setSummary("");
				} else {
					preference.setSummary(value);
				}

			}

		}
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {

		if (preference instanceof ListPreference) {

			ListPreference pref = (ListPreference) preference;

			try {
				// The cast of the new value to String sits inside the try, so a non-string value
				// is logged instead of thrown. An index of -1 keeps the old summary.
				int index = pref.findIndexOfValue((String) newValue);
				if (index >= 0) {
					preference.setSummary(pref.getEntries()[index]);
				}
			} catch (Exception e) {
				Logging.i(Log.getStackTraceString(e));
			}

		} else if (preference instanceof RingtonePreference) {

			try {
				// Values other than strings are ignored and leave the summary as it was.
				if (newValue instanceof String) {
					preference.setSummary(getRingtoneTitle((String) newValue));
				}
			} catch (Exception e) {
				Logging.i(Log.getStackTraceString(e));
			}

		} else if (preference instanceof EditTextPreference) {

			if (newValue instanceof String) {

				String key = preference.getKey();
				String value = (String) newValue;
				if (getString(R.string.preference_connection_bgstatus_k).equals(key)) {

					if (TextUtils.isEmpty(value) || TextUtils.getTrimmedLength(value) == 0) {
						// Whitespace-only text clears the summary, matching how overrideSummary
						// treats the stored value.
						preference.setSummary("");
					} else {
						preference.setSummary(value);
					}

				} else if (getString(R.string.preference_connection_initialstatus_k).equals(key)) {

					if (TextUtils.isEmpty(value) || TextUtils.getTrimmedLength(value) == 0) {
						preference.setSummary("");
					} else {
						preference.setSummary(value);
					}

				}
			}

		}
		// Accepting every change lets each preference persist what the user entered.
		return true;
	}

	private final String getRingtoneTitle(String ringtoneUri) {
		String title = "";
		if (!TextUtils.isEmpty(ringtoneUri)) {
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
			// A URI the ringtone manager cannot resolve gives null, and the title then stays
			// empty.
			if (ringtone != null) {
				title = ringtone.getTitle(this);
			}
		}
		return title;
	}

	public final ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	public final MenuInflater getMenuInflater() {
		// The helper wraps the standard inflater so menus can also feed the action bar.
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	protected final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
		// Enables the up arrow. onOptionsItemSelected finishes the activity on android.R.id.home.
		mActionBarHelper.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = false;
		// The non-short-circuit |= calls both the helper and super. The menu shows if either
		// returns true.
		retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);
		return retValue;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected final void onTitleChanged(CharSequence title, int color) {
		// The helper sees the new title before the superclass applies it.
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The helper's state is stored after the superclass state and read back in the same order
		// in onRestoreInstanceState.
		mActionBarHelper.onSaveInstanceState(outState);
	}

	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mActionBarHelper.onRestoreInstanceState(savedInstanceState);
	}

	public final void setProgressVisibility(boolean visible) {
		// Shows or hides the helper's refresh action item.
		mActionBarHelper.setRefreshActionItemState(visible);
	}

}
