package com.callevex.wlm;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

/**
 * Helper class that must be used when Strict Mode mode is needed.
 * <p>
 * Needed methods are called when {@link Context} parameter is not {@code null},
 * and if debug and Strict Mode are enabled for this {@link Context}.
 * </p>
 */
public final class StrictModeWrapper {

	/**
	 * Call appropriate platform specific version of this method if
	 * {@link StrictMode#enableDefaults} is available (since API Level &gt;=
	 * 9).
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static final void enableDefaults(Context context) {

		// Check that context is not null, and debug and Strict Mode are
		// enabled for this context
		if (null != context
				&& context.getResources()
						.getBoolean(R.bool.debug_mode_enabled)
				&& context.getResources().getBoolean(
						R.bool.strict_mode_enabled)) {

			// Throwable is caught, so any StrictMode or reflection failure on older platforms is
			// only logged and never stops start-up.
			try {
				
				// Debug level log message
				Logging.i("SDK version of the Android framework =",
						Build.VERSION.SDK_INT);
				
				// The Honeycomb branch adds leaked-closable and custom-slow-call detection on top
				// of detectAll.
				if (Utils.IS_HONEYCOMB) {

					// The only penalty is a log entry, so violations never crash the app.
					StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
							.detectAll()
							.detectLeakedClosableObjects()
							.penaltyLog().build());

					StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.detectAll()
							.detectCustomSlowCalls()
							.penaltyLog().build());

				} else if (Utils.IS_GINGERBREAD) {

					StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
							.detectAll()
							.penaltyLog().build());

					StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.detectAll()
							.penaltyLog().build());

				} else {
					
					// Invoke StrictMode#enableDefaults through reflection
					Class.forName(
							"android.os.StrictMode").getMethod(
							"enableDefaults")
							/* static method */.invoke(null);
				}
			} catch (Throwable e) {
				
				// Strict Mode failures are only logged
				Logging.printException(e);
			}
		}
	}
}
