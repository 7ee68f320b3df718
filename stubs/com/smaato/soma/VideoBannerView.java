/*
 * Stand-in for the Smaato ad SDK (com.smaato.soma): the video kind of banner view, loading nothing.
 */
package com.smaato.soma;

import android.content.Context;

public class VideoBannerView extends BannerView {

	public VideoBannerView(Context context) {
		super(context);
	}
}
