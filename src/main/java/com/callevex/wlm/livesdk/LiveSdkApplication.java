/*
 * Keeps the Live auth client, connect client and session for the whole process and drives silent
 * and interactive sign-in. initLiveAuthClient builds the auth client from the stored client ID and
 * must run before performLiveAuth. performLiveAuth tries to restore a session without UI; on
 * success, setSession hands the tokens to OAuthSessionManager, replays held REST requests and
 * stops LiveAuthService, while any failure opens SignInActivity. A manual-disconnect broadcast,
 * received for the application's lifetime, triggers logout.
 */
package com.callevex.wlm.livesdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.net.restClient.WlmRestClient;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utility;

public class LiveSdkApplication extends Application {
	private LiveAuthClient mAuthClient;
	private LiveConnectClient mConnectClient;
	private LiveConnectSession mSession;
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mDisconnectReceiver, new IntentFilter(
				"com.callevex.wlm.MANUAL_DISCONNECT"));
	}

	private BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			logout();
		}
	};

	public LiveAuthClient getAuthClient() {
		return mAuthClient;
	}

	public LiveConnectClient getConnectClient() {
		return mConnectClient;
	}

	public LiveConnectSession getSession() {
		return mSession;
	}

	public void setConnectClient(LiveConnectClient connectClient) {
		mConnectClient = connectClient;
	}

	public void setSession(LiveConnectSession session) {
		Logging.d("session initialized:");
		mSession = session;
		// The expiry is passed as epoch milliseconds taken from the session's expiry Date.
		OAuthSessionManager.initSession(
				session.getAuthenticationToken(),
				session.getAccessToken(),
				session.getExpiresIn().getTime(),
				session.getRefreshToken());
		// This runs only after the tokens above are installed, so the replayed requests use the
		// new session.
		WlmRestClient.processOnHoldRequests();

		// Stops the service that liveAuthLogin starts, now that a session exists.
		this.stopService(new Intent(this, LiveAuthService.class));
	}

	public void initLiveAuthClient() {
		String cid = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("Config.PREF_CLIENT_ID", Config.CLIENT_ID);
		mAuthClient = new LiveAuthClient(this, cid);
	}

	public void liveAuthLogin() {
		startService(new Intent(this, LiveAuthService.class));
	}

	public void performLiveAuth(final boolean fromActivity) {
		// Without connectivity, no silent attempt is made and no sign-in screen is shown.
		if (Utility.hasNetworkConnectivity()) {
			Logging.i("performLiveAuth start");
			try {
				mAuthClient.initialize(Config.SCOPES, new LiveAuthListener() {
					@Override
					public void onAuthError(LiveAuthException exception,
							Object userState) {
						Logging.printException(exception);
						// Any auth error falls back to interactive sign-in.
						signIn(fromActivity);
					}

					@Override
					public void onAuthComplete(LiveStatus status,
							LiveConnectSession session, Object userState) {
						if (status == LiveStatus.CONNECTED) {
							Logging.i("connected");
							setSession(session);
						} else {
							Logging.e(status);
							signIn(fromActivity);
						}
					}
				});

			} catch (Exception e) {
				// This is also reached when initLiveAuthClient has not run and mAuthClient is
				// still null.
				e.printStackTrace();
			}
		} else {
			Logging.i("performLiveAuth ignored because no network");
		}
	}

	private void signIn(boolean fromActivity) {
		// Prompt the login UI unless it is already on screen,
		// and only when called from an activity or once the activity has been created
		if (!SignInActivity.sOnScreen
				&& (fromActivity || StickyStateHelper.ActivityState
						.getStickyState() != StickyStateHelper.ActivityState.ACTIVITY_NOT_CREATED)) {
			Logging.i("Starting signing activity");
			Intent intent = new Intent(this, SignInActivity.class);
			// Needed because the activity is started from the application context rather than from
			// an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	public void logout() {
		try {
			// Before initLiveAuthClient has run this does nothing; mSession and mConnectClient are
			// not cleared either way.
			if (null != mAuthClient) {
				mAuthClient.logout(new LiveAuthListener() {
					@Override
					public void onAuthError(final LiveAuthException e,
							final Object state) {
						Logging.e("disconnection failed");
					}

					@Override
					public void onAuthComplete(final LiveStatus status,
							final LiveConnectSession session,
							final Object userState) {
						Logging.w("disconnected");
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
