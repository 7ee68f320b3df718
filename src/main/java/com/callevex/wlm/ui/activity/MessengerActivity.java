/*
 * Hosts the messenger's main screen: it swaps fragments inside a single container view, opens
 * chats, and runs the options menu, in-app purchase and ad setup. On a fresh start, onCreate
 * starts the XMPP service when a token is present. It also shows the splash fragment and runs one
 * background task for token refresh, cached-contact detection, analytics and the rate-us prompt.
 * Broadcast receivers for the OAuth and XMPP state feed updateSpinner, which keeps the progress
 * indicator shown while any connection key is pending. onResume restarts the activity when the
 * text scale changes. isFinishing is overridden so that this soft restart skips the cleanup done
 * in onDestroy.
 */
package com.callevex.wlm.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billing3.IabHelper;
import com.android.billing3.IabResult;
import com.android.billing3.Purchase;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ads.AdsManager;
import com.callevex.wlm.billing.BillingHelper;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.observers.RestObserver;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.facebook.xmpp.FacebookService;
import com.callevex.wlm.livesdk.LiveAuthService;
import com.callevex.wlm.net.restClient.WlmRestService;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.actions.QuickAction;
import com.callevex.wlm.ui.actions.QuickActionItem;
import com.callevex.wlm.ui.avatar.AvatarLoader;
import com.callevex.wlm.ui.fragment.RosterFragment;
import com.callevex.wlm.ui.fragment.SmileyPickerFragment;
import com.callevex.wlm.ui.fragment.SplashScreenFragment;
import com.callevex.wlm.ui.widget.ChatComposer;
import com.callevex.wlm.ui.widget.ChatViewPager;
import com.callevex.wlm.ui.widget.FacebookActionProvider;
import com.callevex.wlm.ui.widget.UIControllerBase;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;
import com.smaato.soma.BannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;
import com.ubikod.capptain.android.sdk.CapptainAgent;
import com.ubikod.capptain.android.sdk.CapptainAgentUtils;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.Set;

