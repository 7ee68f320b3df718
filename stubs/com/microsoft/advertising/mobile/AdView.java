/*
 * Stand-in for the Microsoft Advertising SDK (com.microsoft.advertising.mobile): an empty ad view
 * that loads no ad.
 */
package com.microsoft.advertising.mobile;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void initialize(String publisherId, String placementId, int adType, boolean autoRefresh) {
	}
}
