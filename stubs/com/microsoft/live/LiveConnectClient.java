/*
 * Stand-in for the Live SDK for Android (com.microsoft.live): the REST client of a session. The
 * app only keeps it; its REST calls go through its own client.
 */
package com.microsoft.live;

public class LiveConnectClient {
	private final LiveConnectSession mSession;

	public LiveConnectClient(LiveConnectSession session) {
		mSession = session;
	}
}
