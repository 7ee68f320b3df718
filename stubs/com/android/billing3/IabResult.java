/*
 * Stand-in for the in-app billing v3 helper (com.android.billing3): the outcome of a billing step
 * (response 0 = success).
 */
package com.android.billing3;

public class IabResult {
	private final int mResponse;

	public IabResult(int response, String message) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}
}
