/*
 * Stand-in for the MADS ad SDK (com.mads.sdk): a tracking-pixel ad. The stand-in serves no ad, so
 * none exists.
 */
package com.mads.sdk;

public abstract class TransparentPixelAd {

	public abstract String getPixelUrl();
}
