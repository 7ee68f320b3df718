/*
 * Static access to the app's shared preferences, through the sPreferences instance this class
 * inherits. Some getters and writers take resource ids and look up the key, and sometimes the
 * default, in the app's resources. Others use fixed string keys. The user agent, the unique id and
 * the home-shortcut flag are stored on the first call and read back on later ones. Every write
 * commits at once, before it returns.
 */
package com.callevex.wlm.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.WebView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;

import java.util.Map;
import java.util.UUID;

public final class PreferencesManager extends AbstractPreferencesManager {
	public static final String PREF_CLIENT_ID = "Config." + "PREF_CLIENT_ID";

	/**
	 * Raw preference keys, used as they are rather than looked up in the resources.
	 */
	private static final String SP_USER_AGENT       = "user_agent";
	private static final String SP_HOME_SHORTCUT    = "home_shortcut";
	private static final String SP_UNIQUE_UID       = "unique_uid";

	/**
	 * Both the key and the default come from resources, so aResDef must be a valid boolean
	 * resource.
	 */
	public static final boolean getBoolean(final int aResId, final int aResDef) {
		Resources resources = WlmApplication.getR();
		return sPreferences.getBoolean(resources.getString(aResId), resources.getBoolean(aResDef));
	}

	public static final String getString(final int aResId, int aResDef) {
		Resources resources = WlmApplication.getR();
		// A default id of zero or below means no default, and the call returns null when the key
		// is unset.
		return sPreferences.getString(resources.getString(aResId), aResDef > 0 ? resources.getString(aResDef) : null);
	}

	public static final long getLong(final int aResId, long aDefault) {
		Resources resources = WlmApplication.getR();
		return sPreferences.getLong(resources.getString(aResId), aDefault);
	}

	public static final void write(final int aResId, final String aValue) {
		// commit writes to storage before returning; each call makes its own commit.
		final SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString(WlmApplication.getStr(aResId), aValue);
		editor.commit();
	}

	public static final void write(final int aResId, final boolean aValue) {
		final SharedPreferences.Editor editor = sPreferences.edit();
		editor.putBoolean(WlmApplication.getStr(aResId), aValue);
		editor.commit();
	}

	public static final void write(final int aResId, final long aValue) {
		final SharedPreferences.Editor editor = sPreferences.edit();
		editor.putLong(WlmApplication.getStr(aResId), aValue);
		editor.commit();
	}

	/**
	 * The first call creates a WebView to read its user agent string and saves it. Later calls
	 * return the saved value without creating a WebView.
	 */
	public static final String ensureUserAgent(final Context aContext) {
		String useragent = sPreferences.getString(SP_USER_AGENT, null);
		if (TextUtils.isEmpty(useragent)) {
			useragent =
			    new WebView(WlmApplication.getInstance()).getSettings()
			        .getUserAgentString();
			Logging.d("found user agent:", useragent);
			write(SP_USER_AGENT, useragent);
		}
		return useragent;
	}

	/**
	 * Returns null until ensureUserAgent has saved a value.
	 */
	public static final String getUserAgent() {
		return sPreferences.getString(SP_USER_AGENT, null);
	}

	/**
	 * A random UUID is made once and saved, so later calls return the same id until the
	 * preferences are cleared.
	 */
	public static final String getUniqueUID() {
		String uid = sPreferences.getString(SP_UNIQUE_UID, null);
		if (TextUtils.isEmpty(uid)) {
			final UUID uuid = UUID.randomUUID();
			uid = uuid.toString();
			Logging.d("created uuuidt:", uid);
			write(SP_UNIQUE_UID, uid);
		}
		return uid;
	}

	public static final boolean getHideMenuPurchase() {
		return sPreferences.getBoolean("hide_menu_purchase", false);
	}

	/**
	 * Only ever sets the flag to true; nothing in this class sets it back.
	 */
	public static final void setHideMenuPurchase() {
		sPreferences.edit().putBoolean("hide_menu_purchase", true).commit();
	}

	/**
	 * Create home screen shortcut only once.
	 * @return <code>true</code> if the shortcut has already been marked as created, else <code>false</code>.
	 */
	public static final boolean checkHomeShortcut() {
		// The result is the value before this call: false on the first call, which also sets the
		// flag, and true on every call after that.
		boolean shortcut = sPreferences.getBoolean(SP_HOME_SHORTCUT, false);
		if (!shortcut) {
			PreferencesManager.write(SP_HOME_SHORTCUT, true);
		}
		return shortcut;
	}

	public static final void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener aListener) {
		sPreferences.registerOnSharedPreferenceChangeListener(aListener);
	}

	public static final void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener aListener) {
		sPreferences.unregisterOnSharedPreferenceChangeListener(aListener);
	}

	public static final String dump() {
		Object value;
		final StringBuilder sb = new StringBuilder(512);
		final Map<String, ?> keyValues = sPreferences.getAll();
		// The output starts with a count, then one line per entry with its value type, for example
		// "user_agent: … (String)".
		sb.append(keyValues.size()).append(" preferences set:");
		for (Map.Entry<String, ?> entry : keyValues.entrySet()) {
			value = entry.getValue();
			sb.append("\n").append(entry.getKey()).append(": ").append(value.toString())
				.append(" (").append(value.getClass().getSimpleName()).append(")");
		}
		return sb.toString();
	}

	/**
	 * Stay-online is read only if autologin is true; both must be true.
	 */
	public static boolean isStayOnlineOnExit() {
		return PreferencesManager.getBoolean(R.string.preference_connection_autologin_k,
		                                     R.bool.preference_connection_autologin)
		    && PreferencesManager.getBoolean(R.string.preference_connection_stayonlineonexit_k,
		                                     R.bool.preference_connection_stayonlineonexit);
	}
}
