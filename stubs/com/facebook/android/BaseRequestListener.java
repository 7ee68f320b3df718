/*
 * Stand-in for the Facebook Android SDK copy bundled with the app (com.facebook.android): a request
 * listener that logs errors; a missing page or a bad URL counts as an I/O error.
 */
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		Log.e("Facebook", e.getMessage(), e);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		onIOException(e, state);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		onIOException(e, state);
	}
}
