/*
 * Walks the user through a five-step tutorial overlay. Each Back or Next click moves an integer
 * step counter, and refreshScreen shows the matching pointer "hand" and action-bar icon with a
 * fade-in; it finishes the activity once the counter leaves 0..4. The first onResume reads the
 * owner's own contact row to fill mood, presence and avatar. When the list is visible, it also
 * starts roster loading through a RosterAdapter, whose completion comes back through
 * onLoadFinished. The current step survives recreation: it is saved as a number and replayed as
 * that many Next clicks.
 */
package com.callevex.wlm.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.actions.QuickAction;
import com.callevex.wlm.ui.actions.QuickActionItem;
import com.callevex.wlm.ui.adapter.RosterAdapter;
import com.callevex.wlm.ui.avatar.AvatarLoader;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.ContactActionProvider;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.ui.widget.PinnedHeaderListView;
import com.callevex.wlm.utilities.Utils;

/**
 * Acts as the click listener for the Back/Next buttons and for the action icons that each step
 * binds, as the avatar loader source for its views, and as the roster adapter's load listener
 * while resumed.
 */
public final class TutorialActivity extends NoSearchActivity implements
		View.OnClickListener, AvatarLoader.AvatarLoaderContext,
		RosterAdapter.onLoadFinishedListener {

	// Cursor statuses
	private static final transient int UNDEF = 0;
	/**
	 * Values of mCursorStatus; onResume calls loadMyProfile only while the status is UNDEF, so the
	 * profile query runs once per activity instance.
	 */
	private static final transient int LOADED = 1;
	private static final transient int LOADING = 2;

	// Screen statuses
	private static final transient int SHOW_PROFILE = 0;
	/**
	 * Values of mScreenStatus that refreshScreen maps to screens; any other value makes
	 * refreshScreen finish the activity.
	 */
	private static final transient int SHOW_PRESENCE = 1;
	private static final transient int SHOW_FACEBOOK = 2;
	private static final transient int SHOW_NOTIFICATION = 3;
	private static final transient int SHOW_INVITATION = 4;

	/**
	 * Starts at UNDEF, which equals SHOW_PROFILE (0); refreshScreen is not called at startup, so
	 * step 0 is whatever the layout shows initially.
	 */
	private transient int mScreenStatus = UNDEF;
	private transient int mCursorStatus = UNDEF;

	private transient View mHandFacebook;
	private transient View mHandNotification;
	private transient View mHandProfile;
	private transient View mHandPresence;
	private transient View mHandInvitation;
	private transient ImageView mActionFacebook;
	private transient ImageView mActionNotification;
	private transient ContactActionProvider mActionPresence;
	private transient ImageView mActionInvitation;
	private transient TextView mActionText;

	/**
	 * One fade-in animation instance is shared by every hand and action icon that appears.
	 */
	private transient Animation mFadeIn = null;

	/**
	 * Stays null unless the list is visible in onCreate, so every use checks for null.
	 */
	private RosterAdapter mRosterAdapter = null;
	private transient LoaderManager mLoaderManager = null;
	private transient ListView mList;

	private final transient AvatarLoader mAvatarLoader = new AvatarLoader();

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Low-density screens are locked to portrait; every other density keeps the default
		// orientation.
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			break;
		}

		setContentView(R.layout.cling);

		// Bind Buttons
		findViewById(R.id.cling_back).setOnClickListener(this);
		findViewById(R.id.cling_next).setOnClickListener(this);

		final int actionMargin = getResources().getDimensionPixelSize(
				R.dimen.actionbar_margin);

		mActionText = (TextView) findViewById(R.id.action_cling_text);
		mActionPresence = (ContactActionProvider) findViewById(R.id.cling_presence);
		mActionFacebook = (ImageView) findViewById(R.id.cling_facebook);
		mActionInvitation = (ImageView) findViewById(R.id.cling_invitation);
		mActionNotification = (ImageView) findViewById(R.id.cling_notification);

		// On Honeycomb and later, the icons are capped at the theme's action bar height minus the
		// margin; e.g. a 96 px bar with an 8 px margin allows at most 88 px of width.
		if (Utils.IS_HONEYCOMB) {
			final TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
					true);
			final int actionBarHeight = (int) tv.getDimension(dm);

			mActionPresence.setAdjustViewBounds(true);
			mActionPresence.setMaxWidth(actionBarHeight - actionMargin);

			mActionFacebook.setAdjustViewBounds(true);
			mActionFacebook.setMaxWidth(actionBarHeight - actionMargin);

			mActionNotification.setAdjustViewBounds(true);
			mActionNotification.setMaxWidth(actionBarHeight - actionMargin);
		} else {
			final int actionSize = getResources().getDimensionPixelSize(
					R.dimen.actionbar_compat_height) - actionMargin;
			// A single square LayoutParams object is shared by all three icons, so changing it
			// later would resize all of them together.
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					actionSize, actionSize);
			params.gravity = Gravity.CENTER_VERTICAL;
			params.setMargins(actionMargin, actionMargin, actionMargin,
					actionMargin);

			mActionPresence.setLayoutParams(params);
			mActionPresence.setScaleType(ImageView.ScaleType.CENTER_CROP);

			mActionFacebook.setLayoutParams(params);
			mActionFacebook.setScaleType(ImageView.ScaleType.CENTER_CROP);

			mActionNotification.setLayoutParams(params);
			mActionNotification.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// Hands
		mHandProfile = findViewById(R.id.cling_hand_profile);
		mHandPresence = findViewById(R.id.cling_hand_presence);
		mHandFacebook = findViewById(R.id.cling_hand_facebook);
		mHandInvitation = findViewById(R.id.cling_hand_invitation);
		mHandNotification = findViewById(R.id.cling_hand_notification);

		// Animation
		mFadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

		// Prepare list
		mList = (ListView) findViewById(android.R.id.list);
		// The loader manager and adapter are set up only for a visible list; otherwise both stay
		// null and loadMyProfile skips roster loading.
		switch (mList.getVisibility()) {
		case View.VISIBLE:
			if (mList instanceof PinnedHeaderListView) {
				/* Load Header */
				final PinnedHeaderListView hList = (PinnedHeaderListView) mList;
				final View header = LayoutInflater.from(this).inflate(
						R.layout.roster_group, null);

				hList.setPinnedHeaderView(header);
			}

			mLoaderManager = getSupportLoaderManager();

			mRosterAdapter = new RosterAdapter(this, false);
			mList.setAdapter(mRosterAdapter);
			break;
		default:
			break;
		}

	}

	@Override
	protected final void onResume() {
		super.onResume();

		// The listener is attached here and cleared in onPause, so roster load callbacks reach the
		// activity only while it is resumed.
		if (mRosterAdapter != null) {
			mRosterAdapter.setOnLoadFinishedListener(this);
		}
		switch (this.mCursorStatus) {
		case LOADED:
		case LOADING:
			break;
		default:
			loadMyProfile();
			break;
		}

	}

	@Override
	protected final void onPause() {
		super.onPause();
		if (mRosterAdapter != null) {
			mRosterAdapter.setOnLoadFinishedListener(null);
		}
	}

	@Override
	public final boolean onSearchRequested() {
		return false;
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Step 0 is not saved because the activity starts there anyway; onRestoreInstanceState
		// uses the key's presence to decide whether to replay.
		if (mScreenStatus > 0) {
			outState.putInt("screen_status", mScreenStatus);
		}
	}

	@Override
	protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved step is replayed as that many Next clicks so each intermediate screen applies
		// its hides in order; e.g. a saved 3 runs refreshScreen at 1, 2 and 3, ending on the
		// notification step. If the Next view is missing, nothing is replayed.
		if (savedInstanceState.containsKey("screen_status")) {
			final View v = findViewById(R.id.cling_next);
			int steps = v != null ? savedInstanceState.getInt("screen_status", 0)
					: 0;
			while (--steps >= 0) {
				onClick(v);
			}
		}
	}

	@Override
	public final void onClick(final View v) {
		// The invitation, notification and Facebook ids receive clicks only after refreshScreen
		// has bound this listener to them at their step.
		final int id = v.getId();
		switch (id) {
		case R.id.cling_back:
			mScreenStatus--;
			refreshScreen(v);
			break;

		case R.id.cling_next:
			mScreenStatus++;
			refreshScreen(v);
			break;

		case R.id.cling_invitation:
			startActivity(new Intent(this, InvitedUserList.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;

		case R.id.cling_notification:
			fireIncomingMessages(v);
			break;

		case R.id.cling_facebook:
			this.sendBroadcast(new Intent(
					"com.callevex.wlm.intent.ACTION_SCROLL_TO_FACEBOOK_CHAT_GROUP"));
			break;

		}
	}

	@Override
	public final AvatarLoader getAvatarLoader() {
		return mAvatarLoader;
	}

	/**
	 * Redraws the visible rows at once, then posts the adapter refresh onto the UI thread.
	 * Anything thrown here is swallowed so a late callback cannot crash the tutorial.
	 */
	@Override
	public final void onLoadFinished(final int count) {
		try {
			if (mList != null) {
				mList.invalidateViews();
				if (mRosterAdapter != null) {
					runOnUiThread(mRefreshRosterList);
				}
			}
		} catch (final Throwable e) {}
	}

	/**
	 * Toggle visibility between UI holders
	 * 
	 * @param v
	 *            The clicked button View
	 */
	private final void refreshScreen(final View v) {
		// Each step hides both of its neighbours' items, so it displays correctly whether it was
		// reached by Next or by Back; e.g. SHOW_FACEBOOK hides the presence hand (coming from step
		// 1) and the notification hand and icon (coming back from step 3).
		switch (mScreenStatus) {
		case SHOW_PROFILE: // Profile
			findViewById(R.id.cling_back).setVisibility(View.GONE);
			// Hide presence hand
			mHandPresence.setVisibility(View.GONE);
			// Show profile hand
			mHandProfile.setVisibility(View.VISIBLE);
			mHandProfile.startAnimation(mFadeIn);

			// Hide action bar items
			findViewById(R.id.action_cling).setVisibility(View.GONE);
			// Show Profile info
			findViewById(R.id.profile_cling).setVisibility(View.VISIBLE);
			break;

		case SHOW_PRESENCE: // Show Presence
			findViewById(R.id.cling_back).setVisibility(View.VISIBLE);
			// Hide profile info
			findViewById(R.id.profile_cling).setVisibility(View.GONE);
			// Show action bar items
			findViewById(R.id.action_cling).setVisibility(View.VISIBLE);

			// Hide hand profile
			mHandProfile.setVisibility(View.GONE);
			// Hide facebook Hand
			mHandFacebook.setVisibility(View.GONE);
			mActionFacebook.setVisibility(View.GONE);
			// Show Presence Hand
			mHandPresence.setVisibility(View.VISIBLE);
			mHandPresence.startAnimation(mFadeIn);
			break;

		case SHOW_FACEBOOK: // Show Facebook
			// Hide hand presence
			mHandPresence.setVisibility(View.GONE);
			// Hide Notification hand
			mHandNotification.setVisibility(View.GONE);
			// Hide action bar Items
			mActionNotification.setVisibility(View.GONE);
			// Show Facebook hand
			mHandFacebook.setVisibility(View.VISIBLE);
			mHandFacebook.startAnimation(mFadeIn);
			// Bind Action bar facebook
			mActionFacebook.setOnClickListener(this);
			// Show action bar item
			mActionFacebook.setVisibility(View.VISIBLE);
			mActionFacebook.startAnimation(mFadeIn);

			mActionText.setText(R.string.cling_facebook_item);
			break;

		case SHOW_NOTIFICATION: // Show Notification
			// Hide Facebook hand
			mHandFacebook.setVisibility(View.GONE);
			// Hide help invitation hand
			mHandInvitation.setVisibility(View.GONE);
			// Hide action bar items
			mActionInvitation.setVisibility(View.GONE);
			// Show Notification Hand
			mHandNotification.setVisibility(View.VISIBLE);
			mHandNotification.startAnimation(mFadeIn);
			// Bind action bar Notification
			mActionNotification.setOnClickListener(this);
			// Show
			mActionNotification.setVisibility(View.VISIBLE);
			mActionNotification.startAnimation(mFadeIn);

			// Restores the Next label, undoing the OK text that the invitation step sets when the
			// user steps back from it.
			mActionText.setText(R.string.cling_notification_item);

			((TextView) findViewById(R.id.cling_next))
					.setText(R.string.cling_next);
			break;

		case SHOW_INVITATION: // Show OK
			// Hide hand notification
			mHandNotification.setVisibility(View.GONE);
			// Show Invitation Hand
			mHandInvitation.setVisibility(View.VISIBLE);
			mHandInvitation.startAnimation(mFadeIn);
			// Bind action bar invitation
			mActionInvitation.setOnClickListener(this);
			// Show
			mActionInvitation.setVisibility(View.VISIBLE);
			mActionInvitation.startAnimation(mFadeIn);

			mActionText.setText(R.string.cling_notification_item);

			// When reached by Next, v is the Next button, so it becomes "OK"; the next click moves
			// the counter to 5 and falls through to finish.
			if (v instanceof TextView) {
				// Change text
				((TextView) v).setText(android.R.string.ok);
			}
			break;

		// Reached at -1, by Back from step 0 (the Back button is hidden there), or at 5, by OK
		// after the last step.
		default: // Exit
			finish();
			break;
		}
	}

	private final void loadMyProfile() {
		// Initialize Cursor Loader
		try {
			// LOADING is set before the query and LOADED in the finally block, so even a failed
			// load keeps onResume from retrying.
			this.mCursorStatus = LOADING;
			// Index 0 binds user_id and index 1 binds owner in the query below; index 1 also keys
			// the roster loaders.
			final String[] selectionArgs = OAuthSessionManager
					.getMyCurrentIds();

			if (mRosterAdapter != null && mLoaderManager != null) {
				// Update owner
				if (TextUtils.isEmpty(mRosterAdapter.mRosterArgs[1] = SessionStore
						.getOwner(this))) {
					mRosterAdapter.mRosterArgs[1] = "0";
				}

				// Prepare Cursor loader
				if (!TextUtils.isEmpty(selectionArgs[1])) {
					mRosterAdapter.setLoading(true);
					mRosterAdapter.prepareCursorLoadersFor(mLoaderManager,
							selectionArgs[1]);
				}
			}

			if (!TextUtils.isEmpty(selectionArgs[0])) {
				// Column order matters: index 0 is mood, 1 is presence and 2 is the avatar, and
				// both bindToContact calls pass 2 before 1.
				final Cursor cursor = getContentResolver().query(
						ProviderConstants.CONTENT_URI_CONTACT,
						new String[] {
								"xmpp_mood", // 0
								"live_presence", // 1
								"avatar_uri" // 2
								},
						"user_id = ? AND owner = ?",
						selectionArgs,
						null);
				if (cursor != null) {
					try {
						// Only the first matching row is used; with no row, the mood, presence and
						// avatar views keep their layout defaults.
						if (cursor.moveToFirst()) {
							final String moodStatus = cursor.getString(0);
							// Mood
							final TextView textPlate = (TextView) findViewById(R.id.cling_mood);
							if (textPlate != null) {
								// An empty mood clears the text; otherwise smiley codes are turned
								// into images by MessageParser.
								textPlate.setText(TextUtils
										.isEmpty(moodStatus) ? null
										: MessageParser.parseSmiley(this,
												moodStatus));
							}

							// Update presence
							if (mActionPresence != null) {
								mActionPresence.bindToContact(
										selectionArgs[0],
										true,
										cursor.getInt(2),
										cursor.getInt(1));
							}
							// Update Profile avatar
							final ContactDivot contactDivot = (ContactDivot) findViewById(R.id.cling_profile);
							if (contactDivot != null) {
								contactDivot.bindToContact(
										selectionArgs[0],
										true,
										cursor.getInt(2), cursor.getInt(1));
							}

						}
					} finally {
						cursor.close();
					}
				}
			}

		} finally {
			this.mCursorStatus = LOADED;
		}

	}

	/**
	 * With exactly one conversation holding unread messages, QuickAnswerActivity opens directly
	 * for that buddy. With several, a popup anchored on v lists one entry per buddy. With none,
	 * nothing happens.
	 */
	private final void fireIncomingMessages(final View v) {
		final Cursor unreadCounters = DbUtils.getUnreadCounters();
		if (unreadCounters != null) {
			try {
				final int nbActions = unreadCounters.getCount();
				if (nbActions != 0) {

					final int colUser = unreadCounters
							.getColumnIndexOrThrow("buddy");
					final int colCount = unreadCounters
							.getColumnIndexOrThrow("count");

					final QuickAction quickAction = new QuickAction(v);
					if (1 == nbActions && unreadCounters.moveToFirst()) {
						final String autoLaunchBuddy = unreadCounters
								.getString(colUser);
						// Automatically show QuickAnswer dialog
						final Intent intent = new Intent(this,
								QuickAnswerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("intent_extra_data_key",
								autoLaunchBuddy);

						startActivity(intent);

						return;
					}
					// The cursor still sits before its first row here, so moveToNext visits every
					// row.
					while (unreadCounters.moveToNext()) {
						final String buddy = unreadCounters.getString(colUser);
						final int count = unreadCounters.getInt(colCount);

						// The plural form follows the unread count, and the count and display name
						// fill its placeholders; e.g. count 3 selects the "other" form with 3 in
						// it.
						final String title = this.getResources()
								.getQuantityString(
										R.plurals.new_messages_notif,
										count,
										count,
										DbUtils.getDisplayNames(XmppUtils
												.parseName(buddy)));

						// Each item's Runnable captures its own buddy, so choosing an entry opens
						// the quick answer for that conversation.
						quickAction.addActionItem(new QuickActionItem(title,
								R.drawable.ic_stat_notify_chat,
								new Runnable() {

									@Override
									public final void run() {
										// Launch Quick Answer Activity
										final Intent intent = new Intent(
												TutorialActivity.this,
												QuickAnswerActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra(
												"intent_extra_data_key",
												buddy);

										startActivity(intent);
									}
								}));
					}

					// Show message notifications
					quickAction.show();
				}
			} finally {
				unreadCounters.close();
			}
		}
	}

	/**
	 * A single instance is posted by onLoadFinished each time rather than allocating a new
	 * Runnable per load.
	 */
	private final Runnable mRefreshRosterList = new Runnable() {

		@Override
		public final void run() {
			if (mRosterAdapter != null) {
				mRosterAdapter.notifyDataSetChanged();
			}
		}
	};
}
