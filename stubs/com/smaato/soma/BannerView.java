/*
 * Stand-in for the Smaato ad SDK (com.smaato.soma): an empty banner view that loads no ad.
 */
package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Load, reload and location calls do nothing here; Smaato's BannerView fetches and shows ads.
 */
public class BannerView extends FrameLayout {
	private final AdSettings mAdSettings = new AdSettings();
	private final UserSettings mUserSettings = new UserSettings();

	public BannerView(Context context) {
		super(context);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdSettings getAdSettings() {
		return mAdSettings;
	}

	public UserSettings getUserSettings() {
		return mUserSettings;
	}

	public void setAutoReloadEnabled(boolean enabled) {
	}

	public void setAutoReloadFrequency(int seconds) {
	}

	public void setLocationUpdateEnabled(boolean enabled) {
	}

	public void asyncLoadNewBanner() {
	}
}
