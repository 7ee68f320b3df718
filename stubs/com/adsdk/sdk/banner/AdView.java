/*
 * Stand-in for the MobFox ad SDK (com.adsdk.sdk): an empty banner view that loads no ad.
 */
package com.adsdk.sdk.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.adsdk.sdk.AdListener;

public class AdView extends FrameLayout {

	public AdView(Context context, String requestUrl, String publisherId, boolean includeLocation, boolean animation) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
	}

	public void release() {
	}
}
