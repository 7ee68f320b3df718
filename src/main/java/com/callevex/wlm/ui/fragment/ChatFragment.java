/*
 * Shows one conversation as a list built from up to three cursors: the current chat, recent
 * history and older history, each produced by a ThrottledLoader and handed to the adapter at the
 * position given by its loader id. setupConversation reads the chat id and buddy from the fragment
 * arguments, binds the adapter, and registers an upload observer and a composing receiver keyed on
 * the chat id. initLoaders must run after it, because the loader queries use mChatIdString and
 * mBuddyJid. Becoming visible re-registers those listeners and deletes the buddy's rows behind
 * CONTENT_URI_IMDB_MESSAGES. When a loader finishes, the list keeps its place as history is
 * prepended, but follows new current messages to the bottom.
 */
package com.callevex.wlm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.ThrottledLoader;
import com.callevex.wlm.data.provider.MessengerProvider;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.activity.FileUploadMonitorActivity;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.adapter.ChatAdapter;
import com.callevex.wlm.ui.widget.ChatComposer;
import com.callevex.wlm.ui.widget.VisibilityFrame;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

import java.security.InvalidParameterException;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The fragment handling a conversation. It displays a list of messages and provides a
 * compose view for sending new messages.
 */
public class ChatFragment extends AbstractListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ChatAdapter.HistoryWatcher,
		VisibilityFrame.OnVisibilityChangedListener {

	/**
	 * The chat id is appended to this action, so each conversation receives only its own composing
	 * broadcasts.
	 */
	public static final String COMPOSING_BROADCAST_ACTION = "com.callevex.wlm.avatar.CHAT_COMPOSING.";
	public static final String COMPOSING_BROADCAST_EXTRA = "COMPOSING";
	/**
	 * Six seconds: a single composing broadcast keeps the typing hint up for at most this long.
	 */
	public static final int COMPOSING_TIMEOUT = 6 * (int)DateUtils.SECOND_IN_MILLIS;

	/**
	 * Assigned in onCreateView to the layout's list and progress containers, replacing the ids
	 * those views had in the layout.
	 */
	static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;
	static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;

	/**
	 * Page size of the recent-history probe; a full page means older rows exist and are left to
	 * the old-history loader.
	 */
	public static final int HISTORY_LIMIT = 200;

	/**
	 * Arguments are the buddy pattern with a trailing wildcard, then this chat id, which excludes
	 * the current chat's own rows; only types 0 to 2 are kept.
	 */
	private static final String SELECTION_HISTORY = "buddy LIKE ? AND ? != chat_id AND type IN ('0', '1', '2')";

	/**
	 * Loader ids, also passed to the adapter's changeCursorAtPosition as the cursor position.
	 */
	private static final int CURSOR_HISTORY_OLD = 0, CURSOR_HISTORY_RECENT = 1, CURSOR_CURRENT = 2;

	private final ContentResolver mContentResolver = WlmApplication.getResolver();

	/**
	 * The _id of the oldest row in a full recent-history page; while it is null,
	 * onOldHistoryNeeded does nothing.
	 */
	private String mOldHistoryLoaderBoundary = null;
	private String mChatIdString;

	private TextView mHint;
	private TextView mUploadView;

	private ChatComposer mComposeView;
	private BroadcastReceiver mComposeReceiver;

	/**
	 * -1 means no conversation is attached; finish() resets it so resetLoaders sets the
	 * conversation up again.
	 */
	public long mChatId = -1L;
	public String mBuddyJid;
	private String[] mBuddies;
	private ChatAdapter mConversationAdapter;
	private Button mEmptyButton;
	/**
	 * Chooses which of the two JID builders is applied to mBuddies[0].
	 */
	private boolean mFbChat;

	public ChatFragment() {
		// With this false, the fragment and the receivers it holds are rebuilt along with the
		// activity rather than kept.
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View contentView = inflater.inflate(
				com.callevex.wlm.R.layout.chat_list, container, false);

		final View listContainer = contentView.findViewById(R.id.fake_container);
		listContainer.setId(INTERNAL_LIST_CONTAINER_ID);
		final View progressContainer = contentView
				.findViewById(R.id.listProgress);
		progressContainer.setId(INTERNAL_PROGRESS_CONTAINER_ID);

		mComposeView = (ChatComposer) contentView
				.findViewById(R.id.conversation_compose);
		mHint = (TextView) contentView.findViewById(android.R.id.hint);
		mUploadView = (TextView) contentView.findViewById(android.R.id.secondaryProgress);
		VisibilityFrame frame = (VisibilityFrame) contentView.findViewById(android.R.id.empty);
		frame.setVisibilityChangedListener(this);
		mEmptyButton = (Button) contentView.findViewById(R.id.btn_empty);
		mEmptyButton.setOnClickListener(this);
		// Built here because its constructor needs the activity to load the slide animations. The
		// one built for an earlier view of this fragment is unregistered before it is replaced.
		if (mComposeReceiver != null) {
			getActivity().unregisterReceiver(mComposeReceiver);
		}
		mComposeReceiver = new ComposeBroadcastReceiver(this, mHint);

		mUploadView.setOnClickListener(this);

		return contentView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Bundle args = getArguments();
		// Without arguments there is no chat id or buddy, so neither the conversation nor the
		// loaders are set up.
		if (args != null && !args.isEmpty()) {
			setupConversation();
			initLoaders();
		} else {
			Logging.e("You must provide arguments to the fragment");
		}
	}

	@SuppressWarnings("deprecation")
	private void setupConversation() {
		final Bundle args = getArguments();
		final long newChatId = args.getLong("chat_id");
		Logging.v("attaching fragment to conversation", newChatId, args);

		// The same id means the adapter, observer and receiver already belong to this
		// conversation.
		if (mChatId == newChatId) {
			return;
		}

		final Activity activity = getActivity();

		// Unregistering first keeps the observer from being registered twice.
		mContentResolver.unregisterContentObserver(mUploadObserver);
		mContentResolver.registerContentObserver(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, true, mUploadObserver);

		mChatId = newChatId;
		mChatIdString = String.valueOf(mChatId);

		final ListView listView = getListView();
		mConversationAdapter = new ChatAdapter(activity, listView, args);
		setListAdapter(mConversationAdapter);
		listView.setRecyclerListener(mConversationAdapter);
		listView.setOnScrollListener(mConversationAdapter);
		listView.setOnHierarchyChangeListener(mConversationAdapter);
		mConversationAdapter.registerHistoryListener(this);
		mComposeView.attachToConversation(args);

		mFbChat = args.getBoolean("is_fb_contact", false);
		mBuddies = args.getStringArray("buddy");
		// Only the first buddy decides the JID.
		mBuddyJid = !mFbChat ? XmppUtils.makeXmppJid(mBuddies[0])
				: XmppUtils.makeXmppFbJid(mBuddies[0]);
		final String xmppName = args.getString("xmpp_name");
		mHint.setText(WlmApplication.getStr(R.string.conversation_buddy_typing, xmppName));

		// The receiver is moved to the action suffixed with the new chat id.
		activity.unregisterReceiver(mComposeReceiver);
		activity.registerReceiver(mComposeReceiver,
				new IntentFilter(COMPOSING_BROADCAST_ACTION.concat(mChatIdString)));
	}

	/**
	 * Starts the loader for the current chat and, if history is enabled in the
	 * preferences, the loader for the recent history.
	 */
	private void initLoaders() {
		Logging.w("init chat loaders");
		final LoaderManager flm = getLoaderManager();
		flm.initLoader(CURSOR_CURRENT, null, this);
		if (PreferencesManager.getBoolean(R.string.preference_general_history_k, R.bool.preference_general_history)) {
			flm.initLoader(CURSOR_HISTORY_RECENT, null, this);
		}
	}

	private void resetLoaders() {
		// After finish() cleared mChatId, the conversation is rebuilt from the arguments before
		// the loaders query with it.
		if (mChatId < 0) {
			setupConversation();
		}
		Logging.w("reset chat loaders");
		final LoaderManager flm = getLoaderManager();
		// restartLoader drops the loaders' current data and queries again, whereas initLoader
		// would reuse it.
		flm.restartLoader(CURSOR_CURRENT, null, this);
		if (PreferencesManager.getBoolean(R.string.preference_general_history_k, R.bool.preference_general_history)) {
			flm.restartLoader(CURSOR_HISTORY_RECENT, null, this);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Goes through setUserVisibleHint so that resuming re-registers the listeners and deletes
		// the buddy's rows.
		setUserVisibleHint(true);
		initLoaders();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// With no fragment manager, the super call is skipped.
		if (getFragmentManager() != null) {
			super.setUserVisibleHint(isVisibleToUser);
		}

		if (mHint != null) {
			// Hidden on every visibility change; the next composing broadcast slides it back in.
			mHint.setVisibility(View.GONE);
		}

		if (mConversationAdapter != null) {
			mConversationAdapter.setUserVisibleHint(isVisibleToUser);
		}

		// mChatIdString is null before setupConversation and after finish(), when there is no
		// conversation to observe.
		if (isVisibleToUser && mChatIdString != null) {
			mContentResolver.unregisterContentObserver(mUploadObserver);
			mContentResolver.registerContentObserver(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, true, mUploadObserver);
		}

		if (isVisibleToUser && getActivity() != null && mComposeReceiver != null && mChatIdString != null) {
			getActivity().unregisterReceiver(mComposeReceiver);
			getActivity().registerReceiver(mComposeReceiver,
					new IntentFilter(COMPOSING_BROADCAST_ACTION.concat(mChatIdString)));
		}
		markReadMessages();
	}

	private void markReadMessages() {
		// Rows are deleted only while the fragment is visible and a buddy is attached.
		if (!getUserVisibleHint() || mBuddyJid == null) return;

		if (getActivity() instanceof MessengerActivity) {
			((MessengerActivity)getActivity()).onHideSmileyPicker(true);
		}

		// Smack's parseBareAddress drops the resource and "%" matches any suffix, so "a@b/phone"
		// becomes the pattern "a@b%" and covers every resource.
		final int count = WlmApplication.getResolver().delete(ProviderConstants.CONTENT_URI_IMDB_MESSAGES,
				"buddy LIKE ?",
				new String[] { StringUtils.parseBareAddress(mBuddyJid) + "%" });

		// The notification is cancelled only when rows were actually deleted.
		if (count > 0) {
			UIUtils.cancelNotification(mBuddies[0]);
		}
	}

	@Override
	public final void finish() {
		// Clearing these stops markReadMessages from deleting and makes resetLoaders set the
		// conversation up again.
		mChatId = -1L;
		mBuddyJid = null;
		mChatIdString = null;
		super.finish();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(mComposeReceiver);
		mContentResolver.unregisterContentObserver(mUploadObserver);
		if (mConversationAdapter != null) {
			mConversationAdapter.onDestroy();
		}
	}

	@Override
	public final void onOldHistoryNeeded() {
		// The boundary is set only when recent history returned a full page, so otherwise nothing
		// older exists.
		if (mOldHistoryLoaderBoundary == null) {
			return;
		}
		final Loader<Object> existingLoader = getLoaderManager().getLoader(CURSOR_HISTORY_OLD);
		// A loader that already exists and is started is left alone, so repeated callbacks start
		// no second load.
		if (existingLoader == null || !existingLoader.isStarted()) {
			getLoaderManager().initLoader(CURSOR_HISTORY_OLD, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		Logging.v("CHAT loading", id);
		final Context context = WlmApplication.getInstance();
		ThrottledLoader loader = null;
		if (id == CURSOR_CURRENT) {
			// Selects this chat's rows oldest first; the outgoing-message URI is handed to
			// setMonitoringUri.
			loader = new ThrottledLoader(context,
					MessengerProvider.getUriForIncomingMessage(mChatIdString),
					ChatAdapter.PROJECTION, "chat_id = ?",
					new String[] { mChatIdString }, "timestamp"
							+ " ASC");
			loader.setMonitoringUri(MessengerProvider.getUriForOutgoingMessage(mChatIdString));
		} else {
			final String buddyWithWildcard = StringUtils
					.parseBareAddress(mBuddyJid) + "%";

			if (id == CURSOR_HISTORY_RECENT) {

				final String[] selectionArgs =
						new String[] { buddyWithWildcard, mChatIdString };

				// A probe query run on the calling thread: it fetches the newest HISTORY_LIMIT
				// rows only to find the boundary row.
				final Cursor c = mContentResolver.query(
						ProviderConstants.CONTENT_URI_MESSAGES_HISTORY,
						ChatAdapter.PROJECTION, SELECTION_HISTORY, selectionArgs,
						"timestamp DESC LIMIT " + HISTORY_LIMIT);
				if (c != null) {
					try {
						// The cursor is newest first, so the last row is the oldest. With 200
						// rows, position 199 passes, that row's _id becomes the boundary, and the
						// loader takes rows at or above it. With 150 rows no boundary is set and
						// the loader below takes all history.
						if (c.moveToLast() && c.getPosition() >= HISTORY_LIMIT - 1) {
							mOldHistoryLoaderBoundary = c
									.getString(c.getColumnIndex("_id"));

							loader = new ThrottledLoader(context, ProviderConstants.CONTENT_URI_MESSAGES_HISTORY,
									ChatAdapter.PROJECTION, SELECTION_HISTORY
											+ " AND ? <= _id",
											new String[] {
										buddyWithWildcard, mChatIdString,
										mOldHistoryLoaderBoundary },
											"timestamp ASC");
						}
					} finally {
						c.close();
					}
				}

				// all history in one query if there isn't more available
				if (loader == null) {
					loader = new ThrottledLoader(context,
							ProviderConstants.CONTENT_URI_MESSAGES_HISTORY,
							ChatAdapter.PROJECTION, SELECTION_HISTORY,
							selectionArgs, "timestamp ASC");
				}
			} else if (id == CURSOR_HISTORY_OLD) { // history older than the boundary

				// Takes rows strictly below the boundary, the complement of the recent loader's "?
				// <= _id", so no row lands in both.
				loader = new ThrottledLoader(context,
						ProviderConstants.CONTENT_URI_MESSAGES_HISTORY,
						ChatAdapter.PROJECTION,
						SELECTION_HISTORY + " AND ? > _id",
						new String[] { buddyWithWildcard, mChatIdString,
								mOldHistoryLoaderBoundary },
								"timestamp ASC");
			} else {
				throw new InvalidParameterException(
						"" + id + " is not a valid loader id for "
								+ getArguments().toString());
			}
		}
		return loader;
	}

	@Override
	public final void onLoadFinished(final Loader<Cursor> loader, final Cursor newCursor) {
		final int loaderId = loader.getId();
		try {
			// Returns the adapter's row count from before the swap.
			final int oldCount = mConversationAdapter.changeCursorAtPosition(loaderId, newCursor);
			// Nothing to adjust when the adapter had no rows before
			if (oldCount == 0) {
				return;
			}

			final Cursor conversationCursor = mConversationAdapter.getCursor();
			final int newCount = conversationCursor.getCount();
			// An empty result has the adapter rebuild its cache.
			if (newCount == 0) {
				mConversationAdapter.reInitCache();
			}

			final ListView listView = getListView();
			if (loaderId != CURSOR_CURRENT) {
				// That listView.setSelection trick only works if we've already
				// displayed the initial content and it has gone through
				// layout (aka adapter attachement, onMeasure, onLayout).
				// At which point, setSelection will properly "pin"
				// the first visible item. This allows the ListView to remain
				// still during item insertion by preserving the index of the
				// currently visible items. Only items inserted/removed BEFORE
				// affect the index (and the currently visible items) which is
				// exactly what happens with History.

				final int topItem = oldCount - listView.getLastVisiblePosition();
				final int topItemNow = newCount - topItem;
				listView.setSelection(topItemNow);
			} else if (newCursor != null) {
				// Current conversation: scroll to the bottom unless the user has
				// scrolled up and the last message is not an outgoing one.
				final int lastVisiblePosition = listView.getLastVisiblePosition();
				// Stays in place when the user is above the previous last row and the newest row
				// is incoming or the cursor is empty; otherwise it jumps to the end.
				if (lastVisiblePosition < oldCount - 1 && (!conversationCursor.moveToLast() || conversationCursor.getInt(newCursor.getColumnIndexOrThrow("incoming")) != 0)) {
					if (lastVisiblePosition < oldCount - 1 && mConversationAdapter.checkLastItemIsIncoming()) {
						conversationCursor.moveToLast();
					}
				} else {
					// Posted so that the selection is applied after the list has taken the new
					// rows.
					listView.post(new Runnable() {

						@Override
						public void run() {
							listView.setSelection(newCount - 1);
						}
					});
				}
				// Messages arriving in the current chat are deleted right away while the chat is
				// visible.
				markReadMessages();
			}
		} finally {
			Logging.v("CHAT LOADER FINISHED id=", loaderId, "curCount=",
					newCursor == null ? "<null>" : newCursor.getCount());
		}
	}

	@Override
	public final void onLoaderReset(final Loader<Cursor> loader) {
		mConversationAdapter.changeCursor(null);
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case android.R.id.secondaryProgress:
				// Tapping the upload status opens the upload monitor; the empty-state button
				// reruns the loaders.
				startActivity(new Intent(getActivity(), FileUploadMonitorActivity.class));
			break;
			case R.id.btn_empty:
				resetLoaders();
				break;
		}
	}

	/**
	 * Shows the typing hint while the buddy is composing and hides it again
	 * when composing stops or times out.
	 */
	static class ComposeBroadcastReceiver extends BroadcastReceiver
			implements Runnable, Animation.AnimationListener {
		private final ChatFragment fragment;
		final TextView hint;
		private final Animation slideIn;
		private final Animation slideOut;
		/**
		 * Time of the last composing broadcast; run() measures from it, so earlier delayed checks
		 * do not hide the hint while typing continues.
		 */
		private long timestamp;

		/**
		 * The fragment must be attached, since the animations are loaded from its activity.
		 */
		ComposeBroadcastReceiver(final ChatFragment conversationFragment,
				final TextView hintView) {
			final Context context = conversationFragment.getActivity();
			this.fragment = conversationFragment;
			slideIn = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_from_top);
			slideOut = AnimationUtils.loadAnimation(context,
					R.anim.slide_out_to_top);
			slideIn.setAnimationListener(this);
			slideOut.setAnimationListener(this);
			hint = hintView;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Ignore this broadcast if this conversation is not visible
			if (!fragment.isVisible()) {
				return;
			}

			final boolean composing = intent.getBooleanExtra(COMPOSING_BROADCAST_EXTRA, false);
			// Stops any slide in progress before the next one starts.
			hint.clearAnimation();
			if (composing) {
				timestamp = System.currentTimeMillis();
				// Slides in only when hidden, so repeated composing broadcasts don't replay the
				// animation.
				if (!hint.isShown()) {
					hint.startAnimation(slideIn);
				}
				// Each composing broadcast posts a check, and only a check that finds the full
				// timeout has passed hides the hint. With broadcasts at 0 s and 4 s, the run at 6
				// s sees 2 s elapsed and does nothing; the run at 10 s hides it.
				hint.postDelayed(this, COMPOSING_TIMEOUT);
			} else {
				hint.startAnimation(slideOut);
			}
		}

		@Override
		public void run() {
			if (System.currentTimeMillis() - timestamp >= COMPOSING_TIMEOUT && hint != null && hint.isShown()) {
				hint.clearAnimation();
				hint.startAnimation(slideOut);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (animation == slideIn) {
				// The hint becomes visible when the slide-in starts and gone when the slide-out
				// ends, so it takes up space only while shown or animating.
				hint.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation == slideOut) {
				hint.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uses the main-thread handler so onChange runs where it may touch mUploadView.
	 */
	private final ContentObserver mUploadObserver = new ContentObserver(Utils.getMainThreadHandler()) {
		private final String[] mProjection =
				new String[] { "file_name", "send_state", "size" };

		@Override
		public final void onChange(boolean selfChange) {
			// Filters send-file rows on this conversation's buddies, joined with
			// DbUtils.joinBuddies.
			final Cursor result = WlmApplication.getResolver().query(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE,
					mProjection,
					"buddy = ?",
					new String[] { DbUtils.joinBuddies(mBuddies) },
					null);
			if (result == null) return;
			try {
				final int count = result.getCount();
				if (count > 0) {
					mUploadView.setVisibility(View.VISIBLE);
					final StringBuilder buffer = new StringBuilder(256);
					// A count header, then one line per file with its name and percentage.
					buffer.append(WlmApplication.getR().getQuantityString(
							R.plurals.sendfiles_progress,
							count,
							Integer.valueOf(count)));
					while (result.moveToNext()) {
						// Columns follow mProjection: the percentage is send_state times 100 over
						// size, so 512 of 2048 gives 25.
						buffer.append("\n").append(result.getString(0))
								.append(" (").append((int) (result.getLong(1) * 100F) / result.getLong(2))
								.append("%)");
					}
					mUploadView.setText(buffer);
				} else {
					mUploadView.setVisibility(View.GONE);
				}
			} catch (Exception e) { Logging.printException(e); }
			finally {
				result.close();
			}
		}
	};

	@Override
	public void onVisibilityChanged(VisibilityFrame frame, int visibility) {
		// Whenever the empty button becomes shown, the loaders are restarted to query again.
		if (mEmptyButton.isShown()) {
			Logging.v("is shown");
			resetLoaders();
		}
	}
}
