/*
 * Stand-in for the InMobi SDK (com.inmobi.androidsdk): an ad request, which the stand-in only takes.
 */
package com.inmobi.androidsdk;

public class IMAdRequest {

	public void setTestMode(boolean testMode) {
	}
}
