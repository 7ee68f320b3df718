/*
 * Stand-in for the Capptain analytics SDK (com.ubikod.capptain.android.sdk): takes the app's events,
 * errors and activity reports and records nothing.
 */
package com.ubikod.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class CapptainAgent {
	private static final CapptainAgent sInstance = new CapptainAgent();

	private CapptainAgent() {
	}

	public static CapptainAgent getInstance(Context context) {
		return sInstance;
	}

	public void sendEvent(String name, Bundle extras) {
	}

	public void sendError(String name, Bundle extras) {
	}

	public void startActivity(Activity activity, String activityName, Bundle extras) {
	}

	public void endActivity() {
	}
}
