/*
 * Stand-in for the Facebook Android SDK copy bundled with the app (com.facebook.android): the error
 * of a sign-in dialog, with its code and failing URL.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
	private final int mErrorCode;
	private final String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getFailingUrl() {
		return mFailingUrl;
	}
}
