/*
 * Stand-in for the Smart AdServer SDK (com.smartadserver.android.library): a banner that loads no ad.
 */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

	public SASBannerView(Context context) {
		super(context);
	}
}
