/*
 * Stand-in for the Smart AdServer SDK (com.smartadserver.android.library): an interstitial that
 * loads no ad and shows nothing.
 */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

	public SASInterstitialView(Context context) {
		super(context);
	}
}