public final class MessengerActivity extends AbstractFragmentActivity
		implements ChatComposer.SmileyController, AvatarLoader.AvatarLoaderContext, Facebook.ServiceListener,
		Runnable, IabHelper.OnIabPurchaseFinishedListener {

	/**
	 * Request code handed to BillingHelper.purchase. It differs from PREFS_REQUEST_CODE (1336), so
	 * the two results cannot be confused in onActivityResult.
	 */
	private static final transient int REQUEST_CODE_IAB = 1;

	/**
	 * REORDER_TO_FRONT brings an existing instance of this activity forward instead of stacking a
	 * new one; onResume relies on this intent for its soft restart.
	 */
	public static final Intent getLaunchIntent() {
		Intent i = new Intent(WlmApplication.getInstance(),
				MessengerActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return i;
	}

	public static final transient Object[] sDataLock = new Object[0];

	private final BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The receiver unregisters itself before finishing. This is why onDestroy must
			// tolerate an IllegalArgumentException when it unregisters it again.
			unregisterReceiver(this);
			finish();
		}
	};

	private final BroadcastReceiver mOAuthStateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Maps the sticky OAuth state onto work: a ready token fetches all account data and
			// clears the "oauth" spinner key, a required login sets that key, and a missing or
			// expired token starts LiveAuthService to obtain a new one.
			switch (StickyStateHelper.OAuthSessionState.valueOf(intent)) {
			case TOKEN_READY:
				WlmRestService.startService(
						WlmRestService.ACTION_GET_ALL_MY_DATA, null, null);
				Utils.sendCrashReportIfNeeded();
				updateSpinner("oauth", false);
				break;
			case OAUTH_REQUIRED:
				updateSpinner("oauth", true);
				break;
			case TOKEN_MISSING:
			case TOKEN_EXPIRED:
				Logging.e("TOKEN missing or expired");
				final Intent i = new Intent(MessengerActivity.this,
						LiveAuthService.class);
				i.putExtra("from_activity", true);
				startService(i);
				break;
			default:
				break;
			}
		}
	};

	private final BroadcastReceiver mXmppStateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Only CONNECTING keeps the "xmpp" spinner key set; ERROR, CONNECTED and DISCONNECTED
			// all clear it.
			final StickyStateHelper.XMPPSessionState xmppState = StickyStateHelper.XMPPSessionState
					.valueOf(intent);
			Logging.i("detectedXmpp", xmppState);
			switch (xmppState) {
			case CONNECTING:
				updateSpinner("xmpp", true);
				break;
			case ERROR:
			case CONNECTED:
			case DISCONNECTED:
				updateSpinner("xmpp", false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Built only when Utils.IS_HONEYCOMB is true; it stays null otherwise, so every register and
	 * unregister call checks for null. A change to the session content URI invalidates the options
	 * menu, so onPrepareOptionsMenu runs again with the new connection state.
	 */
	private final ContentObserver mObserver = !Utils.IS_HONEYCOMB ? null
			: new ContentObserver(Utils.getMainThreadHandler()) {

				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public final void onChange(final boolean selfChange) {
					if (Utils.IS_HONEYCOMB) {
						invalidateOptionsMenu();
					}
				}
			};

	private final Facebook mFacebook = new Facebook();
	/**
	 * Keys of connections still in progress ("oauth", "xmpp"). For example, after xmpp CONNECTING
	 * and OAUTH_REQUIRED the set is {xmpp, oauth}; once xmpp is CONNECTED it is {oauth}, so the
	 * spinner stays visible.
	 */
	private final transient Set<String> mConnectionSet = new HashSet<String>(4);
	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet, so the first press
	 * always counts as stale.
	 */
	private transient long mExitConfirmationTimer = 0;

	private transient FragmentManager mFragmentManager;
	private transient ChatViewPager mConversationPager;
	private transient UIControllerBase mFragmentContainerView;
	private transient RestObserver mRestObserver;
	private transient SmileyPickerFragment mSmileyPicker;

	private final transient AvatarLoader mAvatarLoader = new AvatarLoader();

	/**
	 * Starts at -1 so that the very first onResume, before any onPause, can never trigger a
	 * restart.
	 */
	private transient float mScaledDensityOnPause = -1.0f;
	/**
	 * Set while the activity relaunches itself after a text scale change. isFinishing then returns
	 * false, so onDestroy keeps chats and the session alive.
	 */
	private transient boolean mSoftRestart = false;

	private SASInterstitialView mInterstitialView;
	private transient static final int PREFS_REQUEST_CODE = 1336;
	
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null bundle means the system is recreating the activity; such a restore is treated
		// like autologin and reconnects, and it skips the one-time start-up work below.
		final boolean restoredInstance = savedInstanceState != null;
		
		UIUtils.setDefaultTextSize();
				
		setContentView(R.layout.main);
		
		mFragmentContainerView = (UIControllerBase) findViewById(R.id.activityMainFragmentContainer);
		mFragmentManager = getSupportFragmentManager();

		registerReceiver(mDisconnectReceiver, new IntentFilter(
				"com.callevex.wlm.FORCE_DISCONNECT"));
		registerReceiver(mXmppStateReceiver, StickyStateHelper.FILTER_XMPP);
		registerReceiver(mOAuthStateReceiver, StickyStateHelper.FILTER_OAUTH);
		
		if (mObserver != null) {
			getContentResolver().registerContentObserver(ProviderConstants.CONTENT_URI_SESSION,
					false, mObserver);
		}
		mRestObserver = new RestObserver(this);

		Logging.r("restarting?", restoredInstance);
		final boolean autologin = PreferencesManager.getBoolean(
				R.string.preference_connection_autologin_k,
				R.bool.preference_connection_autologin);

		// The XMPP service starts only when a valid token exists. With no token, the OAuth
		// receiver later reports TOKEN_MISSING and starts re-authentication.
		if (restoredInstance || autologin) {
			final boolean tokenOk = OAuthSessionManager.checkToken();
			Logging.r("has token?", tokenOk);
			if (tokenOk) {
				final Intent i = new Intent(this, XmppService.class);
				i.putExtra("from_activity", true);
				startService(i);
			}
		} else {
			OAuthSessionManager.deleteSession(); // Autologin is off: drop the stored session.
			Logging.r("Autologin disabled");
		}

		// One-time start-up work: the interstitial loads only if the remove-ads purchase is
		// absent, ads are initialised, and the splash fragment is added and committed at once.
		if (!restoredInstance) {
						
			if(!PreferencesManager.getHideMenuPurchase()){
				loadInterstitialView();
			}
			
			AdsManager.getInstance().init();

			addFragmentIfMissing(SplashScreenFragment.class, true);
			// Runs the splash transaction synchronously, so the splash fragment exists before the
			// background task or the intent handling below looks up fragments.
			mFragmentManager.executePendingTransactions();
			
			Logging.v("execute new AsyncTask");
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected final Void doInBackground(final Void... params) {
					extendFacebookAccessToken();
					final Cursor cursor = getContentResolver().query(
							ProviderConstants.CONTENT_URI_CONTACT, new String[] { "_id" }, null,
							null, "_id LIMIT 1");
					if (cursor != null) {
						try {
							if (cursor.moveToFirst()) {
								StickyStateHelper
										.broadcastRestState(StickyStateHelper.RESTSessionState.CONTACTLIST_REFRESHED);
							}
						} finally {
							cursor.close();
						}
					}

					final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker
							.getInstance();
					tracker.startNewSession("UA-00000000-0", MessengerActivity.this);
					tracker.trackPageView("Referral");
					tracker.dispatch();
					tracker.stopSession();

					CapptainAgent
							.getInstance(MessengerActivity.this)
							.startActivity(
									MessengerActivity.this,
									CapptainAgentUtils
											.buildCapptainActivityName(MessengerActivity.this
													.getClass()), null);					
					Utils.setupHomeShortcut();

					showRateUsDialog();
					return null;
				}
			}.execute();
		}

		// The launch intent is routed through the same handler as later intents, so chat and
		// contact extras work on a cold start too.
		onNewIntent(getIntent());		
	}

	@Override
	protected final void onPause() {
		super.onPause();
		// Remembers the text scale at pause time so that onResume can detect a change made in the
		// system settings meanwhile.
		mScaledDensityOnPause = getResources().getDisplayMetrics().scaledDensity;
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// Example: a scale of 2.0 at pause and 2.5 at resume sets mSoftRestart, finishes this
		// instance and relaunches it, so layouts are rebuilt at the new size.
		if (mScaledDensityOnPause > 0f
				&& mScaledDensityOnPause != getResources()
						.getDisplayMetrics().scaledDensity) {
			mSoftRestart = true;
			Logging.i("text size changed");
			finish();
			startActivity(getLaunchIntent());
		} else {
			mSoftRestart = false;
		}
	}

	@Override
	protected final void onDestroy() {

		Logging.w("is finishing?", isFinishing());
		WlmApplication.getInstance().unregisterAllReceivers();
		// Uses the overridden isFinishing, so a soft restart or a configuration recreation skips
		// closing chats and deleting the session. The session is dropped only when autologin is
		// off.
		if (isFinishing()) {
			DbUtils.closeChats();
			StickyStateHelper.broadcastActivityState(StickyStateHelper.ActivityState.ACTIVITY_NOT_CREATED);
			if (!PreferencesManager.getBoolean(
					R.string.preference_connection_autologin_k,
					R.bool.preference_connection_autologin)) {
				OAuthSessionManager.deleteSession();
			}
		}

		// Receivers and observers are released on every destroy, finishing or not, because a new
		// instance registers its own in onCreate.
		mRestObserver.unregister();
		unregisterReceiver(mXmppStateReceiver);
		unregisterReceiver(mOAuthStateReceiver);
		try {
			unregisterReceiver(mDisconnectReceiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered when a forced disconnect was received.
		}

		if (mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
		}

		CapptainAgent.getInstance(this).endActivity();

		if (mInterstitialView != null) {
			mInterstitialView.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public final boolean isFinishing() {
		// False during a soft restart even though the activity is finishing, so the cleanup in
		// onDestroy and the guard in removeFragment both treat it as a live instance.
		return super.isFinishing() && mSoftRestart == false;
	}

	/**
	 * Static so that other components can ask isFocused() without holding an instance; it reflects
	 * the last focus change of any instance.
	 */
	private static boolean sFocused = false;

	@Override
	public final void onWindowFocusChanged(final boolean hasFocus) {
		sFocused = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	public static final boolean isFocused() {
		return sFocused;
	}

	@Override
	protected final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		/** Displays a chat window if chat id present in intent. */
		Logging.print(intent);
		// A buddy extra takes priority; the search branch is checked only when no buddy is given.
		// The contact-address check that follows runs in every case, so one intent can both open a
		// chat and show a subscribe dialog.
		final String buddy = intent.getStringExtra("intent_extra_data_key");
		if (buddy != null) {
			displayChat(buddy);
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final CharSequence query = intent.getCharSequenceExtra("user_query");
			if (query != null) {
				ContactManagementDialogFragment.show(
						ContactManagementDialogFragment.ADD,
						query.toString(), getSupportFragmentManager());
			}
		}

		final String address = intent.getStringExtra("extra_contact_address");
		if (address != null) {
			ContactManagementDialogFragment.show(
					ContactManagementDialogFragment.SUBSCRIBE, address,
					intent.getStringExtra("extra_contact_name"),
					getSupportFragmentManager());
		}

	}

	public final void displayChat(final String buddy) {
		// The chat row is created in the TOACTIVATE state if it does not exist. The owner comes
		// from the Facebook session store for Facebook chats and from the OAuth session otherwise.
		final ChatPageInfo chatInfo = DbUtils.getOrCreateChatEntry(
				getContentResolver(), buddy, ChatState.TOACTIVATE);
		final String owner;
		if (!chatInfo.isFbChat()) {
			owner = OAuthSessionManager.getOwner();
		} else {
			owner = SessionStore.getOwner(this);
		}

		// With no signed-in owner, the entry exists but is neither marked entered nor shown.
		if (owner != null) {
			chatInfo.markMeEntered(owner);
			/** Update Roster. */
			DbUtils.rosterChatOpenOrClose(true, chatInfo.getBuddyString(), owner);
			showInLayoutFragment(R.id.widget_conversationsPager);
		}

	}

	@Override
	public final AvatarLoader getAvatarLoader() {
		return mAvatarLoader;
	}

	private final void addFragment(final Fragment fragment,
			final boolean displayed) {
		// The simple class name is the tag; addFragmentIfMissing and showDynamicFragment find
		// fragments by the same name, so only one instance per class is expected.
		final String tag = fragment.getClass().getSimpleName();
		Logging.w("adding", tag);
		final FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();
		fragmentTransaction.add(R.id.activityMainFragmentContainer, fragment,
				tag);
		if (!displayed) {
			fragmentTransaction.hide(fragment);
		}
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Allowing state loss lets this commit run after onSaveInstanceState without throwing; the
		// fragment may then be absent after a restore.
		fragmentTransaction.commitAllowingStateLoss();
	}

	public final void addFragmentIfMissing(
			final Class<? extends Fragment> clazz, final boolean displayed) {
		final Fragment fragment = mFragmentManager
				.findFragmentByTag(clazz.getSimpleName());
		if (fragment == null) {
			try {
				// newInstance needs a public no-argument constructor. A failure is only logged and
				// nothing is added.
				addFragment(clazz.newInstance(), displayed);
			} catch (Exception ex) {
				Logging.printException(ex);
			}
		} else {
			// An existing fragment is not re-added; only its visibility is updated.
			showDynamicFragment(clazz, displayed);
		}
	}

	public final void removeFragment(final Fragment fragment) {
		// Skips fragments that are already going away or were never added, and skips everything
		// while the activity is truly finishing.
		if (isFinishing() || fragment.isRemoving() || fragment.isDetached()
				|| !fragment.isAdded()) {
			return;
		}
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		try {
			transaction.remove(fragment);
			Logging.w("removed fragment", fragment.getTag());
		} catch (Exception e) {
			Logging.e(e);
		}
		transaction.commitAllowingStateLoss();
		// Executes the removal at once, so callers can rely on the fragment being gone when this
		// returns.
		mFragmentManager.executePendingTransactions();
	}

	public final boolean isMultiPanned() {
		return mFragmentContainerView.isMultiPanned();
	}

	@Override
	public final void onBackPressed() {
		final boolean backPressHandled = mFragmentContainerView
				.onBackPressed();
		if (!backPressHandled) {
			final long currentTime = System.currentTimeMillis();
			final long elapsed = currentTime - mExitConfirmationTimer;

			// Two unhandled back presses within 2000 ms exit. Example: a press at t=10000 with the
			// timer at 0 gives elapsed 10000, so a toast is shown and the timer becomes 10000; a
			// press at t=11500 gives elapsed 1500 and exits.
			if (elapsed > 2000L) {
				mExitConfirmationTimer = currentTime;
				Toast.makeText(this, R.string.exit_confirmation_message,
						Toast.LENGTH_SHORT).show();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		// The hardware search key opens search the same way as the search menu item.
		case KeyEvent.KEYCODE_SEARCH: {
			if (Utils.IS_HONEYCOMB) {
				onSearchRequested();
			} else {
				startSearch(null, false, null, false);
			}
			handled = true;
		}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public final void showInLayoutFragment(final int fragmentId) {
		// Posted to the UI thread so that background code, such as the fragment helpers, can call
		// it; on the UI thread it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				mFragmentContainerView.showFragment(fragmentId);
			}
		});
	}

	public final void hideInLayoutFragment(final int fragmentId) {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				mFragmentContainerView.hideFragment(fragmentId);
			}
		});
	}

	/**
	 * Returns true as soon as the tagged fragment exists, even though the show or hide transaction
	 * is only posted to the UI thread.
	 */
	public final boolean showDynamicFragment(final Class<? extends Fragment> clazz, final boolean visibility) {
		final String tag = clazz.getSimpleName();
		final Fragment fragment = mFragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					final FragmentTransaction fragmentTransaction = mFragmentManager
							.beginTransaction();
					if (visibility) {
						fragmentTransaction.show(fragment);
					} else {
						fragmentTransaction.hide(fragment);
					}
					Logging.i("showing", clazz.getSimpleName(), visibility);
					fragmentTransaction.commitAllowingStateLoss();

				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Callable from any thread: the set changes right away, and the activity itself, as a
	 * Runnable, is posted to the UI thread to apply the spinner state.
	 */
	public final void updateSpinner(final String uniqueName, final boolean add) {
		if (add) {
			mConnectionSet.add(uniqueName);
		} else {
			mConnectionSet.remove(uniqueName);
		}
		runOnUiThread(this);
	}

	@Override
	public final void run() {
		// The spinner is visible while at least one connection key remains.
		setProgressVisibility(!mConnectionSet.isEmpty());
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {		
		// Connection-dependent items are hidden until an XMPP connection has completed at least
		// once.
		final boolean isConnected = !DbUtils.isFirstXMPPConnection();
		MenuItem item = menu.findItem(R.id.menu_facebook_chat);
		if (item != null) {
			item.setVisible(isConnected);
			item.setEnabled(!RosterFragment.sFbConnecting);
			// The title offers sign-in when no Facebook token is stored and sign-out otherwise;
			// the item is disabled while a Facebook connection is in progress.
			item.setTitle(TextUtils.isEmpty(SessionStore.getToken(this)) ? R.string.pref_sign_in_facebook
					: R.string.pref_sign_out_facebook);
		}
		item = menu.findItem(R.id.menu_add_contact);
		if (item != null) {
			item.setVisible(isConnected);
		}
		item = menu.findItem(R.id.menu_presence);
		if (item != null) {
			item.setVisible(isConnected);
		}
		item = menu.findItem(R.id.menu_remove_ads);
		if (item != null) {			
			// Remove ads is offered only while ads are enabled and the purchase has not been
			// recorded.
			item.setVisible(AdsManager.sEnabled && !PreferencesManager.getHideMenuPurchase());
		}
		item = menu.findItem(R.id.menu_quit);
		if (item != null) {
			item.setVisible(PreferencesManager.isStayOnlineOnExit());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// Delegates to the id-based overload, so other code can trigger the same actions by id;
		// the item always passes on to super as well.
		onOptionsItemSelected(item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	public final void onOptionsItemSelected(final int itemId) {
		Intent i;
		switch (itemId) {
		case android.R.id.home:
			mFragmentContainerView
					.showFragment(R.id.fragment_contactList);
			break;
		case R.id.menu_hotmail:
			WebActivity.browse(this, getString(R.string.webview_url_hotmail));
			break;
		case R.id.menu_skydrive:
			WebActivity.browse(this, getString(R.string.webview_url_skydrive));
			break;
		case R.id.menu_add_contact:
			ContactManagementDialogFragment.show(
					ContactManagementDialogFragment.ADD,
					getSupportFragmentManager());
			break;
		case R.id.menu_facebook_chat:
			if (Utils.IS_HONEYCOMB) {
				View actionView = findViewById(R.id.menu_facebook);
				if (actionView instanceof FacebookActionProvider) {
					((FacebookActionProvider) actionView).signOut();
				}
			} else {
				// Below Honeycomb there is no action view, so a broadcast asks the listeners to
				// toggle the Facebook chat.
				sendBroadcast(new Intent(
						"com.callevex.wlm.intent.action.FB_CHAT_ACTION"));
			}
			break;
		case R.id.menu_search:
			if (Utils.IS_HONEYCOMB) {
				onSearchRequested();
			} else {
				startSearch(null, false, null, false);
			}
			break;
		case R.id.menu_preference:
			i = new Intent(this,
					Utils.IS_HONEYCOMB ? PreferenceFragmentActivity.class
							: PreferencePlainActivity.class);
			startActivityForResult(i, PREFS_REQUEST_CODE);
			break;
		case R.id.menu_remove_ads:
			BillingHelper.purchase(this, "play_remove_ads", REQUEST_CODE_IAB, this);
			break;		
		// Stops both chat services, then falls through to menu_quit so the activity also finishes.
		case R.id.menu_quit_disconnect:
			stopService(new Intent(this, FacebookService.class));
			stopService(new Intent(this, XmppService.class));
		case R.id.menu_quit:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected final void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		
		// BillingHelper consumes its own results first; only results it does not handle reach the
		// preferences branch and super.
		if (!BillingHelper.onActivityResult(requestCode, resultCode, data)) {
		
			switch (requestCode) {
			case PREFS_REQUEST_CODE:
				switch (resultCode) {
				case RESULT_OK:
					// A preferences screen that returned OK asks the backup manager to back up the
					// changed settings.
					WlmApplication.getBackupManager().dataChanged();
					break;
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onIabPurchaseFinished(final IabResult result, final Purchase data) {		
		// A purchase state of 0 means purchased. Ads are disabled at once, and the flag is
		// persisted so that later launches skip the interstitial and the menu item.
		if (result != null
				&& result.isSuccess()
				&& data != null
				&& data.getPurchaseState() == 0) {
			
			AdsManager.sEnabled = false;	
			
			try {
				PreferencesManager.setHideMenuPurchase();
				mFragmentContainerView.removeAdView();
				getConversationPager().initializeBanner();					
								
			} catch (Exception e) {
			}
		}
		// The helper is disposed after every purchase callback, whether it succeeded or not.
		BillingHelper.dispose();
	}
	

	@Override
	public final ChatComposer getFocusedComposer() {
		// Returns null when no chat page has focus; callers must check for it.
		final View page = getConversationPager().getFocusedPage();
		return page == null ? null : (ChatComposer) page.findViewById(R.id.conversation_compose);
	}

	public final ChatPageInfo getFocusedChatInfo() {
		return getConversationPager().getFocusedPageInfo();
	}

	private ChatViewPager getConversationPager() {
		// Looked up on first use and cached afterwards.
		if (mConversationPager == null) {
			mConversationPager = (ChatViewPager) findViewById(R.id.widget_conversationsPager);
		}
		return mConversationPager;
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		// Only TextViews get the quick-action menu; other views fall back to no menu.
		if (v instanceof TextView) {
			onCreateContextMenu((TextView) v);
		}
	}

	private final void onCreateContextMenu(final TextView v) {
		final ChatPageInfo chatpage = getFocusedChatInfo();
		// The view must carry a Long under tag_time and a Boolean under tag_isme; a missing tag
		// fails when unboxed. Own messages are quoted without the buddy's name.
		final CharSequence dateString = DateUtils
				.formatSameDayTime((Long) v.getTag(R.id.tag_time),
						System.currentTimeMillis(), DateFormat.SHORT,
						DateFormat.SHORT);
		final String quote = ((Boolean) (v.getTag(R.id.tag_isme))) ? getString(
				R.string.conversation_quote_mymessage, dateString, v.getText())
				: getString(R.string.conversation_quote_message, dateString,
						chatpage.getBuddiesDisplay(), v.getText());
		final QuickAction quickAction = new QuickAction(v);
		quickAction.addActionItem(new QuickActionItem(
				getString(android.R.string.copy), R.drawable.ic_menu_copy,
				new Runnable() {

					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public final void run() {
						// Honeycomb and later use ClipData; older versions use the legacy text
						// clipboard service.
						if (Utils.IS_HONEYCOMB) {
							final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							final ClipData clip = ClipData.newPlainText(null,
									quote);
							clipboard.setPrimaryClip(clip);
						} else {
							@SuppressWarnings("deprecation")
							final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText(quote);
						}
					}
				}));
		quickAction.addActionItem(new QuickActionItem(
				getString(R.string.conversation_quote_action),
				R.drawable.ic_menu_paste, new Runnable() {

					@Override
					public final void run() {
						final ChatComposer chatComposer = getFocusedComposer();
						if (chatComposer != null
								&& chatComposer.getEditText() instanceof EditText) {
							final EditText input = (EditText) chatComposer
									.getEditText();
							final int posStart = input.getSelectionStart();
							final int posEnd = input.getSelectionEnd();
							// Replaces the current selection in the focused composer with the
							// quote; when nothing is selected, start equals end and the quote is
							// inserted at the cursor.
							input.getText().replace(posStart, posEnd, quote);
						}
					}
				}));
		quickAction.show();
	}

	@Override
	public final void onToggleSmileyPicker(final boolean showFacebook) {
		// The picker is resolved by id on first use and cached. Until one of these methods has
		// found it, isSmileyPickerVisible reports false.
		if (mSmileyPicker == null) {
			mSmileyPicker = (SmileyPickerFragment) mFragmentManager
					.findFragmentById(R.id.fragment_smileypicker);
		}

		if (mSmileyPicker != null) {
			mSmileyPicker.setEmoPanel(showFacebook);
			mSmileyPicker.toggleVisibility();
		}
	}

	@Override
	public final void onHideSmileyPicker(final boolean forHeight) {
		if (mSmileyPicker == null) {
			mSmileyPicker = (SmileyPickerFragment) mFragmentManager
					.findFragmentById(R.id.fragment_smileypicker);
		}
		if (mSmileyPicker != null) {
			mSmileyPicker.maybeHide(forHeight);
		}
	}

	@Override
	public final boolean isSmileyPickerVisible() {
		return ((mSmileyPicker != null) && (mSmileyPicker.isVisible()));
	}

	private final void extendFacebookAccessToken() {
		// Runs on the background thread started in onCreate. It restores the saved session into
		// mFacebook and asks for an extension only when a token exists; results arrive in
		// onComplete or onFacebookError.
		SessionStore.restore(mFacebook, this);
		if (!TextUtils.isEmpty(mFacebook.getAccessToken())) {
			mFacebook.extendAccessTokenIfNeeded(this, this);
		}
	}

	@Override
	public final void onComplete(final Bundle values) {
		// Stores the refreshed token and expiry from the extension callback, so later launches
		// restore the extended session.
		mFacebook.setAccessToken(values.getString("access_token"));
		mFacebook.setAccessExpires(values.getLong("expires_in"));
		SessionStore.save(mFacebook, this);
	}

	@Override
	public final void onFacebookError(final FacebookError e) {
		Logging.printException(e);
		// Any Facebook error clears the stored session, so the menu then offers sign-in again.
		SessionStore.clear(this);
	}

	@Override
	public final void onError(final Error e) {
		// Plain Errors are wrapped so that both failure paths share the same clearing logic.
		onFacebookError(new FacebookError(e));
	}

	private final void loadInterstitialView() {
		// Releases a previously loaded interstitial before a new one replaces it.
		if(mInterstitialView!=null){
			mInterstitialView.onDestroy();
		}
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		final String pageId= pref.getString("smart_pageId", null);
		final String siteId= pref.getString("smart_siteId", null);
		final String formatId= pref.getString("smart_formatId", null);
		
		// All three ids must be present, and site and format must be digits only, because they are
		// parsed with Integer.valueOf; otherwise no interstitial is created and mInterstitialView
		// keeps any previous value.
		if(!TextUtils.isEmpty(pageId) && !TextUtils.isEmpty(siteId) && TextUtils.isDigitsOnly(siteId) && !TextUtils.isEmpty(formatId) && TextUtils.isDigitsOnly(formatId)){
			final SASRotatingImageLoader loader = new SASRotatingImageLoader(this);
			loader.setBackgroundColor(Color.BLACK);		
			mInterstitialView = new SASInterstitialView(this);
			mInterstitialView.setLoaderView(loader);
			mInterstitialView.loadAd(Integer.valueOf(siteId), pageId,
					Integer.valueOf(formatId), true, "");			
		}
	}

	private final void showRateUsDialog() {
		final boolean isConnected = !DbUtils.isFirstXMPPConnection();
		if (isConnected) {
			// The dialog appears on the connected launch where the stored count equals success -
			// 1. Example with success 5: counts 0 to 3 advance by one; at 4 the dialog shows and 5
			// is stored; then min(5,5)+1 stores 6, and after that min(5,6)+1 keeps it at 6, so it
			// never shows again.
			final int success = WlmApplication.getInteger(R.integer.launch_succeded);						
			long rateCount = PreferencesManager.getLong(
					R.string.preference_rate_us_k,
					0L);
			
			try {
				if (success == (rateCount + 1)) {					
					new RateDialog().show(getSupportFragmentManager(),"rate_us_dialog");
				}
				PreferencesManager.write(R.string.preference_rate_us_k, StrictMath.min(success, rateCount)+1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static final class RateDialog extends DialogFragment
		implements DialogInterface.OnClickListener {

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public final Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder;
			final FragmentActivity activity = getActivity();
			if (Utils.IS_HONEYCOMB) {
				// The light dialog theme constructor exists only from Honeycomb; older versions
				// use the default theme.
				builder = new AlertDialog.Builder(activity, R.style.DialogAlert_Light);
			} else {
				builder = new AlertDialog.Builder(activity);
			}
			builder
				.setTitle(R.string.app_name)
				.setMessage(R.string.rate_us_label)				
				.setPositiveButton(R.string.rate_us_pos_btn, this)
				.setNegativeButton(R.string.rate_us_neg_btn, this)
				.setView(activity.getLayoutInflater().inflate(R.layout.rate_us, null));
			return builder.create();
		}

		/**
		 * This method will be invoked when a button in the dialog is clicked.
		 * 
		 * @param dialog
		 *            The dialog that received the click.
		 * @param which
		 *            The button that was clicked (e.g.
		 *            {@link DialogInterface#BUTTON_POSITIVE}) or the position of the
		 *            item clicked.
		 */
		@Override
		public final void onClick(final DialogInterface dialog, final int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The positive button opens the store page for this package. Every button,
				// positive or negative, dismisses the dialog afterwards.
				final Intent play = new Intent(Intent.ACTION_VIEW);
				play.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				play.setData(Uri
						.parse("market://details?id=" + Utils.getManifestPackageName()));
				startActivity(play);
				break;
			}
			dialog.dismiss();
		}
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		 // Inflation hook: layout tags naming the banner class build the banner directly. If its
		 // constructor throws, a zero-size plain View takes its place so that inflating the layout
		 // still succeeds.
		 if (AdsManager.SMAATO_BANNERVIEW.equals(name)) {
		    	try{
		    		return new BannerView(context, attrs);
		    	} catch(Exception e){
		    		final View view = new View(context, attrs);
		    		view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		    		return view;
		    	}
		    }
		 	return super.onCreateView(name, context, attrs);
	}
}
