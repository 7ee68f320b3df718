/*
 * Stand-in for the MobFox ad SDK (com.adsdk.sdk): ad callbacks (the stand-in, loading nothing, calls
 * none).
 */
package com.adsdk.sdk;

public interface AdListener {
	void noAdFound();

	void adShown(Ad ad, boolean succeeded);

	void adLoadSucceeded(Ad ad);

	void adClosed(Ad ad, boolean completed);

	void adClicked();
}
