/*
 * Stand-in for the legacy AdMob SDK (com.google.ads): ad sizes.
 */
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
