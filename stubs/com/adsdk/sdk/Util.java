/*
 * Stand-in for the MobFox ad SDK (com.adsdk.sdk): its helper giving the device's location, which the
 * stand-in does not know (null).
 */
package com.adsdk.sdk;

import android.content.Context;
import android.location.Location;

public final class Util {

	private Util() {
	}

	public static Location getLocation(Context context) {
		return null;
	}
}
