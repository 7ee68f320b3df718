/*
 * Stand-in for the Google Analytics SDK for Android (com.google.android.apps.analytics): takes the
 * app's sessions and page views and records nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public final class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String page) {
	}

	public boolean dispatch() {
		return false;
	}

	public void stopSession() {
	}
}
