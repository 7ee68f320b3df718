/*
 * Header-based settings screen. onBuildHeaders loads the header list from XML. PrefsFragment loads
 * the preference XML whose resource name arrives as a fragment argument. For six known keys it
 * shows the current value as the summary and registers itself as change listener, so the summary
 * follows later edits. List preferences show their entry label, the ringtone shows its title, and
 * the two status text fields show their text, or nothing when it is blank. A list change also
 * recreates the activity when Utils.IS_HONEYCOMB is set. Every change is accepted.
 */
package com.callevex.wlm.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class PreferenceFragmentActivity extends PreferenceActivity {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting RESULT_OK up front means the caller gets OK however the screen is left.
		setResult(RESULT_OK);
	}

	@Override
	public final void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preferences_headers, target);
		// Shows the up arrow. A tap on it arrives as android.R.id.home and just finishes the
		// activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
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

	public static final class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

		public PrefsFragment() {
			super();
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The argument key is shared with PreferencePlainActivity. Its value is looked up at
			// runtime as an xml resource name in the app package, so it must match an existing
			// preference file.
			String fragment = getArguments().getString(PreferencePlainActivity.FRAGMENT);
			addPreferencesFromResource(getResources().getIdentifier(fragment, "xml",
					PreferencePlainActivity.PACKAGE_NAME));

			// A key not defined in this fragment's XML makes findPreference return null. Null
			// matches none of the instanceof branches, so that key is skipped.
			overrideSummary(getString(R.string.preference_general_textsize_k));
			overrideSummary(getString(R.string.preference_notification_ringtone_k));

			overrideSummary(getString(R.string.preference_connection_bgstatus_k));
			overrideSummary(getString(R.string.preference_connection_bgpresence_k));

			overrideSummary(getString(R.string.preference_connection_initialstatus_k));
			overrideSummary(getString(R.string.preference_connection_initialpresence_k));

		}

		private final void overrideSummary(CharSequence key) {

			Preference preference = findPreference(key);

			if (preference instanceof ListPreference) {

				preference.setOnPreferenceChangeListener(this);

				try {
					// The summary becomes the human-readable label of the stored value, not the
					// raw value.
					preference.setSummary(((ListPreference) preference).getEntry());
				} catch (Exception e) {
					Logging.i(Log.getStackTraceString(e));
				}

			} else if (preference instanceof RingtonePreference) {

				preference.setOnPreferenceChangeListener(this);

				try {
					// The stored ringtone string is read through PreferencesManager. A null value
					// gives an empty summary; anything else is resolved to a ringtone title.
					String value = PreferencesManager.getString(R.string.preference_notification_ringtone_k, 0);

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

				// Only the two status keys get a summary here. Other text preferences just get the
				// listener.
				if (getString(R.string.preference_connection_bgstatus_k).equals(key)) {

					String value = PreferencesManager.getString(R.string.preference_connection_bgstatus_k, 0);
					// Blank input counts as empty. For example, "   " has trimmed length 0 and
					// leaves the summary blank, while " away " is shown as typed.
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
					// Maps the new raw value to its label. With values ["a","b"] and entries
					// ["Small","Large"], a new value "b" gives index 1 and the summary "Large". An
					// unknown value gives -1 and leaves the summary unchanged.
					int index = pref.findIndexOfValue((String) newValue);
					if (index >= 0) {
						preference.setSummary(pref.getEntries()[index]);
					}
				} catch (Exception e) {
					Logging.i(Log.getStackTraceString(e));
				} finally {
					// Because this sits in finally, the recreate happens even when the summary
					// update threw. Any Throwable from recreate is ignored.
					if (Utils.IS_HONEYCOMB) {
						try {
							getActivity().recreate();
						} catch (Throwable e) {
						}
					}
				}

			} else if (preference instanceof RingtonePreference) {

				try {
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
			// Returning true lets the preference store the new value in every branch.
			return true;
		}

		private final String getRingtoneTitle(String ringtoneUri) {
			String title = "";
			// The application context resolves the ringtone. A null or empty URI skips the lookup
			// and yields an empty title.
			Context context = WlmApplication.getInstance();
			if (!TextUtils.isEmpty(ringtoneUri)) {
				Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
				title = ringtone.getTitle(context);
			}
			return title;
		}
	}
}
