package com.callevex.wlm.livesdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.callevex.wlm.utilities.Logging;

/**
 * Signs in to Live: each start runs the application's silent authentication, which falls back
 * to the sign-in screen. The application stops this service once a session is set.
 * Extra "from_activity" (boolean): the request comes from the UI, so the sign-in screen may show.
 */
public final class LiveAuthService extends Service {

	@Override
	public final IBinder onBind(final Intent intent) {
		// Do not allow binding
		return null;
	}

	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		final LiveSdkApplication app = (LiveSdkApplication) getApplication();
		// The application creates the auth client only in a sub-process; in any other process
		// this service creates it here.
		if (app.getAuthClient() == null) {
			app.initLiveAuthClient();
		}
		final boolean fromActivity = intent != null && intent.getBooleanExtra("from_activity", false);
		Logging.i("Live authentication requested, from activity?", fromActivity);
		app.performLiveAuth(fromActivity);
		return START_NOT_STICKY;
	}
}
