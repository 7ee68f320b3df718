/*
 * Stand-in for the Facebook Android SDK copy bundled with the app (com.facebook.android): a session
 * (access token and expiry, 0 = none) and the sign-in. authorize signs in the Facebook account of the
 * stand-in data (stubs/accounts.json) that the system property wlm.facebook.account names (an e-mail
 * or uid; default: the first) and answers on the main thread.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Accounts;

public class Facebook {
	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		final String name = System.getProperty("wlm.facebook.account");
		final JSONArray all = Accounts.all(Accounts.FACEBOOK);
		JSONObject account = all == null ? null : all.optJSONObject(0);
		if (name != null) {
			account = Accounts.find(Accounts.FACEBOOK, "email", name);
			if (account == null) {
				account = Accounts.find(Accounts.FACEBOOK, "uid", name);
			}
		}
		final Bundle values = new Bundle();
		if (account != null) {
			setAccessToken(account.optString("access_token"));
			setAccessExpires(0);
			values.putString("access_token", mAccessToken);
			values.putLong("expires_in", mAccessExpires);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (values.isEmpty()) {
					listener.onFacebookError(new FacebookError("No Facebook account " + name));
				} else {
					listener.onComplete(values);
				}
			}
		});
	}

	/** The stand-in's sign-in opens no activity, so no result is its own. */
	public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** There is no Facebook app to extend the token through: nothing to do. */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		return false;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
