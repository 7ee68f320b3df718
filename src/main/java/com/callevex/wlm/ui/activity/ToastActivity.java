/*
 * Shows a popup notification at the bottom of an otherwise empty activity and closes it after 5
 * seconds or when it is dismissed. Intent extras pick the layout, user id, message body and
 * Facebook flag, and getContentView builds the view from them. Tapping the popup opens the main
 * messenger for that user and then hides the popup soon after. The shared mHide runnable runs on
 * the main thread handler and is removed again in onClick and onDismiss; dismissing the popup
 * finishes the activity.
 */
package com.callevex.wlm.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.Utils;

public final class ToastActivity extends NoSearchActivity implements PopupWindow.OnDismissListener,
		View.OnClickListener {
	private transient String mUserId = null;
	private transient PopupWindow mPopup = null;
	private transient LinearLayout mMainLayout = null;

	/**
	 * Dismisses only a popup that is showing; the dismissal calls onDismiss, which finishes the
	 * activity.
	 */
	private final transient Runnable mHide = new Runnable() {
		@Override
		public final void run() {
			if ((mPopup != null) && mPopup.isShowing()) {
				mPopup.dismiss();
			}
		}
	};

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() == null) {
			finish();
		} else {
			// The empty LinearLayout is only an anchor for the popup.
			setContentView((mMainLayout = new LinearLayout(this)));
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();

		// The popup is built once, so a resume after a pause does not stack a second one.
		if (mPopup == null) {
			mPopup = new PopupWindow(getContentView(getIntent()), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mPopup.setTouchable(true);
			mPopup.setOnDismissListener(this);
			// Posted so that showAtLocation runs after the anchor layout is attached and has a
			// window token.
			mMainLayout.post(new Runnable() {
				@Override
				public final void run() {
					mPopup.showAtLocation(mMainLayout, Gravity.BOTTOM, 0, 0);
					// Auto-hides the popup after 5000 ms.
					Utils.getMainThreadHandler().postDelayed(mHide, 5000);
				}
			});
		}
	}

	@SuppressWarnings("fallthrough")
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			// Back is consumed here; Search and Home fall through to the default handling.
			case KeyEvent.KEYCODE_BACK:
				return true;
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_HOME:
				// noop
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public final void onBackPressed() {
		// no-op
	}

	/**
	 * Special case : Don't search here
	 */
	@Override
	public final boolean onSearchRequested() {
		return false;
	}

	@Override
	public final void onClick(final View v) {
		// The pending 5 s hide is cancelled and re-posted at 500 ms, so the popup closes shortly
		// after the messenger starts.
		Utils.getMainThreadHandler().removeCallbacks(mHide);
		final Intent i = MessengerActivity.getLaunchIntent();
		i.putExtra("intent_extra_data_key", mUserId);
		startActivity(i);
		Utils.getMainThreadHandler().postDelayed(mHide, 500);
	}

	/**
	 * @param intent
	 * @return a view to show. Sets the global var mUserId
	 */
	private final View getContentView(final Intent intent) {
		mUserId = intent.getStringExtra("user_id");

		// The layout comes from the "description" extra and defaults to the presence layout; only
		// the new-message layout gets a title, with the display name or the unknown-name string.
		int resId = intent.getIntExtra("description", R.layout.toast_presence_update);
		final View view = LayoutInflater.from(getApplicationContext()).inflate(resId, null);
		// set title
		switch (resId) {
			case R.layout.toast_new_message: {
				final String buddy = DbUtils.getDisplayNames(mUserId);
				((TextView) view.findViewById(android.R.id.title)).setText(getString(R.string.toast_title,
						TextUtils.isEmpty(buddy) ? getString(android.R.string.unknownName) : buddy));
				break;
			}
		}

		final CharSequence buddyDescription = intent.getCharSequenceExtra("body");
		final boolean isFbChat = intent.getBooleanExtra("is_fb_contact", false);

		// resId is reused to hold the fallback avatar drawable.
		resId = (isFbChat) ? R.drawable.fb_no_avatar : R.drawable.avatar_bluemannxl;

		final Uri avatarUri;
		final int avatar = DbUtils.getInfoFor(mUserId, false).avatar;
		// An avatar value of -1 or less gets a URI from ContactDivot; any other value shows the
		// fallback drawable.
		if (-1 >= avatar) {
			avatarUri = Uri.parse(ContactDivot.getUriString(avatar, mUserId));
		} else {
			avatarUri = null;
		}

		if (avatarUri == null) {
			((ImageView) view.findViewById(android.R.id.icon)).setImageResource(resId);
		} else {
			((ImageView) view.findViewById(android.R.id.icon)).setImageURI(avatarUri);
		}
		((TextView) view.findViewById(android.R.id.message)).setText(MessageParser.parse(this, //
				buddyDescription.toString(), false, isFbChat));

		// The popup is clickable only with a user id, which onClick passes to the messenger.
		if (!TextUtils.isEmpty(mUserId)) {
			view.setOnClickListener(this);
		}

		return view;
	}

	@Override
	public final void onDismiss() {
		// The pending hide is removed before finishing.
		Utils.getMainThreadHandler().removeCallbacks(mHide);
		finish();
	}
}
