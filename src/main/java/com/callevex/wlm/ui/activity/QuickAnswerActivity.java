/*
 * Shows a small chat window for one conversation, or hands the intent to MessengerActivity when
 * that screen already has focus. The user id from the intent goes to initializeFor, which looks up
 * or creates the chat row, attaches the composer and a new ChatAdapter, and restarts the message
 * loader. onLoadFinished then swaps the resulting cursor into the adapter. mChatInfo and mBuddyJid
 * are state shared with onCreateLoader and the menu handlers, so initializeFor must set them
 * before the loader restarts. The previous and next menu items re-run initializeFor for another
 * buddy with unread messages.
 */
package com.callevex.wlm.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.ThrottledLoader;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.actionbarcompat.ActionBarHelperBase;
import com.callevex.wlm.ui.adapter.ChatAdapter;
import com.callevex.wlm.ui.avatar.AvatarLoader;
import com.callevex.wlm.ui.fragment.SmileyPickerFragment;
import com.callevex.wlm.ui.widget.ChatComposer;
import com.callevex.wlm.ui.widget.RichEditText;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class QuickAnswerActivity extends NoSearchActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		ChatComposer.SmileyController, AvatarLoader.AvatarLoaderContext {
	private final transient AvatarLoader mAvatarLoader = new AvatarLoader();

	/**
	 * Id of the chat shown now, taken from the intent or from the previous/next cycling;
	 * onNewIntent compares against it to skip reloading the same chat.
	 */
	private transient String mUserId;
	private transient ChatPageInfo mChatInfo;
	private transient String mBuddyJid;

	private transient ActionBarHelperBase mActionBarHelper;
	private transient ChatComposer mComposer;

	// Content
	private transient ChatAdapter mAdapter;
	private transient ListView mList;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// While the main messenger screen has focus, this window stays invisible and forwards its
		// extras so the full screen opens instead, then finishes.
		if (MessengerActivity.isFocused()) {
			setVisible(false);
			final Intent i = MessengerActivity.getLaunchIntent();
			final Bundle extras = getIntent().getExtras();

			if (extras != null) {
				i.putExtras(extras);
			}

			startActivity(i);
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (Utils.IS_HONEYCOMB) {
				// setFinishOnTouchOutside exists only from Honeycomb on; a touch outside the
				// window then closes it.
				setFinishOnTouchOutside(true);
			}

			setTitle(R.string.app_name);
			setContentView(R.layout.activity_quick_answer);

			mList = (ListView) findViewById(android.R.id.list);
			// The list's empty placeholder stays hidden.
			findViewById(android.R.id.empty).setVisibility(View.GONE);

			mActionBarHelper = ActionBarHelperBase.getInlinedActionBar(this);
			mActionBarHelper.initActionBar(false);

			// The first intent goes through onNewIntent, so first launch and later deliveries
			// share one check and one initialisation path.
			onNewIntent(getIntent());
		}
	}

	@Override
	public final void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The composer takes focus 250 ms after the window gains focus; the keyboard is shown
			// through RichEditText's own method when the composer's field is one, else through
			// UIUtils for a plain EditText.
			final ChatComposer composer = getFocusedComposer();
			composer.postDelayed(new Runnable() {
				@Override
				public void run() {
					composer.requestFocus();

					final View editText = composer.getEditText();
					if (editText instanceof RichEditText) {
						((RichEditText) editText).showInputMethod();
					} else if (editText instanceof EditText) {
						UIUtils.showSoftKeyboard((EditText) editText);
					}
				}
			}, 250);
		}
	}

	@Override
	protected final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		final String userId = intent.getStringExtra("intent_extra_data_key");
		// A null mUserId always passes, so the first intent always initialises; a repeated id
		// leaves the current chat as it is.
		if ((mUserId == null) || !mUserId.equals(userId)) {
			mUserId = userId;
			initializeFor(mUserId);
		}
	}

	/**
	 * Initialize this activity
	 * 
	 * @param userId
	 *            the contactId or fb uid
	 */
	private final void initializeFor(final String userId) {
		// The chat row is fetched, or created with state CLOSEDONUI; its buddy JID and chat id
		// later drive the loader query.
		mChatInfo = DbUtils.getOrCreateChatEntry(getContentResolver(), userId, ChatState.CLOSEDONUI);

		mBuddyJid = mChatInfo.getBuddyJid();

		String me;
		// The owner comes from the Facebook session store for Facebook chats and from the OAuth
		// session otherwise.
		if (mChatInfo.isFbChat()) {
			me = SessionStore.getOwner(this);
		} else {
			me = OAuthSessionManager.getOwner();
		}

		mChatInfo.markMeEntered(me);

		final Bundle conversationArgs = mChatInfo.makeArgs();
		getFocusedComposer().attachToConversation(conversationArgs);

		// A new adapter is built for each chat, and restartLoader (not initLoader) forces a new
		// query that uses the freshly set mChatInfo and mBuddyJid.
		mList.setAdapter(mAdapter = new ChatAdapter(this, mList, conversationArgs));
		getSupportLoaderManager().restartLoader(R.id.loader_conversationfragment, null, this);
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logging.d(requestCode, resultCode, data);
		// Only RESULT_OK results reach the composer; cancelled or failed picks are dropped.
		switch (resultCode) {
			case Activity.RESULT_OK: {
				getFocusedComposer().onGalleryActivityResult(requestCode, data);
				break;
			}
		}
	}

	/* Loader callbacks */
	private static final String ORDER = "timestamp";

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		setProgressVisibility(true);
		final String whereArgs[];
		final String where;

		// With the history preference on, the bare JID plus "%" is matched with LIKE: "a@host/res"
		// gives "a@host%", which covers every resource and every chat with that buddy, limited to
		// types 0 to 2; with it off, only rows of the current chat id load.
		if (PreferencesManager.getBoolean(R.string.preference_general_history_k, R.bool.preference_general_history)) {
			whereArgs = new String[] { StringUtils.parseBareAddress(mBuddyJid) + "%" };
			// whole history with this buddy, across all chats
			where = "buddy LIKE ? AND type IN ('0', '1', '2')";
		} else {
			whereArgs = new String[] { mChatInfo.getChatIdString() };
			where = "chat_id = ?";
		}

		// Ascending timestamps put the oldest message first.
		return new ThrottledLoader(this, ProviderConstants.CONTENT_URI_MESSAGES, //
				ChatAdapter.PROJECTION, //
				where, whereArgs, //
				ORDER + " ASC");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// switch cursor
		mAdapter.changeCursor(data);
		setProgressVisibility(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A null cursor makes the adapter let go of the cursor the loader is about to close.
		mAdapter.changeCursor(null);
		setProgressVisibility(false);
	}

	@Override
	public void onToggleSmileyPicker(final boolean fbEmo) {
		// The emoticon panel follows whether the current chat is a Facebook chat.
		final SmileyPickerFragment picker = new SmileyPickerFragment(true);
		picker.setEmoPanel(mChatInfo.isFbChat());
		picker.show(getSupportFragmentManager(), "SmileyPickerFragment");
	}

	@Override
	public void onHideSmileyPicker(final boolean invalidate) {
		// Uses the same tag as onToggleSmileyPicker; nothing happens when no picker is shown.
		final SmileyPickerFragment picker = (SmileyPickerFragment) getSupportFragmentManager().findFragmentByTag(
				"SmileyPickerFragment");
		if (picker != null) {
			picker.dismiss();
		}
	}

	@Override
	public final boolean isSmileyPickerVisible() {
		final SmileyPickerFragment picker = (SmileyPickerFragment) getSupportFragmentManager().findFragmentByTag(
				"SmileyPickerFragment");
		return (picker != null) && picker.isVisible();
	}

	@Override
	public final ChatComposer getFocusedComposer() {
		// The composer view is looked up once and cached in mComposer.
		return (mComposer != null) ? mComposer : (mComposer = (ChatComposer) findViewById(R.id.conversation_compose));
	}

	/* ActionBar */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				startActivity(MessengerActivity.getLaunchIntent());
				finish();
				return true;
			}
			case R.id.menu_start_conv: {
				final Intent i = MessengerActivity.getLaunchIntent();
				// The main screen gets the name part of the buddy JID as its user id.
				i.putExtra("intent_extra_data_key", XmppUtils.parseName(mBuddyJid));
				startActivity(i);
				finish();
				return true;
			}
			case R.id.menu_previous:
			case R.id.menu_next: {
				final List<String> buddies = new ArrayList<String>();
				// Collects distinct, non-empty bare JIDs from the unread counters in cursor order;
				// the cursor is closed in finally even if the column lookup throws.
				final Cursor cursor = DbUtils.getUnreadCounters();
				try {
					final int buddyCol = cursor.getColumnIndexOrThrow("buddy");
					while (cursor.moveToNext()) {
						final String buddy = StringUtils.parseBareAddress(cursor.getString(buddyCol));
						if (!TextUtils.isEmpty(buddy) && !buddies.contains(buddy)) {
							buddies.add(buddy);
						}
					}
				} finally {
					cursor.close();
				}

				// cycle through conversations with unread messages
				if (buddies.size() >= 2) {
					// Wraps at both ends: with 3 buddies, next from index 2 gives 0 and previous
					// from 0 gives 2; a buddy not in the list gives -1, so next goes to 0 and
					// previous to the last entry.
					int index = buddies.indexOf(mBuddyJid);
					if (item.getItemId() == R.id.menu_next) {
						if (index >= (buddies.size() - 1)) {
							index = 0;
						} else {
							index++;
						}
					} else {
						if (index < 1) {
							index = buddies.size() - 1;
						} else {
							index--;
						}
					}

					// mUserId is set here as well, so a later onNewIntent compares against the
					// chat now shown.
					mUserId = XmppUtils.parseName(buddies.get(index));
					initializeFor(mUserId);

					return true;
				}
				break;
			}
			case android.R.id.closeButton: {
				onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onBackPressed() {
		// The selection "1" is true for every row in SQL, so every row under the IMDB messages URI
		// is deleted before the window closes.
		getContentResolver().delete(ProviderConstants.CONTENT_URI_IMDB_MESSAGES, "1", null);
		finish();
	}

	/* ActionBar Compat */
	@Override
	public final MenuInflater getMenuInflater() {
		// Until onCreate sets mActionBarHelper, the plain inflater is used; after that the helper
		// wraps it.
		return (mActionBarHelper == null) ? super.getMenuInflater() : mActionBarHelper.getMenuInflater(super
				.getMenuInflater());
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.quickanswer, menu);

		boolean retValue = false;
		// The menu counts as created if either the helper or super reports true.
		retValue |= (mActionBarHelper == null) ? false : mActionBarHelper.onCreateOptionsMenu(menu);
		retValue |= super.onCreateOptionsMenu(menu);
		return retValue;
	}

	@Override
	protected final void onTitleChanged(final CharSequence title, final int color) {
		if (mActionBarHelper != null) {
			mActionBarHelper.onTitleChanged(title, color);
		}
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActionBarHelper != null) {
			mActionBarHelper.onSaveInstanceState(outState);
		}
	}

	@Override
	protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mActionBarHelper != null) {
			mActionBarHelper.onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * Progress shows as the action bar's refresh item state; it does nothing until the helper
	 * exists.
	 */
	public final void setProgressVisibility(final boolean visible) {
		if (mActionBarHelper != null) {
			mActionBarHelper.setRefreshActionItemState(visible);
		}
	}

	@Override
	public final AvatarLoader getAvatarLoader() {
		return mAvatarLoader;
	}
}
