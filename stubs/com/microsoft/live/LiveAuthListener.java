/*
 * Stand-in for the Live SDK for Android (com.microsoft.live): the sign-in callbacks, called on the
 * main thread.
 */
package com.microsoft.live;

public interface LiveAuthListener {
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
