/*
 * Stand-in for the MADS ad SDK (com.mads.sdk): an image ad. The stand-in serves no ad, so none exists.
 */
package com.mads.sdk;

public abstract class ImageAd {

	public abstract String getUrl();

	public abstract ClickBehaviour getClickBehaviour();
}
