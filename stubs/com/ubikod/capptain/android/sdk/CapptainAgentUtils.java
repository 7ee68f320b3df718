/*
 * Stand-in for the Capptain analytics SDK (com.ubikod.capptain.android.sdk): names an activity for
 * the reports.
 */
package com.ubikod.capptain.android.sdk;

public final class CapptainAgentUtils {

	private CapptainAgentUtils() {
	}

	public static String buildCapptainActivityName(Class<?> activityClass) {
		return activityClass.getSimpleName();
	}
}
