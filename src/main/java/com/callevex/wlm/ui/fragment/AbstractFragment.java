/*
 * Base support fragment with the same helpers as the dialog base: the host MessengerActivity, view
 * lookup, a resume log entry and removal through the activity on finish.
 */
package com.callevex.wlm.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.utilities.Logging;

public abstract class AbstractFragment extends Fragment implements FragmentInterface {
	@Override
	public MessengerActivity getMainActivity() {
		// The cast throws if another activity type hosts the fragment; when detached it yields
		// null, which finish skips.
		return (MessengerActivity) this.getActivity();
	}

	@Override
	public View findViewById(final int id) {
		return getView().findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logging.i(getClass().getSimpleName(), "resuming");
	}

	@Override
	public void finish() {
		final MessengerActivity mainActivity = getMainActivity();
		if (mainActivity != null) {
			mainActivity.removeFragment(this);
		}
	}
}
