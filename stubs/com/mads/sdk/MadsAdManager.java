/*
 * Stand-in for the MADS ad SDK (com.mads.sdk): requests ads without a network; every answer is
 * "no ad".
 */
package com.mads.sdk;

import android.content.Context;
import android.graphics.Bitmap;

public class MadsAdManager {

	public AdResponse requestAd(AdRequest request, Context context) {
		return new AdResponse();
	}

	public Bitmap requestImage(String url, int msTaken) {
		return null;
	}
}
