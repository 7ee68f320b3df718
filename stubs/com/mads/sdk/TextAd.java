/*
 * Stand-in for the MADS ad SDK (com.mads.sdk): a text ad. The stand-in serves no ad, so none exists.
 */
package com.mads.sdk;

public abstract class TextAd {

	public abstract String getText();

	public abstract ClickBehaviour getClickBehaviour();
}
