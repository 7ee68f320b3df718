/*
 * Shows a web page sent with a push intent as a popup. The intent gives the title, a page URL to
 * which a country parameter is appended, and a link. OK opens the link with ACTION_VIEW and
 * closes; any other click just closes. Showing the popup also cancels the ongoing push
 * notification, using notification_ongoingPush as its id.
 */
package com.callevex.wlm.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.callevex.wlm.R;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

import java.util.Locale;

public class PushPopupActivity extends Activity implements View.OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView for it to take effect.
		setTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pushpopup);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String url = intent.getStringExtra("popup");
		// The "&" assumes the URL already has a query string. A default locale of en_US appends
		// "&country=en_us". Lowercasing with Locale.US avoids locale-specific case rules.
		url += "&country=" + Locale.getDefault().toString().toLowerCase(Locale.US);
		Logging.i("Loading url", url);

		setTitle(title);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl(url);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification posted under notification_ongoingPush now that its content is
		// on screen.
		notificationManager.cancel(R.id.notification_ongoingPush);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void setTheme() {
		setTheme(Utils.IS_HONEYCOMB ? android.R.style.Theme_Holo_Light_DialogWhenLarge : android.R.style.Theme_Light);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_ok:
			// The link extra is parsed as a URI and handed to whatever app handles ACTION_VIEW for
			// it. This activity then finishes.
			String link = getIntent().getStringExtra("link");
			Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(appIntent);
			finish();
			break;
		default:
			// Cancel and any other clicked view close the popup without opening the link.
			finish();
		}
	}
}
