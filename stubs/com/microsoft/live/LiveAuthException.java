/*
 * Stand-in for the Live SDK for Android (com.microsoft.live): the error a sign-in listener gets.
 */
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LiveAuthException(String message) {
		super(message);
	}
}
