/*
 * Stand-in for the legacy AdMob SDK (com.google.ads): an ad request, which the stand-in only takes.
 */
package com.google.ads;

import android.location.Location;

public class AdRequest {

	public void setLocation(Location location) {
	}
}
