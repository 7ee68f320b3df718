/*
 * Stand-in for the Live SDK for Android (com.microsoft.live): signs in a Live account of the
 * stand-in data (stubs/accounts.json). login signs in the account that the system property
 * wlm.live.account names (an e-mail; default: the first Live account) and keeps its refresh token in
 * the stand-in's own preferences; initialize signs in again silently with that token while it still
 * belongs to an account; logout forgets it. Listeners are called on the main thread, posted.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts;

public class LiveAuthClient {
	private static final String REFRESH_TOKEN = "refresh_token";
	private final SharedPreferences mPrefs;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LiveAuthClient(Context context, String clientId) {
		mPrefs = context.getSharedPreferences("standin_live_sdk", Context.MODE_PRIVATE);
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		final String email = System.getProperty("wlm.live.account");
		final JSONArray all = Accounts.all(Accounts.LIVE);
		final JSONObject account = email != null ? Accounts.find(Accounts.LIVE, "email", email)
				: all == null ? null : all.optJSONObject(0);
		if (account == null) {
			post(listener, null, new LiveAuthException("No Live account " + email));
			return;
		}
		mPrefs.edit().putString(REFRESH_TOKEN, account.optString(REFRESH_TOKEN)).commit();
		post(listener, new LiveConnectSession(account), null);
	}

	public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
		final JSONObject account = Accounts.find(Accounts.LIVE, REFRESH_TOKEN, mPrefs.getString(REFRESH_TOKEN, null));
		post(listener, account == null ? null : new LiveConnectSession(account), null);
	}

	public void logout(LiveAuthListener listener) {
		mPrefs.edit().remove(REFRESH_TOKEN).commit();
		post(listener, null, null);
	}

	/** Tells the listener on the main thread: the error if any, else CONNECTED with a session or UNKNOWN. */
	private void post(final LiveAuthListener listener, final LiveConnectSession session, final LiveAuthException error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					listener.onAuthError(error, null);
				} else {
					listener.onAuthComplete(session == null ? LiveStatus.UNKNOWN : LiveStatus.CONNECTED, session, null);
				}
			}
		});
	}
}
