/*
 * Base dialog fragment that exposes the hosting MessengerActivity, a view lookup and a resume log
 * entry, and on finish asks that activity to remove it.
 */
package com.callevex.wlm.ui.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.utilities.Logging;

public abstract class AbstractDialogFragment extends CompatDialogFragment implements FragmentInterface {
	@Override
	public MessengerActivity getMainActivity() {
		FragmentActivity activity = getActivity();
		// Yields null rather than failing when the host is another activity type or the fragment
		// is detached.
		return (MessengerActivity)(activity instanceof MessengerActivity?activity:null);
	}
	@Override
	public View findViewById(final int id) {
		// Requires the fragment's view to exist; getView() is null before the view is created or
		// after it is destroyed.
		return this.getView().findViewById(id);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Logging.i(getClass().getSimpleName(), "resuming");
	}
	@Override
	public void finish(){
		final MessengerActivity mainActivity = this.getMainActivity();
		if (mainActivity != null) {
			mainActivity.removeFragment(this);
		}
	}
	
}
