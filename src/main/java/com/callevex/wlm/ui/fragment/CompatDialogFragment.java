package com.callevex.wlm.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A DialogFragment that keeps the mode chosen with setShowsDialog() before it is created. The
 * support DialogFragment decides the mode again in onCreate from its container, and a fragment
 * declared with a layout tag has container 0, which would turn an embedded panel into a dialog.
 */
public class CompatDialogFragment extends DialogFragment {

	/**
	 * Null until setShowsDialog() is called; then DialogFragment's own choice is left alone.
	 */
	private Boolean mChosenShowsDialog;

	@Override
	public void setShowsDialog(final boolean showsDialog) {
		mChosenShowsDialog = showsDialog;
		super.setShowsDialog(showsDialog);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored fragment already got its saved mode back from super.
		if (savedInstanceState == null && mChosenShowsDialog != null) {
			super.setShowsDialog(mChosenShowsDialog.booleanValue());
		}
	}
}
