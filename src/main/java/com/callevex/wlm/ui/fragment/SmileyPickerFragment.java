/*
 * Displays a grid of smileys and inserts the chosen code into the text of the focused chat
 * composer. It runs either as a dialog or as an inline panel whose visibility this fragment
 * toggles. Inline behaviour comes from "|"-separated tokens in the grid view's tag: "autoHide"
 * hides the panel after a pick, and "excludeSoftKeyboard" hides the soft keyboard while the panel
 * shows and reopens it afterwards. The host activity must implement ChatComposer.SmileyController,
 * which supplies the focused composer. Inline visibility is saved under "show" and restored in
 * onActivityCreated.
 */
package com.callevex.wlm.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.callevex.wlm.R;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.adapter.SmileyAdapter;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.ChatComposer;
import com.callevex.wlm.utilities.Logging;

import java.util.StringTokenizer;

public class SmileyPickerFragment extends AbstractDialogFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private static final String EXTRA_SHOW = "show";
	private static final String TAG_AUTO_HIDE = "autoHide";
	private static final String TAG_EXCLUDE_SOFTKB = "excludeSoftKeyboard";

	private SmileyAdapter mSmileyAdapter;
	private GridView mSmileyGridView;
	private ChatComposer.SmileyController mController;

	boolean mModeAutoHide = false;
	boolean mModeExcludeSoftKeyboard = false;
	// set when showing the picker hid the soft keyboard, so that hiding the picker reopens it
	boolean mShallReopenSoftKeyboard = false;

	public SmileyPickerFragment() {
		// With no argument the picker runs as an inline panel.
		setShowsDialog(false);
	}

	@SuppressLint("ValidFragment")
	public SmileyPickerFragment(boolean useDialog) {
		setShowsDialog(useDialog);
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement ChatComposer.SmileyController or this cast throws.
		mController = (ChatComposer.SmileyController) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSmileyGridView = (GridView) inflater.inflate(R.layout.toolbar_smiley_grid, container, false);
		return mSmileyGridView;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// For a tag of "autoHide|excludeSoftKeyboard" both modes become true; unknown tokens are
		// ignored, and a null tag leaves both modes false.
		String params = (String) mSmileyGridView.getTag();
		if (params != null) {
			StringTokenizer tokens = new StringTokenizer(params, "|");
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				if (TAG_AUTO_HIDE.equals(token)) {
					mModeAutoHide = true;
				}
				if (TAG_EXCLUDE_SOFTKB.equals(token)) {
					mModeExcludeSoftKeyboard = true;
				}
			}
		}
		Logging.i("SmileyPicker initialized with mModeAutoHide =", mModeAutoHide, "and mModeExcludeSoftKeyboard =",
				mModeExcludeSoftKeyboard);

		mSmileyAdapter = new SmileyAdapter(getActivity(), R.layout.toolbar_smiley_grid_item);
		mSmileyGridView.setAdapter(mSmileyAdapter);
		mSmileyGridView.setOnItemClickListener(this);
		mSmileyGridView.setOnItemLongClickListener(this);
		if (getShowsDialog()) {
			startAnimation();
		} else {
			// An inline panel starts hidden until toggleVisibility shows it.
			getView().setVisibility(View.GONE);
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();

		if (!getShowsDialog() && view != null) {
			// The panel reappears only if the saved state recorded it as shown; a missing state
			// keeps it hidden.
			if (savedInstanceState == null || !savedInstanceState.getBoolean(EXTRA_SHOW, false)) {
				view.setVisibility(View.GONE);
			} else {
				setVisible(view);
			}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// View.isShown is false if the view or any ancestor is not visible.
		outState.putBoolean(EXTRA_SHOW, getView().isShown());
		super.onSaveInstanceState(outState);
	}

	public final void toggleVisibility() {
		View view = getView();
		if (view.isShown()) {
			view.setVisibility(View.GONE);
			// The keyboard is reopened in dialog mode, or when showing the panel had hidden it;
			// the flag is then cleared.
			if (getShowsDialog() || mShallReopenSoftKeyboard) {
				ChatComposer composer = mController.getFocusedComposer();
				UIUtils.showSoftKeyboard(composer.getEditText());
				mShallReopenSoftKeyboard = false;
			}
		} else {
			setVisible(view);
			if (mModeExcludeSoftKeyboard) {
				// The flag takes hidesoftKeyboard's result, so the keyboard is reopened only when
				// this call reported hiding it.
				mShallReopenSoftKeyboard = UIUtils.hidesoftKeyboard(view);
			}
		}
	}

	private void setVisible(View view) {
		view.setVisibility(View.VISIBLE);
		startAnimation();
	}

	private void startAnimation() {
		if (MessageParser.isAnimEnabled()) {
			// Posting defers the redraw to the grid's message queue, after the visibility change;
			// without animation enabled no redraw is requested.
			mSmileyGridView.post(new Runnable() {

				@Override
				public void run() {
					mSmileyGridView.invalidateViews();
				}
			});
		}
	}

	public final void maybeHide(boolean force) {
		// Hides only in excludeSoftKeyboard mode unless forced; any exception, such as getView()
		// returning null before the view exists, is dropped.
		if (mModeExcludeSoftKeyboard || force) {
			try {
				getView().setVisibility(View.GONE);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap inserts the smiley just like a long press, then dismisses the dialog or, in
		// autoHide mode, hides the panel.
		onItemLongClick(parent, view, position, id);
		if (getShowsDialog()) {
			dismiss();
		} else {
			if (mModeAutoHide) {
				toggleVisibility();
			}
		}
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Editable editable = getComposeEditable();
		int start = Selection.getSelectionStart(editable);
		// Only the first space-separated token of the smiley's code is inserted.
		StringTokenizer tokenizer = new StringTokenizer(mSmileyAdapter.getCode(position), " ");
		// Spaces keep the code apart from neighbouring text: with the cursor at the end of
		// "hello", index 5 follows 'o', so a space is prepended, nothing is appended, and
		// inserting ":)" gives "hello :)".
		String prepend = (start > 0 && editable.charAt(start - 1) != ' ') ? " " : "";
		String append = (start < editable.length() && editable.charAt(start) != ' ') ? " " : "";
		String val = new StringBuilder(prepend).append(tokenizer.nextToken()).append(append).toString();
		editable.insert(start, val);
		return true;
	}

	public final void setEmoPanel(boolean isFbEmo) {
		if (mSmileyAdapter != null) {
			// The adapter exists only after onViewCreated, so an earlier call changes nothing.
			mSmileyAdapter.setFbSmiley(isFbEmo);
		}
	}

	private Editable getComposeEditable() {
		ChatComposer composer = mController.getFocusedComposer();
		return composer.getEditText().getEditableText();
	}
}
