/*
 * Stand-in for the InMobi SDK (com.inmobi.androidsdk): an empty ad view that loads no ad.
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.view.View;

public class IMAdView extends View {

	public IMAdView(Activity activity, int adSize, String appId) {
		super(activity);
	}

	public void setRefreshInterval(int seconds) {
	}

	public void setIMAdRequest(IMAdRequest request) {
	}

	public void loadNewAd(IMAdRequest request) {
	}

	public void stopLoading() {
	}
}
