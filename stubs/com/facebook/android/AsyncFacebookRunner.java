/*
 * Stand-in for the Facebook Android SDK copy bundled with the app (com.facebook.android): runs the
 * old REST call (https://api.facebook.com/method/<method>, with format=json and the session's
 * access_token) on a background thread and hands its answer to the listener; an error object
 * {"error_code":..,"error_msg":..} goes to onFacebookError. logout clears the session.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook mFb;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	/**
	 * Unlike the SDK, where `graphPath` selects the Graph API path, this stub ignores it and
	 * always calls the REST method named by the `method` parameter.
	 */
	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					parameters.putString("format", "json");
					parameters.putString("access_token", mFb.getAccessToken());
					final StringBuilder url = new StringBuilder("https://api.facebook.com/method/")
							.append(parameters.getString("method"));
					char separator = '?';
					for (String key : parameters.keySet()) {
						url.append(separator).append(key).append('=')
								.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
						separator = '&';
					}
					final HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
					final int status = connection.getResponseCode();
					final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					final String response = in == null ? "" : IOUtils.toString(in, "UTF-8");
					connection.disconnect();
					final JSONObject error = response.startsWith("{") ? new JSONObject(response) : null;
					if (error != null && error.has("error_code")) {
						listener.onFacebookError(new FacebookError(error.optString("error_msg"), null, error.optInt("error_code")), null);
					} else if (status >= 400) {
						listener.onIOException(new IOException("HTTP " + status), null);
					} else {
						listener.onComplete(response, null);
					}
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e), null);
				}
			}
		}.start();
	}

	/** Forgets the session's token, then completes on a background thread. */
	public void logout(Context context, final RequestListener listener) {
		// The SDK's logout also asks the server to expire the session; this stub makes no request
		// and only clears the token and expiry.
		mFb.setAccessToken(null);
		mFb.setAccessExpires(0);
		new Thread() {
			@Override
			public void run() {
				listener.onComplete("true", null);
			}
		}.start();
	}
}
