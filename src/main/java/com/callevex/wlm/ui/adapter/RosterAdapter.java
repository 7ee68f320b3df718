/*
 * Turns two loader cursors, the open chats and the roster contacts, into one flat list of rows,
 * then binds each row as a header, a total, a chat or a contact view. When a loader delivers,
 * onLoadFinished stores its cursor and calls notifyDataSetChanged, which rebuilds mRows before the
 * list redraws. Every positional method reads mRows, so the rows must be rebuilt whenever either
 * cursor changes. Each item row keeps the index of its section header, and the pinned header uses
 * that index. prepareCursorLoadersFor must run before any data appears; onDestroy undoes it.
 */
package com.callevex.wlm.ui.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.ThrottledLoader;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.CheckableContactItem;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.ui.widget.PinnedHeaderListView;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jivesoftware.smack.packet.Presence;

/**
 * The contact list: the open chats, then the favourite contacts, then the other contacts by group,
 * each section under a header, with the number of contacts on top when configured. Chats
 * and contacts come from two loaders. A tap on a row opens its chat in the main screen; in
 * checkable mode the rows are checked instead.
 */
public class RosterAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		LoaderManager.LoaderCallbacks<Cursor>, PinnedHeaderListView.PinnedHeaderAdapter, View.OnClickListener,
		CheckableContactItem.OnCheckedChangeListener {

	/**
	 * Only the contacts loader calls this, once per delivery; a null cursor is reported as 0.
	 */
	public interface onLoadFinishedListener {
		/**
		 * The contacts were loaded, count of them.
		 */
		void onLoadFinished(int count);
	}

	/**
	 * These values are also the view types returned by getItemViewType, so they must stay within 0
	 * to 3 to match getViewTypeCount. isEnabled relies on chat and contact being the two highest.
	 */
	private static final int TYPE_HEADER = 0, TYPE_TOTAL = 1, TYPE_CHAT = 2, TYPE_CONTACT = 3;

	/**
	 * Any chat whose state is not CLOSEDONUI is listed, whatever its other state.
	 */
	private static final String CHATS_SELECTION = "chat_state != ?";
	private static final String[] CHATS_ARGS = { ChatState.CLOSEDONUI.toString() };

	/**
	 * Pending friend requests and my own row are not contacts of the list.
	 */
	private static final String CONTACTS_SELECTION = "(owner = ? OR owner = ?) AND live_presence < ? AND NOT is_me AND subscription != ?";
	/**
	 * Sections follow each other in this order: favourites, then groups; online contacts first.
	 */
	private static final String CONTACTS_ORDER = "is_favorite DESC, group_name ASC, live_presence ASC, xmpp_name ASC, name ASC";

	/**
	 * Selection arguments of the contacts loader, read again at each reload: [0] the Live owner,
	 * [1] the Facebook owner or "0", [2] the presence ordinal below which contacts are shown, [3]
	 * the subscription of pending friend requests.
	 */
	public final String[] mRosterArgs;

	private final Activity mContext;
	private final boolean mCheckable;
	private final boolean mShowTotal;
	private final LayoutInflater mInflater;
	private final ContentResolver mResolver;

	/**
	 * Kept so that onDestroy can destroy the loaders; it is null until prepareCursorLoadersFor
	 * runs.
	 */
	private LoaderManager mLoaderManager;
	/**
	 * Both cursors belong to their loaders and the adapter never closes them; each is null before
	 * its first delivery and after a reset.
	 */
	private Cursor mChats;
	private Cursor mContacts;
	/** user ids with unread messages */
	private final HashSet<String> mUnread = new HashSet<String>();
	/**
	 * Rebuilt from scratch by buildRows, and the list position is the index into it.
	 */
	private final ArrayList<Row> mRows = new ArrayList<Row>();
	/** chat id to true, or user id to false */
	private final HashMap<String, Boolean> mCheckedIds = new HashMap<String, Boolean>();

	/**
	 * Starts true and changes only through setLoading; the adapter never sets it itself.
	 */
	private boolean mLoading = true;
	private onLoadFinishedListener mOnLoadFinishedListener;
	private CheckableContactItem.OnCheckedChangeListener mOnCheckedChangeListener;

	/**
	 * One line of the list.
	 */
	private static final class Row {
		/**
		 * One of the TYPE_ constants.
		 */
		final int type;
		/** cursor position of a chat or contact; number of rows of a header or the total */
		int value;
		/** index of the section header (a header's own), -1 for the total */
		final int header;
		/** header label: a plurals id, or 0 for the group named by group */
		final int plural;
		final String group;

		Row(final int type, final int value, final int header, final int plural, final String group) {
			this.type = type;
			this.value = value;
			this.header = header;
			this.plural = plural;
			this.group = group;
		}
	}

	/**
	 * The hide-offline preference is read only here, so a changed preference takes effect only
	 * with a new adapter.
	 */
	public RosterAdapter(final Activity context, final boolean checkable) {
		mContext = context;
		mCheckable = checkable;
		mInflater = LayoutInflater.from(context);
		mResolver = context.getContentResolver();
		mShowTotal = context.getResources().getBoolean(R.bool.show_total_roster_header);
		// Hiding offline contacts shows only those below OFFLINE; otherwise all but ERROR.
		final boolean hideOffline = PreferencesManager.getBoolean(R.string.preference_general_hideoffline_k,
				R.bool.preference_general_hideoffline);
		// A contact passes the selection only if its live_presence ordinal is below the third
		// argument. Slot 0 stays null until prepareCursorLoadersFor fills it.
		mRosterArgs = new String[] { null, "0",
				String.valueOf((hideOffline ? LivePresence.VALUES.OFFLINE : LivePresence.VALUES.ERROR).ordinal()),
				String.valueOf(Presence.Type.subscribe.ordinal()) };
	}

	public void setOnLoadFinishedListener(final onLoadFinishedListener listener) {
		mOnLoadFinishedListener = listener;
	}

	public void setOnCheckedChangeListener(final CheckableContactItem.OnCheckedChangeListener listener) {
		mOnCheckedChangeListener = listener;
	}

	public void setLoading(final boolean loading) {
		mLoading = loading;
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Checked rows: chat id to true for a chat, user id to false for a contact.
	 */
	public Map<String, Boolean> getCheckedIds() {
		return mCheckedIds;
	}

	/**
	 * Starts both loaders for this owner. A new owner restarts them, since their queries depend
	 * on it.
	 */
	public void prepareCursorLoadersFor(final LoaderManager loaderManager, final String owner) {
		// owner must not be null. On the first call slot 0 is still null, so equals returns false
		// and both loaders are restarted.
		final boolean newOwner = !owner.equals(mRosterArgs[0]);
		mRosterArgs[0] = owner;
		mLoaderManager = loaderManager;
		// restartLoader drops the old loader and its data. initLoader reuses a loader that already
		// exists with this id, and the data it has delivered, for example after the activity is
		// recreated.
		if (newOwner) {
			loaderManager.restartLoader(R.id.loader_rosterfragment_chats, null, this);
			loaderManager.restartLoader(R.id.loader_rosterfragment_contacts, null, this);
		} else {
			loaderManager.initLoader(R.id.loader_rosterfragment_chats, null, this);
			loaderManager.initLoader(R.id.loader_rosterfragment_contacts, null, this);
		}
	}

	/**
	 * Clearing the listeners stops callbacks from reaching a screen that is going away.
	 */
	public void onDestroy() {
		mOnLoadFinishedListener = null;
		mOnCheckedChangeListener = null;
		if (mLoaderManager != null) {
			mLoaderManager.destroyLoader(R.id.loader_rosterfragment_chats);
			mLoaderManager.destroyLoader(R.id.loader_rosterfragment_contacts);
		}
	}

	/* Loaders */

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Any id other than the chats id builds the contacts loader.
		final ThrottledLoader loader;
		if (id == R.id.loader_rosterfragment_chats) {
			loader = new ThrottledLoader(mContext, ProviderConstants.CONTENT_URI_CHAT,
					RosterItemViewTag.TABLE_CONTACT_PROJECTION_CHAT, CHATS_SELECTION, CHATS_ARGS, "_id ASC");
			// Unread messages are shown on the chats, so they reload them.
			loader.setMonitoringUri(ProviderConstants.CONTENT_URI_IMDB_MESSAGES);
		} else {
			// mRosterArgs itself, so that a reload uses its current values.
			loader = new ThrottledLoader(mContext, ProviderConstants.CONTENT_URI_CONTACT_ROSTER,
					RosterItemViewTag.TABLE_CONTACT_PROJECTION_NORMAL, CONTACTS_SELECTION, mRosterArgs, CONTACTS_ORDER);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		if (loader.getId() == R.id.loader_rosterfragment_chats) {
			mChats = data;
			// The unread set must be filled before the rows are rebuilt, because bindChat reads it
			// while binding.
			loadUnread();
			notifyDataSetChanged();
		} else {
			mContacts = data;
			notifyDataSetChanged();
			if (mOnLoadFinishedListener != null) {
				mOnLoadFinishedListener.onLoadFinished(data == null ? 0 : data.getCount());
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// A reset only drops that cursor; the rebuild then leaves out the rows that came from it.
		if (loader.getId() == R.id.loader_rosterfragment_chats) {
			mChats = null;
		} else {
			mContacts = null;
		}
		notifyDataSetChanged();
	}

	/**
	 * Fills mUnread with the user id parsed from each "buddy" value. A null cursor leaves the set
	 * empty, and the cursor is closed even if the column is missing.
	 */
	private void loadUnread() {
		mUnread.clear();
		final Cursor c = DbUtils.getUnreadCounters();
		if (c != null) {
			try {
				final int colBuddy = c.getColumnIndexOrThrow("buddy");
				while (c.moveToNext()) {
					mUnread.add(XmppUtils.parseName(c.getString(colBuddy)));
				}
			} finally {
				c.close();
			}
		}
	}

	/* Rows */

	@Override
	public void notifyDataSetChanged() {
		// The rows are rebuilt before super notifies, so the list reads the new getCount and
		// getView.
		buildRows();
		super.notifyDataSetChanged();
	}

	/**
	 * Worked example with the total shown, 2 chats, 1 favourite contact and 2 contacts in group
	 * "work": total(3), chats header(2), chat 0, chat 1, favourites header(1), contact 0, work
	 * header(2), contact 1, contact 2, giving nine rows.
	 */
	private void buildRows() {
		mRows.clear();
		// A closed contacts cursor counts as empty, just like a null one.
		final int contacts = mContacts == null || mContacts.isClosed() ? 0 : mContacts.getCount();
		// The total counts contacts only; chats are not included.
		if (mShowTotal && contacts > 0) {
			mRows.add(new Row(TYPE_TOTAL, contacts, -1, 0, null));
		}
		if (mChats != null && !mChats.isClosed() && mChats.getCount() > 0) {
			final int header = addHeader(R.plurals.rosterChats, null);
			for (int i = 0; i < mChats.getCount(); i++) {
				addItem(TYPE_CHAT, i, header);
			}
		}
		// Starting at -1 forces a header before the first contact.
		int header = -1;
		for (int i = 0; i < contacts; i++) {
			mContacts.moveToPosition(i);
			final boolean starred = mContacts.getInt(RosterItemViewTag.colStarred) != 0;
			final int plural = starred ? R.plurals.rosterStarredContacts : 0;
			final String group = starred ? null : mContacts.getString(RosterItemViewTag.colGroup);
			// the cursor is sorted by section, so a new section starts where the key changes
			if (header < 0 || mRows.get(header).plural != plural || !TextUtils.equals(mRows.get(header).group, group)) {
				header = addHeader(plural, group);
			}
			addItem(TYPE_CONTACT, i, header);
		}
	}

	/**
	 * A header points to its own index, and its count starts at 0; addItem raises it.
	 */
	private int addHeader(final int plural, final String group) {
		final int index = mRows.size();
		mRows.add(new Row(TYPE_HEADER, 0, index, plural, group));
		return index;
	}

	/**
	 * header must be an index already in mRows, as returned by addHeader.
	 */
	private void addItem(final int type, final int position, final int header) {
		mRows.add(new Row(type, position, header, 0, null));
		mRows.get(header).value++;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(final int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so they change whenever the rows are rebuilt.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(final int position) {
		return mRows.get(position).type;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(final int position) {
		// Only chat and contact rows can be selected; headers and the total cannot.
		return mRows.get(position).type >= TYPE_CHAT;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		final Row row = mRows.get(position);
		switch (row.type) {
		case TYPE_HEADER:
			if (view == null) {
				view = mInflater.inflate(R.layout.roster_group, parent, false);
			}
			bindHeader(view, row);
			break;
		case TYPE_TOTAL:
			if (view == null) {
				view = mInflater.inflate(R.layout.roster_list_total_contacts, parent, false);
			}
			((TextView) view.findViewById(R.id.totalContactsText)).setText(mContext.getResources().getQuantityString(
					R.plurals.rosterTotalContacts, row.value, Integer.valueOf(row.value)));
			break;
		default:
			// Chats and contacts are separate view types, so a recycled view always carries the
			// tag built for its own kind.
			final boolean chat = row.type == TYPE_CHAT;
			if (view == null) {
				view = newItemView(chat, parent);
			}
			if (chat) {
				bindChat(view, row.value);
			} else {
				bindContact(view, row.value);
			}
			break;
		}
		return view;
	}

	/**
	 * Checkable rows report check changes; plain rows report clicks. A close button also reports
	 * to onClick, which tells it apart from a row by its String tag.
	 */
	private View newItemView(final boolean chat, final ViewGroup parent) {
		final View view;
		if (mCheckable) {
			final CheckableContactItem item = new CheckableContactItem(mContext, chat);
			item.setOnCheckedChangeListener(this);
			view = item;
		} else {
			view = mInflater.inflate(chat ? R.layout.roster_item_chat : R.layout.roster_item_contact, parent, false);
			view.setOnClickListener(this);
		}
		final RosterItemViewTag tag = new RosterItemViewTag(view, chat);
		if (tag.closeChatButton != null) {
			tag.closeChatButton.setOnClickListener(this);
		}
		view.setTag(tag);
		return view;
	}

	/**
	 * The label of the section and how many rows it has; a plurals label holds the number itself.
	 */
	private void bindHeader(final View view, final Row header) {
		// Example: a group header whose group is the name "work" wrapped in separators, holding 2
		// rows, shows "work" and "2". A null or blank group shows the no-group label. A plurals
		// header sets the count to null, which empties that text.
		final Resources res = mContext.getResources();
		final CharSequence name;
		final String count;
		if (header.plural != 0) {
			name = res.getQuantityString(header.plural, header.value, Integer.valueOf(header.value));
			count = null;
		} else {
			// stored as ";name;"
			final String group = header.group == null ? "" : header.group.replace(ProviderConstants.GROUP_SEPARATOR,
					" ").trim();
			name = group.length() == 0 ? res.getString(R.string.native_category_nogroup) : group;
			count = String.valueOf(header.value);
		}
		((TextView) view.findViewById(R.id.roster_group_name)).setText(name);
		((TextView) view.findViewById(R.id.roster_group_count)).setText(count);
	}

	private void bindContact(final View view, final int position) {
		final Cursor c = mContacts;
		// row.value is a position in the cursor the rows were built from, so it holds only while
		// mContacts is still that cursor.
		c.moveToPosition(position);
		final RosterItemViewTag tag = (RosterItemViewTag) view.getTag();
		final String userId = c.getString(RosterItemViewTag.colUserId);
		final boolean fb = c.getInt(RosterItemViewTag.colFbContact) != 0;
		final int presence = c.getInt(RosterItemViewTag.colPresence);

		tag.contactName.setText(MessageParser.parseSmiley(mContext, DbUtils.getDisplayName(c,
				RosterItemViewTag.colXmppName, RosterItemViewTag.colRestName, RosterItemViewTag.colUserId), fb));
		tag.contactMood.setText(MessageParser.parseSmiley(mContext, c.getString(RosterItemViewTag.colMood), fb));
		tag.avatar.bindToContact(userId, false, c.getInt(RosterItemViewTag.colAvatar), presence, fb,
				c.getInt(RosterItemViewTag.colBlocked) != 0, c.getString(RosterItemViewTag.colAvatarUrl),
				c.getString(RosterItemViewTag.colProfileUrl));
		// binding the same contact again keeps the old presence
		tag.avatar.setBackgroundPresence(presence);
		tag.avatar.setImageLevel(c.getInt(RosterItemViewTag.colStarred) != 0 ? ContactDivot.OVERLAY_FAVORITE
				: ContactDivot.OVERLAY_IDLE);
		if (mCheckable) {
			restoreChecked(view, userId);
		}
	}

	/**
	 * The first buddy in the list decides the avatar, the unread mark and the favourite overlay;
	 * the name shows every buddy.
	 */
	private void bindChat(final View view, final int position) {
		mChats.moveToPosition(position);
		final RosterItemViewTag tag = (RosterItemViewTag) view.getTag();
		final String chatId = mChats.getString(RosterItemViewTag.colChatId);
		final String buddies = mChats.getString(RosterItemViewTag.colChatBuddyList);
		final String buddy = DbUtils.parseBuddies(buddies)[0];
		final DbUtils.UserInfo info = DbUtils.getInfoFor(buddy, true);
		final boolean unread = mUnread.contains(buddy);

		tag.contactName.setText(MessageParser.parseSmiley(mContext, DbUtils.getDisplayNames(buddies),
				info.is_fb_contact));
		// Some chat layouts have no last-message view.
		if (tag.contactLastMessage != null) {
			tag.contactLastMessage.setFbChat(info.is_fb_contact);
			tag.contactLastMessage.initObject(chatId);
			tag.contactLastMessage.setTextColor(unread);
		}
		tag.avatar.bindToContact(buddy, false, info.avatar, info.presence, info.is_fb_contact, info.is_blocked,
				info.avatar_url, info.profile_url);
		tag.avatar.setBackgroundPresence(info.presence);
		if (unread) {
			tag.avatar.setImageLevel(info.is_favorite ? ContactDivot.OVERLAY_FAVORITE_NEW : ContactDivot.OVERLAY_NEW);
		} else {
			tag.avatar.setImageLevel(info.is_favorite ? ContactDivot.OVERLAY_FAVORITE_CHAT : ContactDivot.OVERLAY_CHAT);
		}
		if (tag.closeChatButton != null) {
			// onClick reads this chat id back from the button's tag.
			tag.closeChatButton.setTag(chatId);
		}
		if (mCheckable) {
			restoreChecked(view, chatId);
		}
	}

	/* Checkable mode */

	private void restoreChecked(final View view, final String key) {
		// The key is stored under tag_ID for onCheckedChanged. The check is restored from
		// mCheckedIds, because a recycled view would otherwise still show the previous row's
		// check.
		view.setTag(R.id.tag_ID, key);
		((CheckableContactItem) view).restoreCheckedState(mCheckedIds.containsKey(key));
	}

	@Override
	public void onCheckedChanged(final CheckableContactItem view, final boolean isChecked) {
		final String key = (String) view.getTag(R.id.tag_ID);
		if (isChecked) {
			// True marks a chat and false a contact, as getCheckedIds describes.
			mCheckedIds.put(key, Boolean.valueOf(view.isChat()));
		} else {
			mCheckedIds.remove(key);
		}
		if (mOnCheckedChangeListener != null) {
			mOnCheckedChangeListener.onCheckedChanged(view, isChecked);
		}
	}

	/* Clicks */

	@Override
	public void onClick(final View v) {
		// Row views carry a RosterItemViewTag; close buttons carry the chat id as a String.
		final Object tag = v.getTag();
		if (tag instanceof RosterItemViewTag) {
			// a row: its chat opens in the main screen
			final String buddy = ((RosterItemViewTag) tag).avatar.getBoundUser();
			// Nothing opens unless the adapter runs inside MessengerActivity and the avatar is
			// bound to a user.
			if (buddy != null && mContext instanceof MessengerActivity) {
				((MessengerActivity) mContext).displayChat(buddy);
			}
		} else if (tag instanceof String) {
			// the close button of a chat row
			final ChatPageInfo chat = DbUtils.getChat(mResolver, (String) tag);
			if (chat != null) {
				// A Facebook chat is closed under the Facebook session owner; any other chat is
				// closed under the Live owner in slot 0.
				DbUtils.closeChat(mResolver, chat.getChatIdString(), chat.isFbChat() ? SessionStore.getOwner(mContext)
						: mRosterArgs[0]);
			}
		}
	}

	/* Pinned header */

	@Override
	public int getPinnedHeaderState(final int position) {
		// The total row has header -1 and so has no pinned header, and neither does a position
		// past the end.
		if (position >= mRows.size() || mRows.get(position).header < 0) {
			return PINNED_HEADER_GONE;
		}
		// When the next row starts a new section, the pinned header is pushed up so that it slides
		// away.
		return position + 1 < mRows.size() && mRows.get(position + 1).type == TYPE_HEADER ? PINNED_HEADER_PUSHED_UP
				: PINNED_HEADER_VISIBLE;
	}

	@Override
	public void configurePinnedHeader(final View header, final int position) {
		// Binds the header of the section that holds this row; a header row's header is itself.
		bindHeader(header, mRows.get(mRows.get(position).header));
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount) {
		// Only a PinnedHeaderListView has a pinned header to move.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	/**
	 * Scroll state changes need no work here.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
	}
}
