/*
 * Stand-in for the MADS ad SDK (com.mads.sdk): an ad request, which the stand-in only takes.
 */
package com.mads.sdk;

public class AdRequest {

	public void setSecret(String secret) {
	}

	public void setPublisherId(String publisherId) {
	}

	public void setType(String type) {
	}
}
