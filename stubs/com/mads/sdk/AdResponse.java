/*
 * Stand-in for the MADS ad SDK (com.mads.sdk): the answer to an ad request, holding no ad of any
 * kind here.
 */
package com.mads.sdk;

public class AdResponse {

	public ImageAd getImageAd() {
		return null;
	}

	public TextAd getTextAd() {
		return null;
	}

	public TransparentPixelAd getTransparentPixelAd() {
		return null;
	}
}
