/*
 * Base FragmentActivity that titles itself with the app name when Utils.IS_HONEYCOMB is set, plays
 * a fade/hold transition on every startActivity, and answers search requests as handled without
 * starting a search.
 */
package com.callevex.wlm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.callevex.wlm.R;
import com.callevex.wlm.utilities.Utils;

public class NoSearchActivity extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Utils.IS_HONEYCOMB) {
			setTitle(R.string.app_name);
		}
	}

	@Override
	public final void startActivity(Intent intent) {
		super.startActivity(intent);
		// Runs right after the launch so the fade and hold animations replace the default
		// transition. The method is final, so subclasses cannot skip it.
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	@Override
	public boolean onSearchRequested() {
		return true;
	}

}
