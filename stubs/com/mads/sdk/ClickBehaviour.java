/*
 * Stand-in for the MADS ad SDK (com.mads.sdk): what a click on an ad does. The stand-in serves no ad,
 * so none exists.
 */
package com.mads.sdk;

public abstract class ClickBehaviour {

	public abstract String getType();

	public abstract String getUrl();

	public abstract String getProtocolWithUrl();
}
