/*
 * Lets callers finish a fragment, reach its MessengerActivity and look up views.
 */
package com.callevex.wlm.ui.fragment;

import android.view.View;

import com.callevex.wlm.ui.activity.MessengerActivity;

public interface FragmentInterface {
	void finish();
	MessengerActivity getMainActivity();
	View findViewById(int id);
}
