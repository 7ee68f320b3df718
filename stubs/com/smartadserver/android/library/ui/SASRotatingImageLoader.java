/*
 * Stand-in for the Smart AdServer SDK (com.smartadserver.android.library): the view shown while an
 * ad loads, empty here.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {

	public SASRotatingImageLoader(Context context) {
		super(context);
	}
}
