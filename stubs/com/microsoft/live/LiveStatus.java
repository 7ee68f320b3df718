/*
 * Stand-in for the Live SDK for Android (com.microsoft.live): the sign-in states a listener is told.
 * The app compares only CONNECTED; the stand-in answers UNKNOWN when it has no session to give.
 */
package com.microsoft.live;

public enum LiveStatus {
	UNKNOWN,
	CONNECTED
}
