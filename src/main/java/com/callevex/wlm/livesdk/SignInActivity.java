/*
 * Runs the interactive Live login. When no client ID is stored, a background task shows a blocking
 * dialog and fetches a gate config JSON until it parses. It stores a non-empty CID, rebuilds the
 * auth client and then logs in; otherwise login starts at once. A connected result hands the
 * session to WlmApplication and finishes with RESULT_OK, and onDestroy broadcasts a forced
 * disconnect for any other outcome. sOnScreen spans onCreate to onDestroy, so
 * LiveSdkApplication.signIn does not start a second copy.
 */
package com.callevex.wlm.livesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ads.AdsManager;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.utilities.Logging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class SignInActivity extends Activity {
	private LiveAuthClient mAuthClient;
	static boolean sOnScreen = false;
	/**
	 * Stays cancelled unless onSessionConnected runs, so every other exit counts as a failure in
	 * onDestroy.
	 */
	private int mResult = RESULT_CANCELED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sOnScreen = true;
		Logging.v("Starting login");
		// Tests presence only; the key is written only when a non-empty CID arrives.
		if (!PreferenceManager.getDefaultSharedPreferences(this).contains(
				"Config.PREF_CLIENT_ID")) {
			new AsyncTask<Void, Void, Void>() {
				AlertDialog pleaseWait;
				@Override
				protected void onPreExecute() {
					pleaseWait = new AlertDialog.Builder(SignInActivity.this)
							.setIcon(R.drawable.ic_launcher)
							.setTitle(R.string.app_name)
							.setMessage(R.string.waiting_to_load1)
							.setCancelable(false).show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					String url = AdsManager.generateGateConfigUrl(null);
					String cid = null;
					// Retry every 3 seconds until the config request succeeds
					while (cid == null) {
						HttpURLConnection connection = null;
						try {
							connection = (HttpURLConnection) new URL(url)
									.openConnection();
							InputStream is = connection.getInputStream();
							String response = IOUtils.toString(is);
							is.close();
							JSONObject json = new JSONObject(response);
							// optString returns an empty string, not null, when CID is missing, so
							// any parsed response ends the loop. An empty value is not stored, and
							// the auth client then falls back to Config.CLIENT_ID.
							cid = json.optString("CID");
							Logging.i("obtained CID", cid);
							if (!TextUtils.isEmpty(cid)) {
								SharedPreferences.Editor editor = PreferenceManager
										.getDefaultSharedPreferences(
												SignInActivity.this).edit();
								editor.putString("Config.PREF_CLIENT_ID", cid);
								editor.commit();
							}
						} catch (Exception e) {
							Logging.e(e);
						} finally {
							if (connection != null)
								connection.disconnect();
						}
						// Also runs after the successful attempt, before the loop test.
						SystemClock.sleep(3000);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// If the activity is already finishing, the dialog stays up and no login
					// starts.
					if (!isFinishing()) {
						// Must come before performLogin so that getAuthClient returns a client
						// built with the new ID.
						WlmApplication.getInstance().initLiveAuthClient();
						pleaseWait.dismiss();
						performLogin();
					}
				}
			}.execute();
		} else {
			performLogin();
		}
	}

	protected void performLogin() {
		mAuthClient = WlmApplication.getInstance().getAuthClient();
		try {
			mAuthClient.login(this, Config.SCOPES, new LiveAuthListener() {
				@Override
				public void onAuthComplete(LiveStatus status,
						LiveConnectSession session, Object userState) {
					if (status == LiveStatus.CONNECTED) {
						onSessionConnected(session);
					} else {
						// The activity stays open here and the result remains cancelled.
						showToast("Login did not connect. Status is " + status
								+ ".");
					}
				}

				@Override
				public void onAuthError(LiveAuthException exception,
						Object userState) {
					showToast(exception.getLocalizedMessage());
					// finish leads to onDestroy, which broadcasts the forced disconnect because
					// the result is cancelled.
					mResult = RESULT_CANCELED;
					finish();
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void onSessionConnected(LiveConnectSession session) {
		WlmApplication app = WlmApplication.getInstance();
		app.setSession(session);
		app.setConnectClient(new LiveConnectClient(session));
		// Set before finish so onDestroy sees the success and sends no disconnect.
		mResult = RESULT_OK;
		showToast(getString(R.string.waiting_to_load1));
		showToast(getString(R.string.waiting_to_load2));
		showToast(getString(R.string.waiting_to_load3));
		finish();
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sOnScreen = false;
		// No disconnect is sent when the sticky activity state is ACTIVITY_NOT_CREATED.
		if (RESULT_OK != mResult
				&& StickyStateHelper.ActivityState.getStickyState() != StickyStateHelper.ActivityState.ACTIVITY_NOT_CREATED) {
			sendBroadcast(new Intent("com.callevex.wlm.FORCE_DISCONNECT"));
		}
	}
}
