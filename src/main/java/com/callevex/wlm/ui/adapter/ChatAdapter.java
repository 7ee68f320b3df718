/*
 * Renders one conversation between the signed-in user and one buddy as a ListView of chat bubbles,
 * info lines and presence lines, read from a merge cursor of three slots that callers fill through
 * changeCursorAtPosition. getItemViewType classifies each row by message type, direction and the
 * timestamps of its neighbours, and caches the result by row id. newView inflates a layout for
 * that cached type, and bindView fills it with parsed or cached text and a formatted time. A Timer
 * started by the layout listener re-binds the list every 10 or 60 seconds so relative times stay
 * current. Two ContentObservers keep the avatar and presence fields used when avatar views are
 * inflated up to date.
 */
package com.callevex.wlm.ui.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.UpdatableMergeCursor;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.smiley.AnimatedSpannableStringBuilder;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Pair;

import java.util.Timer;
import java.util.TimerTask;

public class ChatAdapter extends CursorAdapter implements AbsListView.RecyclerListener, AbsListView.OnScrollListener,
		ViewGroup.OnHierarchyChangeListener, ViewTreeObserver.OnGlobalLayoutListener, Runnable {

	/**
	 * Column order here must match the COL_ indices below, which read the cursor by position.
	 */
	public static final String[] PROJECTION = new String[] { "_id",
			"incoming", "type", "body",
			"timestamp", "out_sent" };

	/**
	 * Chat rows from the same side that are at most this many milliseconds apart are drawn as one
	 * run of bubbles, with the avatar only on the first.
	 */
	private static final long CHAT_AGGREGATE_DELAY = 60 * 1000L;

	private static final int COL_ROWID = 0;
	private static final int COL_ISINCOMING = 1;
	private static final int COL_MSGTYPE = 2;
	private static final int COL_MSGBODY = 3;
	private static final int COL_TIMESTAMP = 4;
	private static final int COL_ISSENT = 5;

	/**
	 * Bit 3 is set only on the ordinals 8 to 11, so any type with it is an info or presence row
	 * rather than a chat bubble.
	 */
	private static int VIEW_INFO_MASK = 8;

	/**
	 * Twelve, one for each ViewType; getItemViewType returns ordinals, so every value stays below
	 * this count.
	 */
	private static int VIEW_TYPE_COUNT = ViewType.values().length;

	/**
	 * View holder set as the tag of each inflated row; time is null on middle and last bubbles,
	 * and outgoingProgress is null on info rows.
	 */
	private static class ViewTag {

		TextView content;
		TextView time;
		View outgoingProgress;
		ContactDivot avatar;

		ViewTag(final TextView content, final TextView time, final View outgoingProgress) {
			this.content = content;
			this.time = time;
			this.outgoingProgress = outgoingProgress;
		}
	}

	/**
	 * Single listener, replaced by each registerHistoryListener call, that is told when the list
	 * nears the top of a long history.
	 */
	public interface HistoryWatcher {
		public void onOldHistoryNeeded();
	}

	/**
	 * The periodic refresh task, the precision it was scheduled for, and the timer thread that
	 * runs it; onDestroy cancels the timer for good.
	 */
	private TimerTask mScheduledTask;
	private Boolean mScheduledSecondPrecision;
	private final Timer mScheduledTimer = new Timer();

	private ListView mListView;

	private final String mMyId;
	private final String mBuddyId;
	private final String mBuddyName;
	private int mMyAvatarId;
	private int mBuddyAvatarId;
	private String mBuddyAvatarUrl;

	private int mMyPresence;
	private int mBuddyPresence;

	private boolean mBuddyFbUser;
	private boolean mBuddyBlocked;
	private String mBuddyProfileUrl;

	final ContentResolver mContentResolver;
	/**
	 * Three cursor slots merged into the adapter's one cursor; onScroll treats an empty slot 0 as
	 * a sign that older history has not been loaded.
	 */
	private final UpdatableMergeCursor mCursors = new UpdatableMergeCursor(new Cursor[3]);

	private HistoryWatcher mHistoryWatcher;

	/**
	 * The order is load-bearing: for chat rows the ordinal is direction*4 + first*2 + last, so
	 * OUT_FIRST is 2 and IN_SINGLE is 7, and the info and presence types take 8 to 11.
	 */
	private enum ViewType {
		OUT_MIDDLE, OUT_LAST, OUT_FIRST, OUT_SINGLE, IN_MIDDLE, IN_LAST, IN_FIRST, IN_SINGLE, INFO_OUT, INFO_IN, PRESENCE_OUT, PRESENCE_IN
	};

	/**
	 * Keyed by row id rather than list position, so entries stay valid when rows are added before
	 * or after; newView depends on it being filled first.
	 */
	private final LruCache<Integer, ViewType> mViewTypeCache = new LruCache<Integer, ViewType>(512);

	/**
	 * Measured in characters, not entries, so the cached info and presence texts together hold at
	 * most 8192 characters.
	 */
	private final LruCache<Integer, CharSequence> mSpannedTextCache = new LruCache<Integer, CharSequence>(
			8192) {
		@Override
		protected int sizeOf(final Integer key, final CharSequence value) {
			return value.length();
		}
	};

	/**
	 * Created on the thread that builds the adapter, so both observers report on that thread's
	 * looper.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Refreshes the user's avatar and presence; nothing is re-bound, so the new values only reach
	 * avatar views inflated later.
	 */
	private final ContentObserver mMyContactObserver = new ContentObserver(mHandler) {

		@Override
		public final void onChange(@SuppressWarnings("unused") final boolean ignored) {
			final DbUtils.UserInfo result = DbUtils.getInfoFor(mMyId, false);
			mMyAvatarId = result.avatar;
			mMyPresence = result.presence;
		}
	};

	private final ContentObserver mBuddyObserver = new ContentObserver(mHandler) {

		@Override
		public final void onChange(@SuppressWarnings("unused") final boolean ignored) {
			final DbUtils.UserInfo result = DbUtils.getInfoFor(mBuddyId, true);
			mBuddyAvatarId = result.avatar;
			mBuddyPresence = result.presence;
			mBuddyAvatarUrl = result.avatar_url;
			mBuddyFbUser = result.is_fb_contact;
			mBuddyBlocked = result.is_blocked;
			mBuddyProfileUrl = result.profile_url;
		}
	};

	/**
	 * Lets timer and loader threads hand notifyDataSetChanged to the UI thread.
	 */
	private final transient Runnable mNotifyDataChanged = new Runnable() {

		@Override
		public final void run() {
			notifyDataSetChanged();
		}
	};

	/**
	 * Set by bindView whenever a shown time needs second precision, and cleared by each refresh in
	 * run; it picks the 10 s or 60 s period.
	 */
	private Boolean mSecondPrecisionRequired = WlmApplication.getBoolean(R.bool.message_precision_in_second);

	/**
	 * Starts with no cursor; rows arrive through changeCursorAtPosition. Reads the buddy id from
	 * the first element of the "buddy" array and loads both contacts' current details.
	 */
	public ChatAdapter(final Context context, final ListView listview, final Bundle args) {
		super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		mContentResolver = context.getContentResolver();

		mListView = listview;

		mMyId = OAuthSessionManager.getMyUserId();

		// Without a signed-in user no contact is looked up and no observer is registered, so the
		// buddy id and name stay null.
		if (null == mMyId) {
			mBuddyName = mBuddyId = null;
		} else {
			mBuddyId = args.getStringArray("buddy")[0];
			mBuddyName = args.getString("xmpp_name");

			final DbUtils.UserInfo result = DbUtils.getInfoFor(mMyId, false);
			Uri uri = ContentUris.withAppendedId(ProviderConstants.CONTENT_URI_CONTACT, result.rowId);
			mMyAvatarId = result.avatar;
			mMyPresence = result.presence;
			// Observes only this contact's row (no descendants), so changes to other contacts do
			// not trigger a lookup.
			mContentResolver.registerContentObserver(uri, false, mMyContactObserver);

			final DbUtils.UserInfo buddyResult = DbUtils.getInfoFor(mBuddyId, true);
			uri = ContentUris.withAppendedId(ProviderConstants.CONTENT_URI_CONTACT, buddyResult.rowId);
			mBuddyAvatarId = buddyResult.avatar;
			mBuddyPresence = buddyResult.presence;
			mBuddyAvatarUrl=buddyResult.avatar_url;
			mBuddyFbUser=buddyResult.is_fb_contact;
			mBuddyBlocked=buddyResult.is_blocked;
			mBuddyProfileUrl=buddyResult.profile_url;
			mContentResolver.registerContentObserver(uri, false, mBuddyObserver);
		}
	}

	/**
	 * Starts the refresh timer while the chat is shown and stops it while hidden.
	 */
	public final void setUserVisibleHint(final boolean visible) {
		final ViewTreeObserver viewTreeObserver = mListView.getViewTreeObserver();
		if (viewTreeObserver != null) {
			// Removing first keeps the listener from being registered twice when visible is
			// reported repeatedly.
			viewTreeObserver.removeGlobalOnLayoutListener(this);
		}

		if (visible) {
			Logging.d("got focus", mBuddyName);
			if (viewTreeObserver != null) {
				viewTreeObserver.addOnGlobalLayoutListener(this);
			}
			// Calling it directly schedules the timer at once instead of waiting for the next
			// layout pass.
			onGlobalLayout();
		} else {
			Logging.v("lost focus", mBuddyName);
			if (mScheduledTask != null) {
				mScheduledTask.cancel();
				// purge drops the cancelled task from the timer's queue; the timer itself stays
				// alive for the next visible call.
				mScheduledTimer.purge();
				mScheduledTask = null;
			}
		}
	}

	/**
	 * Runs after every layout, including those caused by a refresh, so the timer is rescheduled
	 * whenever the precision needed by the bound rows changes.
	 */
	@Override
	public final void onGlobalLayout() {
		if (mScheduledTask != null) {
			// Already scheduled at the wanted precision: keeping it avoids restarting the period
			// on every layout.
			if (mScheduledSecondPrecision == mSecondPrecisionRequired) {
				return;
			}
			Logging.v("cancelling future", mBuddyName);
			mScheduledTask.cancel();
			mScheduledTimer.purge();
		}
		long precisionDelay;

		// Ten seconds when some shown time has second precision, otherwise one minute.
		if (mSecondPrecisionRequired) {
			precisionDelay = 10 * 1000;
		} else {
			precisionDelay = 60 * 1000;
		}

		mScheduledSecondPrecision = mSecondPrecisionRequired;
		mScheduledTask = new TimerTask() {
			@Override
			public final void run() {
				((Activity) mContext).runOnUiThread(ChatAdapter.this);
			}
		};
		// The first run also waits a full period, so nothing refreshes right after scheduling.
		mScheduledTimer.scheduleAtFixedRate(mScheduledTask, precisionDelay, precisionDelay);
	}

	/**
	 * Runs on the UI thread from the timer task, and clears the precision flag so the coming
	 * re-bind decides it again from the rows actually shown.
	 */
	@Override
	public final void run() {
		// bindView sets this back to true if any bound time still needs seconds, and the following
		// layout then keeps or switches the period.
		mSecondPrecisionRequired = false;
		try {
			if (mContext instanceof Activity) {
				((Activity) mContext).runOnUiThread(mNotifyDataChanged);
			} else {
				notifyDataSetChanged();
			}
		} catch (final Exception e) {
			// ignored
		}
	}

	/**
	 * Observers are released when the chat's fragment goes, or at the latest when the adapter is
	 * finalized.
	 */
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		mContentResolver.unregisterContentObserver(mMyContactObserver);
		mContentResolver.unregisterContentObserver(mBuddyObserver);
	}

	/**
	 * Ends the refresh timer's thread and releases the contact observers; the adapter is not used
	 * again. The layout listener went to the window's observer while the list was shown, so it is
	 * taken from there, as the cancelled timer takes no new task.
	 */
	public final void onDestroy() {
		((Activity) mContext).getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
		mScheduledTimer.cancel();
		mContentResolver.unregisterContentObserver(mMyContactObserver);
		mContentResolver.unregisterContentObserver(mBuddyObserver);
	}

	@Override
	public final Cursor swapCursor(final Cursor newCursor) {
		// A null cursor means the rows are gone, so the row-id type cache is cleared before they
		// return.
		if (null == newCursor) {
			reInitCache();
		}

		return super.swapCursor(newCursor);
	}

	public final void reInitCache() {
		mViewTypeCache.evictAll();
	}

	/**
	 * Replaces one slot of the merge cursor and returns how many rows the adapter had before, or 0
	 * if it had no cursor; callers may call it from any thread, since the notify is posted to the
	 * UI thread.
	 */
	public final int changeCursorAtPosition(final int position, final Cursor update) {
		int curCount = 0;
		if (null != mCursors) {
			final Cursor curr = super.getCursor();
			if (null != curr) {
				curCount = curr.getCount();
			}

			mCursors.updateCursor(position, update);
			// The first slot filled hands the merge cursor to the adapter; later updates change
			// its contents in place.
			if (null == curr) {
				super.changeCursor(mCursors);
			}

			if (mContext instanceof Activity) {
				((Activity) mContext).runOnUiThread(mNotifyDataChanged);
			} else {
				notifyDataSetChanged();
			}
		}

		return curCount;
	}

	/**
	 * Needs the row's type already cached by getItemViewType; first and single bubbles get the
	 * avatar layout, middle and last bubbles the plain one.
	 */
	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		ViewGroup view = null;

		final int id = cursor.getInt(COL_ROWID);

		switch (mViewTypeCache.get(id)) {
		case OUT_MIDDLE:
			view = newViewWithoutAvatar(context, parent, R.layout.chat_view_outgoing, true);
			break;

		case OUT_LAST:
			view = newViewWithoutAvatar(context, parent, R.layout.chat_view_outgoing, true);
			break;

		case OUT_FIRST:
			view = newViewWithAvatar(context, parent, R.layout.chat_view_avatar_right, true);
			break;

		case OUT_SINGLE:
			view = newViewWithAvatar(context, parent, R.layout.chat_view_avatar_right, true);
			break;

		case IN_MIDDLE:
			view = newViewWithoutAvatar(context, parent, R.layout.chat_view_incoming, false);
			break;

		case IN_LAST:
			view = newViewWithoutAvatar(context, parent, R.layout.chat_view_incoming, false);
			break;

		case IN_FIRST:
			view = newViewWithAvatar(context, parent, R.layout.chat_view_avatar_left, false);
			break;

		case IN_SINGLE:
			view = newViewWithAvatar(context, parent, R.layout.chat_view_avatar_left, false);
			break;

		case INFO_OUT:
		case PRESENCE_OUT:
			view = newInfoView(context, parent, R.layout.chat_view_info_outgoing);
			break;

		case INFO_IN:
		case PRESENCE_IN:
			view = newInfoView(context, parent, R.layout.chat_view_info_incoming);
			break;

		default:
			break;
		}

		return view;
	}

	private static ViewGroup newViewWithoutAvatar(final Context context, final ViewGroup parent,
			final int layout, final boolean isMe) {
		final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(layout, parent, false);
		final TextView content = (TextView) view.findViewById(android.R.id.content);

		newViewInner(context, content, isMe);

		// No time view is looked up, so bindView shows no time on middle and last bubbles.
		view.setTag(new ViewTag(content, null, view.findViewById(android.R.id.progress)));

		return view;
	}

	/**
	 * Not static because initAvatarView reads the instance's contact fields.
	 */
	private ViewGroup newViewWithAvatar(final Context context, final ViewGroup parent, final int layout,
			final boolean isMe) {
		final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(layout, parent, false);
		final TextView content = (TextView) view.findViewById(android.R.id.content);

		newViewInner(context, 0, content, isMe);

		final ContactDivot avatar = (ContactDivot) view.findViewById(android.R.id.icon);
		initAvatarView(avatar, isMe);

		final ViewTag tag = new ViewTag(content, (TextView) view.findViewById(R.id.time),
				view.findViewById(android.R.id.progress));
		tag.avatar = avatar;
		view.setTag(tag);

		return view;
	}

	private static void newViewInner(final Context context, final TextView content, final boolean isMe) {
		newViewInner(context, 0, content, isMe);
	}

	/**
	 * The context must be an Activity for the cast. A chatBubble of 0 keeps the layout's own
	 * background; both callers pass 0.
	 */
	private static void newViewInner(final Context context, final int chatBubble,
			final TextView content, final boolean isMe) {
		((Activity) context).registerForContextMenu(content); // must register
																// context menu
																// to texview in
																// list
		if (0 != chatBubble) {
			content.setBackgroundResource(chatBubble);
		}
		// Makes links produced by MessageParser clickable inside the bubble.
		content.setMovementMethod(LinkMovementMethod.getInstance());
		// Records on the text view whether the bubble is the user's own.
		content.setTag(R.id.tag_isme, isMe);
	}

	/**
	 * Binds the avatar with the values held at inflate time; bindView does not rebind it.
	 */
	private void initAvatarView(final ContactDivot avatar, final boolean isMe) {
		if (isMe) {
			Logging.i(mMyId, true, mMyAvatarId, mMyPresence);
			avatar.bindToContact(mMyId, true, mMyAvatarId, mMyPresence );
		} else {
			avatar.bindToContact(mBuddyId, false, mBuddyAvatarId, mBuddyPresence,
					mBuddyFbUser,mBuddyBlocked,mBuddyAvatarUrl,mBuddyProfileUrl);
		}
	}

	private static ViewGroup newInfoView(final Context context, final ViewGroup parent, final int layout) {
		final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(layout, parent, false);
		view.setTag(new ViewTag((TextView) view.findViewById(android.R.id.content), (TextView) view
				.findViewById(R.id.time), null));
		return view;
	}

	/**
	 * Does nothing on a closed cursor. Sets the text, a time for rows with a time view, and the
	 * sending indicator.
	 */
	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		if (cursor.isClosed()) {
			return;
		}

		final ViewTag tag = (ViewTag) view.getTag();

		final int position = cursor.getPosition();

		final int type = getItemViewType(position);
		final CharSequence message = getCachedSpannableMessageWithType(context, cursor, type);
		AnimatedSpannableStringBuilder.setText(tag.content, message);

		final long timestamp = cursor.getLong(COL_TIMESTAMP);
		// Stores the raw timestamp on the text view so other code holding only the view can read
		// it.
		tag.content.setTag(R.id.tag_time, timestamp);
		// The time view is null on middle and last bubbles. Or-ing 1 maps PRESENCE_OUT (10) and
		// PRESENCE_IN (11) both to 11, while INFO_OUT (8) becomes 9, so only presence rows hide
		// the time.
		if (tag.time != null) {
			// presence updates (in or out) show no time
			if ((type | 1) != ViewType.PRESENCE_IN.ordinal()) {
				tag.time.setVisibility(View.VISIBLE);
				final Pair<CharSequence, Boolean> result = UIUtils
						.formatTime(timestamp);
				tag.time.setText(result.first);
				// One row needing seconds is enough to keep the 10-second refresh.
				mSecondPrecisionRequired |= result.second;
			} else {
				tag.time.setVisibility(View.GONE);
			}
		}

		if (tag.outgoingProgress != null) {
			// The spinner stays visible until out_sent becomes positive.
			tag.outgoingProgress.setVisibility(cursor.getInt(COL_ISSENT) > 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Same text that bindView shows for the cursor's current row.
	 */
	public final CharSequence getCachedSpannableMessage(final Context context, final Cursor cursor) {
		final int position = cursor.getPosition();
		final int type = getItemViewType(position);

		return getCachedSpannableMessageWithType(context, cursor, type);
	}

	private final CharSequence getCachedSpannableMessageWithType(final Context context,
			final Cursor cursor, final int type) {

		CharSequence message;

		// Chat bubbles are parsed fresh on every bind with links enabled; only info and presence
		// rows use the text cache.
		if (0 == (VIEW_INFO_MASK & type)) {
			final String body = cursor.getString(COL_MSGBODY);
			final boolean linkify = true;
			message = MessageParser.parse(context, body, linkify, mBuddyFbUser);

		} 
		else 
		{
			final int rowId = cursor.getInt(COL_ROWID);

			message = mSpannedTextCache.get(rowId);
			if (null == message) {
				int messageType;
				
				messageType=cursor.getInt(COL_MSGTYPE);
				
				if (ViewType.INFO_IN.ordinal() == type) {

					if (XMPPLiveClient.MessageType.chat_entered.ordinal() == messageType) {
						message = context.getString(R.string.conversation_buddy_entered, mBuddyName);
					} else if (XMPPLiveClient.MessageType.chat_exited.ordinal() == messageType) {
						message = context.getString(R.string.conversation_buddy_exited, mBuddyName);
					} else {
						// Any other info message type gets an empty line, which is cached like the
						// rest.
						message = "";
					}

				} else if (ViewType.INFO_OUT.ordinal() == type) {

					if (XMPPLiveClient.MessageType.chat_entered.ordinal() == messageType) {
						message = context.getString(R.string.conversation_me_entered);
					} else if (XMPPLiveClient.MessageType.chat_exited.ordinal() == messageType) {
						message = context.getString(R.string.conversation_me_exited);
					} else {
						message = "";
					}
				} else {
					/*
					 * presence
					 */
					final int presence = cursor.getInt(COL_MSGBODY);
					
					// For presence rows the body column holds the numeric presence value, not
					// text.
					final LivePresence.VALUES vPresence = LivePresence.VALUES.valueOf(presence);
					final String label = vPresence.getLabel();
					final ImageSpan presenceImage = new ImageSpan(context, UIUtils.getPresenceIndicator(presence),
							ImageSpan.ALIGN_BASELINE);

					message = new SpannableStringBuilder(context.getString(R.string.conversation_buddy_presence_update,
							mBuddyName, label));

					// The label is taken to end the formatted string, and the icon replaces the
					// single character two places before it: for a 30-character text ending in a
					// 4-character label, startPosition is 26 and the span covers index 24.
					final int startPosition = message.length() - label.length();
					((SpannableStringBuilder) message).setSpan(presenceImage, startPosition - 2, startPosition - 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					// Going offline appends a second sentence after the icon line, copying the
					// spans into the new builder.
					if (LivePresence.VALUES.OFFLINE == vPresence) {
						message = new SpannableStringBuilder(
								message).append(context.getString(R.string.conversation_buddy_presence_offline,
								mBuddyName));
					}

				}
				// Cached by row id, so later binds skip formatting and building the ImageSpan.
				mSpannedTextCache.put(rowId, message);
			}
		}
		return message;
	}

	/**
	 * Shifting right by 2 gives 1 only for ordinals 4 to 7, the incoming chat bubbles; info and
	 * presence rows give 2.
	 */
	public boolean checkLastItemIsIncoming() {
		return 1 == (getItemViewType(mCursor.getCount() - 1) >> 2);
	}

	/**
	 * Moves the shared cursor to position. On a cache miss it also visits the neighbouring rows,
	 * leaving the cursor on a row next to position.
	 */
	@Override
	public final int getItemViewType(final int position) {
		mCursor.moveToPosition(position);

		final int id = mCursor.getInt(COL_ROWID);

		ViewType type = mViewTypeCache.get(id);
		if (null != type) {
			return type.ordinal();
		}

		final int messageType = mCursor.getInt(COL_MSGTYPE);
		final int messageDirection = mCursor.getInt(COL_ISINCOMING);

		// Presence and other non-chat rows never group, so they are typed by direction alone.
		if (messageType == XMPPLiveClient.MessageType.presence_update.ordinal()) {
			type = (0 == messageDirection) ? ViewType.PRESENCE_OUT : ViewType.PRESENCE_IN;
			mViewTypeCache.put(id, type);
			return type.ordinal();
		}

		if (messageType != XMPPLiveClient.MessageType.chat.ordinal()) {
			type = (0 == messageDirection) ? ViewType.INFO_OUT : ViewType.INFO_IN;
			mViewTypeCache.put(id, type);
			return type.ordinal();
		}

		// Example: an incoming message at 130000 ms after one at 100000 ms is 30000 ms later,
		// within 60000, so it is not first; if the next comes at 200000 ms (70000 later) it is
		// last, giving 4+0+1 = 5, IN_LAST.
		final long firstStamp = mCursor.getLong(COL_TIMESTAMP);
		final boolean atEnd = mCursor.isLast();
		final boolean isLast;
		final boolean isFirst;

		final boolean prev;

		if (mCursor.isFirst()) {
			isFirst = true;
			prev = false;
		} else {
			mCursor.moveToPrevious();
			prev = mCursor.getInt(COL_MSGTYPE) == XMPPLiveClient.MessageType.chat.ordinal()
					&& mCursor.getInt(COL_ISINCOMING) == messageDirection;
			if (prev) {
				final long prevStamp = mCursor.getLong(COL_TIMESTAMP);
				// A gap of exactly 60 seconds still continues the run, since only a larger gap
				// starts a new one.
				isFirst = firstStamp - prevStamp > CHAT_AGGREGATE_DELAY;
			} else {
				isFirst = true;
			}
		}

		if (atEnd) {
			isLast = true;
		} else {
			mCursor.moveToPosition(position + 1);

			final boolean next = (mCursor.getInt(COL_MSGTYPE) == XMPPLiveClient.MessageType.chat
					.ordinal() && mCursor.getInt(COL_ISINCOMING) == messageDirection);
			
			if (next) {
				final long nextStamp = mCursor.getLong(COL_TIMESTAMP);
				isLast = nextStamp - firstStamp > CHAT_AGGREGATE_DELAY;
			} else {
				isLast = true;
			}
		}

		// Relies on the incoming column being 0 or 1; any other value would index past the eight
		// chat types.
		final int number = (messageDirection << 2) + (isFirst ? 2 : 0) + (isLast ? 1 : 0);

		type = ViewType.values()[number];
		mViewTypeCache.put(id, type);

		return number;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	public final void registerHistoryListener(final HistoryWatcher listener) {
		mHistoryWatcher = listener;
	}

	/**
	 * Smiley animations run only while the list is idle.
	 */
	@Override
	public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
		MessageParser.setAnimRunning(AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState);
	}

	/**
	 * Fires on every scroll callback while slot 0 is empty, the first visible row is within twice
	 * the visible count of the top, and at least 200 rows are loaded: with 10 rows visible, row 15
	 * with 250 loaded triggers it.
	 */
	@Override
	public final void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		if (null != mHistoryWatcher && mCursors.isNullAt(0)
				&& firstVisibleItem < (2 * visibleItemCount) && totalItemCount >= 200) {
			mHistoryWatcher.onOldHistoryNeeded();
		}
	}

	/**
	 * Rows moving to the scrap heap and rows removed from the list are released the same way.
	 */
	@Override
	public final void onMovedToScrapHeap(final View view) {
		onItemRemoved(view);
	}

	@Override
	public final void onChildViewRemoved(@SuppressWarnings("unused") final View parent, final View child) {
		onItemRemoved(child);
	}

	@Override
	public final void onChildViewAdded(@SuppressWarnings("unused") final View parent,
			@SuppressWarnings("unused") final View child) {
		// nothing to do
	}

	/**
	 * Stops smiley animation updates on the text view and releases the avatar binding; views
	 * without a holder are skipped.
	 */
	private static final void onItemRemoved(final View view) {
		final ViewTag holder = (ViewTag) view.getTag();
		if (holder != null) {
			if (holder.content != null) {
				AnimatedSpannableStringBuilder.stopWatching(holder.content);
			}
			if (holder.avatar != null) {
				holder.avatar.unBind();
			}
		}
	}
}
