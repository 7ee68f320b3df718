/*
 * Stand-in for the Facebook Android SDK copy bundled with the app (com.facebook.android): the error
 * of a sign-in or a REST call.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}

	public FacebookError(String message, String type, int code) {
		super(message);
	}

	public FacebookError(Throwable cause) {
		super(cause);
	}
}
