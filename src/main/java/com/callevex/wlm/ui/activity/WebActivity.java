/*
 * Shows web pages in an embedded WebView, opening whatever URL arrives as an intent's data; static
 * helpers build that intent and can mark it as a Facebook profile page. An ActionBarHelper created
 * in the constructor is forwarded the lifecycle, menu and title calls, and after each page
 * finishes it receives the page title and URL as its share intent. The activity passes itself as
 * WebViewHost to the WebViewBaseClient and supplies the loading plate and spinner toggles behind
 * that interface. Leaving through the home button goes through a confirmation dialog whose buttons
 * this activity handles.
 */
package com.callevex.wlm.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.ui.actionbarcompat.ActionBarHelper;
import com.callevex.wlm.ui.fragment.WebViewBaseClient;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

/**
 * JavaScript is enabled in onCreate, hence the lint suppression.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends NoSearchActivity implements WebViewBaseClient.WebViewHost,
		DialogInterface.OnClickListener {

	private WebView mWebview = null;
	private boolean mProfileFb = false;

	/**
	 * Runs the base client's handling first, then makes the finished page the share target.
	 */
	private final WebViewClient mWebClient = new WebViewBaseClient(this) {
		@Override
		public void onPageFinished(final WebView webview, final String url) {
			super.onPageFinished(webview, url);
			WebActivity.this.getActionBarHelper().setShareIntent(webview.getTitle(), url);
		}
	};

	public static final void browse(final Context context, final String url) {
		browse(context, url, false);
	}

	/**
	 * The URL travels as the intent data and the flag as an extra; onNewIntent reads both back.
	 */
	public static final void browse(final Context context, final String url,
			final boolean profileFb) {
		final Intent browse = new Intent(context, WebActivity.class);
		browse.setData(Uri.parse(url));
		browse.putExtra("is_fb_contact", profileFb);

		context.startActivity(browse);
	}

	/**
	 * The contact id is formatted into the add-contact URL resource, and that page opens without
	 * the profile flag.
	 */
	public final static void addContact(final Context context,
			final String contactid) {
		final String url = context.getString(R.string.webview_url_addcontact,
				contactid);
		browse(context, url);
	}

	final ActionBarHelper mActionBarHelper;

	/**
	 * The helper is created in the constructor because onCreate and getMenuInflater call into it,
	 * possibly before onCreate's own body runs.
	 */
	public WebActivity() {
		mActionBarHelper = ActionBarHelper.createInstance(this);
	}

	/**
	 * Returns the {@link ActionBarHelper} for this activity.
	 */
	public ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	/**
	 * Returns the {@link MenuInflater} for this activity.
	 */
	@Override
	public MenuInflater getMenuInflater() {
		// Lets the helper wrap the platform inflater so the webview menu also populates the compat
		// action bar.
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBarHelper.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);

		mWebview = (WebView) findViewById(R.id.activity_webclient_webview);
		mWebview.setWebViewClient(mWebClient);

		final WebSettings webSettings = mWebview.getSettings();

		webSettings.setAppCacheEnabled(true);
		// enable javascript
		webSettings.setJavaScriptEnabled(true);

		webSettings.setLightTouchEnabled(true);

		// Froyo and later use the plugin-state API, where plugins load on demand; older versions
		// use the boolean setting.
		if (Utils.IS_FROYO) {
			webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		} else {
			webSettings.setPluginsEnabled(true);
		}

		// The launch intent goes through onNewIntent, so the first URL and any later re-delivered
		// intent take the same path.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		final String url = intent.getDataString();
		// Reset on every intent; a missing extra clears the Facebook label for the loading plate.
		mProfileFb = intent.getBooleanExtra("is_fb_contact", false);
		Logging.i("opening", url);
		mWebview.loadUrl(url);
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_hotmail:
			mWebview.loadUrl(getString(R.string.webview_url_hotmail));
			break;
		case R.id.menu_skydrive:
			mWebview.loadUrl(getString(R.string.webview_url_skydrive));
			break;
		case R.id.menu_gallery:
			mWebview.loadUrl(getString(R.string.webview_url_gallery));
			break;
		// Hands the current page to an external viewer; with no page loaded yet, the item is left
		// to the superclass.
		case R.id.menu_browser:
			final String url = mWebview.getUrl();
			if (!TextUtils.isEmpty(url)) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				handled = super.onMenuItemSelected(featureId, item);
			}
			break;
		// The share intent exists only after a page has finished loading, so before that this item
		// does nothing.
		case R.id.menu_share:
			final Intent shareIntent = getActionBarHelper().getShareIntent();
			if (shareIntent != null) {
				Intent chooser = Intent.createChooser(shareIntent,
						getText(R.string.share));

				startActivity(chooser);
			}
			break;
		case android.R.id.home:
			askFinish();
			break;
		default:
			handled = super.onMenuItemSelected(featureId, item);
		}

		return handled;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void askFinish() {
		// Honeycomb and later get the light dialog style and the theme's alert icon attribute;
		// older versions use the fixed alert drawable.
		final AlertDialog.Builder builder = Utils.IS_HONEYCOMB ? new AlertDialog.Builder(
				this, R.style.DialogAlert_Light)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				: new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(android.R.string.dialog_alert_title)
				.setMessage(R.string.webview_confirm_exit_message)
				.setPositiveButton(R.string.webview_exit, this)
				.setNegativeButton(R.string.webview_continue, this).create()
				.show();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
		mActionBarHelper.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview, menu);
		// The menu is shown if either the helper or the superclass asks for it.
		boolean retValue = false;
		retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);
		return retValue;
	}

	@Override
	protected void onTitleChanged(final CharSequence title,
			final int color) {
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	public void setProgressVisibility(final boolean visible) {
		getActionBarHelper().setRefreshActionItemState(visible);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public boolean showLoadingAnimation(final String url, final Bitmap favicon) {
		boolean retValue = false;
		// Returns true only when the plate was newly shown. Finishing, an empty URL or a plate
		// already on screen leave it untouched and return false.
		if (!isFinishing() && !TextUtils.isEmpty(url)) {
			final View loadingPlate = findViewById(R.id.webview_loading_plate);
			if (!loadingPlate.isShown()) {
				// Show loading plate
				loadingPlate.setVisibility(View.VISIBLE);
				// Update header
				final TextView urlField = (TextView) loadingPlate
						.findViewById(android.R.id.hint);
				urlField.setText(mProfileFb ? R.string.facebook_profile_plate_label
						: R.string.loginfragment_plate_label);

				// The favicon, when given, becomes the label's left-hand icon; otherwise no icon
				// is drawn.
				urlField.setCompoundDrawablesWithIntrinsicBounds(
						favicon == null ? null : new BitmapDrawable(
								getResources(), favicon), null, null, null);

				retValue = true;
			}
		}

		return retValue;
	}

	@Override
	public void hideLoadingAnimation() {
		if (!isFinishing()) {
			findViewById(R.id.webview_loading_plate)
					.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateSpinner(final boolean value) {
		setProgressVisibility(value);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		// Only the positive "exit" button finishes; "continue" just closes the dialog.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			finish();
			break;
		}
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		// The platform throws IllegalArgumentException for a receiver that is not registered;
		// swallowing it makes a repeated unregister harmless.
		try {
			super.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) { }
	}
}
