/*
 * Opens the messenger screen when the system broadcasts the dialer secret-code action. Any other
 * action or a null intent is ignored, and exceptions are logged instead of escaping onReceive.
 */
package com.callevex.wlm.data.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.utilities.Logging;

public final class SecretCodeReceiver extends BroadcastReceiver {
	
	private static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		try {
			Logging.i("Received intent", intent);
			if ((intent != null) && SECRET_CODE_ACTION.equals(intent.getAction())) {
				// NEW_TASK is needed because a receiver's context is not an activity.
				context.startActivity(MessengerActivity.getLaunchIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		} catch (final Exception e) {
			Logging.printException(e);
		}
	}
}
