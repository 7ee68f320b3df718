/*
 * Base list fragment offering the same activity, view-lookup and finish helpers as the other
 * fragment bases, plus a flag recording that finish was called and verbose logs on start and
 * resume.
 */
package com.callevex.wlm.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.utilities.Logging;

public abstract class AbstractListFragment extends ListFragment implements FragmentInterface {
	private boolean isFinishing = false;
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		// Delegates to ListFragment, which builds its default list layout.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logging.v(getClass().getSimpleName(), "resuming");
	}

	@Override
	public void onStart() {
		// A NullPointerException thrown while starting is ignored.
		try {
			super.onStart();
		} catch (NullPointerException e) {

		}
		// Logged even when super.onStart threw, since that exception is swallowed above.
		Logging.v(getClass().getSimpleName(), "starting");
	}

	@Override
	public View findViewById(final int id) {
		return this.getView().findViewById(id);
	}

	@Override
	public MessengerActivity getMainActivity() {
		return (MessengerActivity) this.getActivity();
	}
	@Override
	public void finish() {
		final MessengerActivity mainActivity = getMainActivity();
		if (mainActivity != null) {
			mainActivity.removeFragment(this);
		}
		// Set even when no MessengerActivity was found, so isFinishing is true after any finish
		// call.
		this.isFinishing=true;
	}
	public boolean isFinishing(){
		return this.isFinishing;
	}
}
