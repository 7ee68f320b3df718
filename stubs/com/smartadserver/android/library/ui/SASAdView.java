/*
 * Stand-in for the Smart AdServer SDK (com.smartadserver.android.library): an empty ad view that
 * loads no ad.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SASAdView extends FrameLayout {

	public SASAdView(Context context) {
		super(context);
	}

	public void setLoaderView(View loader) {
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target) {
	}

	public void onDestroy() {
	}
}
