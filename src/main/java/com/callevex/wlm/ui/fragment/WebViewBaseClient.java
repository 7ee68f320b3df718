/*
 * Reports WebView page loads to a host that implements WebViewHost, and to the splash progress
 * bar. Every page start adds 5 to the splash progress and shows the host's spinner and loading
 * animation, and every page finish hides them. A load error sets a flag that
 * checkAndClearErrorState reads and resets. When the activity is in front, the error also opens a
 * dialog offering to retry.
 */
package com.callevex.wlm.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callevex.wlm.R;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

public class WebViewBaseClient extends WebViewClient {

	protected final WebViewHost mFragment;

	private final Activity mActivity;

	public interface WebViewHost {

		public abstract boolean showLoadingAnimation(String url, Bitmap favicon);

		public abstract void hideLoadingAnimation();

		public abstract void updateSpinner(boolean state);

		public abstract Activity getActivity();

	}

	public WebViewBaseClient(WebViewHost fragment) {
		mFragment = fragment;
		// The activity is captured once, at construction. If the host returns null here, no error
		// dialog is ever shown.
		mActivity = fragment.getActivity();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		SplashScreenFragment.incrementProgressBy(5);
		mFragment.updateSpinner(true);
		mFragment.showLoadingAnimation(url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Logging.v(url);
		mFragment.updateSpinner(false);
		mFragment.hideLoadingAnimation();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		setErrorCodeReceived();
		Logging.w(errorCode, description, failingUrl);
		final Activity activity = mActivity;
		// The dialog is only shown over an activity that is not finishing and holds window focus.
		// The error flag and log entry are still recorded.
		if (activity == null || activity.isFinishing() || !activity.hasWindowFocus()) return;

		final AlertDialog.Builder builder;
		// The two-argument Builder constructor and setIconAttribute need API 11, which is why the
		// method is marked for HONEYCOMB.
		if (Utils.IS_HONEYCOMB) {
			builder = new AlertDialog.Builder(activity, R.style.DialogAlert_Light).setIconAttribute(android.R.attr.alertDialogIcon);
		} else {
			builder = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert);
		}
		builder.setMessage(description).setTitle(android.R.string.dialog_alert_title).setPositiveButton(R.string.webview_retry, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Retry reloads the same WebView that reported the error.
				view.reload();
				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.cancel, null).create().show();
	}

	private boolean mErrorCodeReceived;

	private void setErrorCodeReceived() {
		mErrorCodeReceived = true;
	}

	/**
	 * Reports whether any error arrived since the last call and resets the flag. Two calls in a
	 * row after one error return true, then false.
	 */
	public boolean checkAndClearErrorState() {
		final boolean errorCodeReceived = mErrorCodeReceived;
		mErrorCodeReceived = false;
		return errorCodeReceived;
	}

}
