/*
 * Shows the signed-in user's roster under a header that holds the user's own mood and avatar. The
 * list is fed by cursor loaders that RosterAdapter prepares, and this fragment restarts them on
 * broadcasts, chat content changes, preference changes and Facebook chat connection events.
 * Receivers and the chat observer are registered in onStart and unregistered in onStop. Loaders
 * are prepared only once an OAuth owner exists, either at start or when a TOKEN_READY broadcast
 * arrives. The adapter's mRosterArgs array is shared state: index 1 holds the SessionStore owner
 * or "0", index 2 holds the presence filter, and restartLoader checks index 0 before creating a
 * loader.
 */
package com.callevex.wlm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ads.AdsManager;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.facebook.xmpp.FacebookChatConnection;
import com.callevex.wlm.facebook.xmpp.FacebookChatConnectionListener;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.ProfileActivity;
import com.callevex.wlm.ui.adapter.RosterAdapter;
import com.callevex.wlm.ui.avatar.AvatarLoader;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.ui.widget.PinnedHeaderListView;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

public final class RosterFragment extends AbstractListFragment implements View.OnClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener, RosterAdapter.onLoadFinishedListener,
		FacebookChatConnectionListener {

	private static final String PREF_HIDE_OFFLINE = WlmApplication.getStr(R.string.preference_general_hideoffline_k);

	/**
	 * Index 0 flags a pending hide-offline change and index 1 holds the new preference value;
	 * onResume applies both and clears the flag.
	 */
	private final boolean[] mResumeWithOfflines = { false, true };

	private LoaderManager mLoaderManager;

	private PinnedHeaderListView mRosterList;
	protected RosterAdapter mRosterAdapter;
	protected ContentResolver mContentResolver;

	private View mEmpty, mLoading, mFbLoading;
	private TextView myMood;
	private ContactDivot myPresenceAndAvatar;

	private MessengerActivity mActivity;
	private String mMyUserID;

	/*
	 * BroadCast Receivers
	 */

	private final BroadcastReceiver mMeReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			refreshMyProfileDisplay();
		}
	};

	private final BroadcastReceiver mOwnerReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			final StickyStateHelper.OAuthSessionState sessionState = StickyStateHelper.OAuthSessionState
					.valueOf(intent);
			// Only TOKEN_READY retries prepareLoaders, which does nothing in onStart while the
			// owner is still null; every other session state is ignored.
			if (sessionState == StickyStateHelper.OAuthSessionState.TOKEN_READY) {
				prepareLoaders();
				AdsManager.getInstance().restartAds();
			}
		}
	};

	private final BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			reInitRosterUI();
		}
	};

	private final BroadcastReceiver mRefreshRoster = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			StickyStateHelper.RESTSessionState sessionState = StickyStateHelper.RESTSessionState.valueOf(intent);
			switch (sessionState) {
			case CONTACTLIST_REFRESHED:
				Logging.i("CONTACTLIST_REFRESHED");
				// Only a contact list refresh reloads the contacts loader; the chats loader is
				// driven by mChatObserver instead.
				restartLoader(R.id.loader_rosterfragment_contacts);
				break;

			default:
				break;
			}
		}
	};

	private final Runnable mStopAnim = new Runnable() {

		@Override
		public void run() {
			RosterFragment.sFbConnecting = false;
			mFbLoading.setVisibility(View.GONE);
			// Cancelling the pending timeout stops it from showing the network error toast after
			// the connection has already finished.
			Utils.getMainThreadHandler().removeCallbacks(mTimeOut);
		}
	};

	private final Runnable mStartAnim = new Runnable() {

		@Override
		public void run() {
			RosterFragment.sFbConnecting = true;
			mFbLoading.setVisibility(View.VISIBLE);
			// Removing before posting keeps a single timeout that fires 60 000 ms after the most
			// recent start, however many starts arrive.
			Utils.getMainThreadHandler().removeCallbacks(mTimeOut);
			Utils.getMainThreadHandler().postDelayed(mTimeOut, 60 * 1000);
		}
	};

	private final Runnable mTimeOut = new Runnable() {

		@Override
		public void run() {
			// Fires only if no stop cancelled it within the 60 seconds; it hides the plate through
			// mStopAnim and reports a network error.
			Utils.getMainThreadHandler().post(mStopAnim);
			Toast.makeText(WlmApplication.getInstance(),
					WlmApplication.getStr(R.string.login_error_network_error_message), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Static so that a view created later in onCreateView shows the Facebook loading plate if a
	 * connection is still in progress.
	 */
	public static transient boolean sFbConnecting = false;

	private final Runnable mNotifyDataChanged = new Runnable() {

		@Override
		public void run() {
			if (mRosterAdapter != null) {
				mRosterAdapter.notifyDataSetChanged();
				// The loading view stays up only while the adapter is both empty and still
				// loading; any other combination shows the empty view.
				if (mRosterAdapter.isEmpty() && mRosterAdapter.isLoading()) {
					mEmpty.setVisibility(View.GONE);
					mLoading.setVisibility(View.VISIBLE);
				} else {
					mLoading.setVisibility(View.GONE);
					mEmpty.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Runs on disconnect. It clears the mood, resets the avatar if it is bound, destroys both
	 * loaders and puts the adapter back into the loading state, so the loading view shows until
	 * prepareLoaders runs again.
	 */
	private void reInitRosterUI() {
		if (myMood != null) {
			myMood.setText(null);
		}
		if (myPresenceAndAvatar != null && myPresenceAndAvatar.isBinded()) {
			myPresenceAndAvatar.reInitDisplay();
		}
		if (mLoaderManager != null) {
			mLoaderManager.destroyLoader(R.id.loader_rosterfragment_chats);
			mLoaderManager.destroyLoader(R.id.loader_rosterfragment_contacts);
		}
		if (mRosterAdapter != null) {
			mRosterAdapter.setLoading(true);
			mEmpty.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Callbacks are delivered through the main thread handler, and any change under the chat URI
	 * reloads the chats loader.
	 */
	private final ContentObserver mChatObserver = new ContentObserver(Utils.getMainThreadHandler()) {

		@Override
		public void onChange(boolean selfChange) {
			restartLoader(R.id.loader_rosterfragment_chats);
		}
	};

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MessengerActivity or this cast throws; the loaders live in the
		// activity's support loader manager.
		mActivity = (MessengerActivity) activity;
		mLoaderManager = mActivity.getSupportLoaderManager();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.roster_list, container, false);
		mRosterList = (PinnedHeaderListView) view.findViewById(android.R.id.list);
		final View header = inflater.inflate(R.layout.roster_header, container, false);
		mRosterList.addHeaderView(header);
		final View pinnedHeader = inflater.inflate(R.layout.roster_group, container, false);
		mRosterList.setPinnedHeaderView(pinnedHeader);

		myMood = (TextView) header.findViewById(R.id.myMood);
		myPresenceAndAvatar = (ContactDivot) header.findViewById(R.id.MyAvatarImage);
		mEmpty = view.findViewById(R.id.roster_empty);
		mLoading = view.findViewById(R.id.roster_loading);
		mFbLoading = view.findViewById(R.id.webview_loading_plate);
		// Restores the plate from the static flag, since a connection may have started before this
		// view existed.
		mFbLoading.setVisibility(sFbConnecting ? View.VISIBLE : View.GONE);
		mFbLoading.setBackgroundResource(R.drawable.fb_login_background);
		((TextView) mFbLoading.findViewById(android.R.id.hint)).setText(R.string.loading_roster_facebook);
		return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myMood.setOnClickListener(this);

		mContentResolver = mActivity.getContentResolver();
		myPresenceAndAvatar.setOnClickListener(this);
		mRosterAdapter = new RosterAdapter(mActivity, false);
		mRosterList.setAdapter(mRosterAdapter);
		mRosterList.setOnScrollListener(mRosterAdapter);
		mRosterList.configureScrollBar(mActivity.isMultiPanned());
		String owner = SessionStore.getOwner(mActivity);
		// An empty owner falls back to "0", the same value onConnectionStopped writes when
		// Facebook chat ends.
		String id = TextUtils.isEmpty(owner) ? "0" : owner;
		mRosterAdapter.mRosterArgs[1] = id;
	}

	@Override
	public final void onStart() {
		super.onStart();
		prepareLoaders();
		mActivity.registerReceiver(mRefreshRoster, StickyStateHelper.FILTER_REST);
		mActivity.registerReceiver(mOwnerReceiver, StickyStateHelper.FILTER_OAUTH);
		mActivity.registerReceiver(mMeReceiver, ContactDivot.FILTER_BROADCAST_MYSTATUS);
		mActivity.registerReceiver(mDisconnectReceiver, StickyStateHelper.FILTER_DISCONNECT);
		// Passing true also reports changes to URIs below CONTENT_URI_CHAT.
		mContentResolver.registerContentObserver(ProviderConstants.CONTENT_URI_CHAT, true, mChatObserver);
		FacebookChatConnection.addConnectionListener(this);
		// onStop unbound my picture; its user stays bound, so it listens again here.
		myPresenceAndAvatar.reBind();
	}

	/**
	 * Returns false and leaves the UI untouched while no owner exists. Otherwise it shows the
	 * loading view, sets up the adapter's loaders and this load listener, starts listening for
	 * preference changes and refreshes the header.
	 */
	private boolean prepareLoaders() {
		final String owner = OAuthSessionManager.getOwner();
		if (owner == null) {
			Logging.e("owner is null");
			return false;
		}

		mEmpty.setVisibility(View.GONE);
		mLoading.setVisibility(View.VISIBLE);
		mRosterAdapter.setOnLoadFinishedListener(this);
		mRosterAdapter.prepareCursorLoadersFor(mLoaderManager, owner);
		PreferencesManager.registerOnSharedPreferenceChangeListener(this);
		refreshMyProfileDisplay();
		return true;
	}

	@Override
	public final void onLoadFinished(int count) {
		// Only the first completion after the adapter entered the loading state is handled here;
		// later completions pass through untouched.
		if (mRosterAdapter.isLoading()) {
			mRosterAdapter.setLoading(false);
			if (count == 0) {
				// An empty result on the first XMPP connection keeps the loading view, because
				// contacts may still be arriving; an empty result on a later connection shows the
				// empty view.
				if (DbUtils.isFirstXMPPConnection()) {
					mRosterAdapter.setLoading(true);
					mEmpty.setVisibility(View.GONE);
					mLoading.setVisibility(View.VISIBLE);
				} else {
					mLoading.setVisibility(View.GONE);
					mEmpty.setVisibility(View.VISIBLE);
				}
			} else {
				// Any exception from refreshing the list is caught and dropped, so ACTIVITY_READY
				// is still broadcast.
				try {
					mActivity.runOnUiThread(mNotifyDataChanged);
					getListView().invalidateViews();
				} catch (Exception e) {
				}
				StickyStateHelper.broadcastActivityState(StickyStateHelper.ActivityState.ACTIVITY_READY);
			}
		}
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A hide-offline change is recorded here and applied in onResume; an animation preference
		// change refreshes the header and list immediately.
		if (PREF_HIDE_OFFLINE.equals(key)) {
			mResumeWithOfflines[0] = true;
			mResumeWithOfflines[1] = sharedPreferences.getBoolean(key, false);
		} else if (mRosterAdapter != null && AvatarLoader.PREF_ANIMATED.equals(key)) {
			refreshMyProfileDisplay();
			mActivity.runOnUiThread(mNotifyDataChanged);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Runs only when onSharedPreferenceChanged recorded a hide-offline change since the last
		// resume.
		if (mResumeWithOfflines[0]) {
			// Hiding offline (true) selects the ordinal of OFFLINE and false the ordinal of ERROR as
			// the presence argument at index 2.
			mRosterAdapter.mRosterArgs[2] = mResumeWithOfflines[1] ? String.valueOf(LivePresence.VALUES.OFFLINE
					.ordinal()) : String.valueOf(LivePresence.VALUES.ERROR.ordinal());
			mResumeWithOfflines[0] = false;
			restartLoader(R.id.loader_rosterfragment_contacts);
		}
		// Runs on every resume, not only after a filter change, so the loading and empty views
		// match the adapter's current state.
		mActivity.runOnUiThread(mNotifyDataChanged);
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Undoes every registration made in onStart; the Facebook connection listener stays until
		// onDestroy.
		mActivity.unregisterReceiver(mMeReceiver);
		mActivity.unregisterReceiver(mRefreshRoster);
		mActivity.unregisterReceiver(mOwnerReceiver);
		mActivity.unregisterReceiver(mDisconnectReceiver);
		mContentResolver.unregisterContentObserver(mChatObserver);
		myPresenceAndAvatar.unBind();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		mRosterAdapter.onDestroy();
		FacebookChatConnection.removeConnectionListener(this);
	}

	/*
	 * Custom view
	 */
	public final void refreshMyProfileDisplay() {
		// update my own mood and avatar if changed
		final String[] userIdAndOwner = OAuthSessionManager.getMyCurrentIds();
		// userIdAndOwner also serves as the two selection arguments, so element 0 must be the user
		// id and element 1 the owner, in that order.
		if (userIdAndOwner[0] == null) {
			Logging.w("refreshMyProfileDisplay Stop : Me not yet init");
			return;
		}

		final String[] myProjection = new String[] { "xmpp_mood", "live_presence", "avatar_uri" };
		final String mySelection = "user_id = ? AND owner = ?";
		final Cursor cursor = mContentResolver.query(ProviderConstants.CONTENT_URI_CONTACT, myProjection,
				mySelection, userIdAndOwner, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					final String moodText = cursor.getString(0);
					// An empty mood leaves the previous text in place, and identical text is not
					// parsed again.
					if (!TextUtils.isEmpty(moodText) && !moodText.equals(myMood.getText())) {
						myMood.setText(MessageParser.parseSmiley(mActivity, moodText));
					}
					// The avatar is bound only when the user id changes, so repeated refreshes of
					// the same user do not rebind it; columns 2 and 1 are avatar_uri and
					// live_presence from myProjection.
					if (!userIdAndOwner[0].equals(mMyUserID)) {
						mMyUserID = userIdAndOwner[0];
						myPresenceAndAvatar.bindToContact(mMyUserID, true, cursor.getInt(2), cursor.getInt(1));
					}
				}
			} finally {
				cursor.close();
			}
		}
	}

	@Override
	public final void onClick(View view) {
		// Tapping either the mood or the avatar opens the profile of the current user.
		switch (view.getId()) {
		case R.id.myMood:
		case R.id.MyAvatarImage: {
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra("user_id", OAuthSessionManager.getMyUserId());
			startActivity(intent);
			break;
		}

		default:
			break;
		}
	}

	/*
	 * FB connection Handling
	 */
	@Override
	public final void onConnectionEstablished() {
		// Reloads contacts with the connected SessionStore owner as argument 1, then stops the
		// loading plate.
		mRosterAdapter.mRosterArgs[1] = SessionStore.getOwner(mActivity);
		restartLoader(R.id.loader_rosterfragment_contacts);
		mActivity.runOnUiThread(mStopAnim);
	}

	@Override
	public final void onConnectionStopped() {
		mActivity.runOnUiThread(mStopAnim);
		// Chats are closed for the owner before argument 1 is reset to "0" and the contacts loader
		// is reloaded.
		DbUtils.closeFbChats(SessionStore.getOwner(mActivity));
		mRosterAdapter.mRosterArgs[1] = "0";
		restartLoader(R.id.loader_rosterfragment_contacts);
	}

	@Override
	public final void onConnectionStarted() {
		mActivity.runOnUiThread(mStartAnim);
	}

	/**
	 * An existing loader is only told its content changed. A missing one is created on the UI
	 * thread, because connection listener callbacks also call this, once the owner is known.
	 */
	private void restartLoader(final int loaderId) {
		Loader<Object> loader = mLoaderManager.getLoader(loaderId);
		if (loader != null) {
			loader.onContentChanged();
		} else if (mRosterAdapter.mRosterArgs[0] != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mLoaderManager.restartLoader(loaderId, null, mRosterAdapter);
				}
			});
		}
	}
}
