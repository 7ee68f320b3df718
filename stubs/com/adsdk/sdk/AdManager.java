/*
 * Stand-in for the MobFox ad SDK (com.adsdk.sdk): a full-screen ad manager that loads no ad.
 */
package com.adsdk.sdk;

import android.content.Context;

public class AdManager {

	public AdManager(Context context, String requestUrl, String publisherId, boolean includeLocation) {
	}

	public void setListener(AdListener listener) {
	}

	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
	}

	public void release() {
	}
}
