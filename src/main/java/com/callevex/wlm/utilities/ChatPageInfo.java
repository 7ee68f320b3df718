/*
 * Holds one chat page's id and buddy list, and at construction reads from the contact roster
 * whether the first buddy is a Facebook contact and their profile URL. makeArgs packs the id,
 * buddies, display names and Facebook flag into a Bundle, and the ChatFragment is attached
 * afterwards. markMeEntered and markBuddyEntered each insert a chat_entered message, but only when
 * history reports the chat as closed. Before inserting, each deletes the buddy's newest message if
 * that is an entered marker with a different incoming value.
 */
package com.callevex.wlm.utilities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.MessengerProvider;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.fragment.ChatFragment;

public final class ChatPageInfo
{
	private final long chatId;
	private final String chatIdString;
	private final String[] buddies;
	private String displayNames;
	private int mState;
	private boolean mIsNewlyCreated;
	private ChatFragment fragment;
	private boolean mIsFbChat;
	private String mProfileUrl;

	/**
	 * The id must be numeric or parseLong throws, and the roster query runs on the calling thread;
	 * getBuddy reads buddies[0], so the parsed list needs at least one entry.
	 */
	public ChatPageInfo(final String chatId, final String buddy)
	{
		chatIdString = chatId;
		this.chatId = Long.parseLong(chatId);
		buddies = DbUtils.parseBuddies(buddy);

		final Cursor c = WlmApplication.getInstance().getContentResolver().query(
						ProviderConstants.CONTENT_URI_CONTACT_ROSTER,
						new String[]{"is_fb_contact", "profile_url"},
						"user_id= ?",
						new String[] {getBuddy()},
						null);
		if (c != null)
		{
			try
			{
				// With no roster row for the buddy, the flag stays false and the profile URL stays
				// null.
				if (c.moveToFirst())
				{
					mIsFbChat = c.getInt(0) != 0;
					mProfileUrl = c.getString(1);
				}
			}
			finally
			{
				c.close();
			}
		}
	}

	public ChatPageInfo(final String chatId, final String buddy, final int state, final boolean newlyCreated)
	{
		this(chatId, buddy);
		mState = state;
		mIsNewlyCreated = newlyCreated;
	}

	/**
	 * The cursor must already sit on a row holding _id and buddy_list, since getColumnIndexOrThrow
	 * throws when a column is missing.
	 */
	public ChatPageInfo(final Cursor c)
	{
		this(c.getString(c
						.getColumnIndexOrThrow("_id")),
						c.getString(c
										.getColumnIndexOrThrow("buddy_list")));
	}
	
	@Override
	public boolean equals(final Object o)
	{
		// Equality compares only the numeric chat id and ignores every other field.
		return ((ChatPageInfo) o).chatId == chatId;
	}
	
	public String getBuddiesDisplay()
	{
		// Display names are built once on first use and then cached.
		if (displayNames == null)
		{
			displayNames = DbUtils.getDisplayNames(buddies);
		}
		return displayNames;
	}
	
	public int getState()
	{
		return mState;
	}

	public boolean isNewlyCreated()
	{
		return mIsNewlyCreated;
	}
	
	public final ChatFragment getFragment()
	{
		return fragment;
	}
	
	public final void setFragment(final ChatFragment fragment)
	{
		this.fragment = fragment;
	}
	
	public Bundle makeArgs()
	{
		final Bundle b = new Bundle(4);
		b.putLong("chat_id", chatId);
		b.putStringArray("buddy", buddies);
		if (displayNames == null)
		{
			//Force creation of this field to be passed to bundle
			getBuddiesDisplay();
		}
		b.putString("xmpp_name", displayNames);

		b.putBoolean("is_fb_contact", mIsFbChat);
		return b;
	}

	@Override
	public String toString()
	{
		return
						"chatId: " + chatIdString
						+ ", buddy: " + TextUtils.join(", ", buddies)
						+ ", state: " + mState
						+ ", newlyCreated: " + mIsNewlyCreated;
	}

	public long getChatId()
	{
		return chatId;
	}

	public String getChatIdString()
	{
		return chatIdString;
	}

	public final boolean isFbChat()
	{
		return mIsFbChat;
	}

	public final String getProfileUrl()
	{
		return mProfileUrl;
	}

	public String getBuddy()
	{
		return buddies[0];
	}

	public String getBuddyJid()
	{
		// A Facebook buddy gets the Facebook JID form and anyone else the plain one.
		return mIsFbChat ? XmppUtils.makeXmppFbJid(getBuddy()) : XmppUtils.makeXmppJid(getBuddy());
	}

	public String getBuddyString()
	{
		return DbUtils.joinBuddies(buddies);
	}

	public void markMeEntered(final String owner)
	{
		Logging.v("execute new AsyncTask");
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(final Void... params)
			{
				// The history check and insert run after a one-second pause on the AsyncTask
				// worker thread, not on the caller's thread.
				SystemClock.sleep(1000L);

				final ContentResolver cr = WlmApplication.getResolver();
				//First check if chat is closed:
				final String chatIdString = String.valueOf(ChatPageInfo.this.chatId);
				if (DbUtils.isChatClosedInHistory(cr, chatIdString))
				{
					final String buddy = getBuddyJid();
					//When we mark me entered, remove buddy entered info:
					ChatPageInfo.removeDuplicateEnterInfo(cr, buddy, 1 /*incoming*/, mIsFbChat);

					Logging.i("mark me entered", chatIdString);
					// Writes an outgoing, already-read row with out_sent null, the current time
					// and the caller's owner.
					final ContentValues cv = new ContentValues(8);
					cv.put("chat_id", chatIdString);
					cv.put("buddy", buddy);
					cv.put("incoming", false);
					cv.putNull("out_sent");
					cv.put("in_read", "1");
					cv.put("timestamp", System.currentTimeMillis());
					cv.put("type", XMPPLiveClient.MessageType.chat_entered.ordinal());
					cv.put("owner", owner);
					cr.insert(MessengerProvider.getUriForOutgoingMessage(chatIdString), cv);
				}
				return null;
			}
		}.execute();
	}

	public void markBuddyEntered(final ContentValues contentValues)
	{
		final ContentResolver cr = WlmApplication.getResolver();
		// Unlike markMeEntered, this runs synchronously on the caller's thread; the caller
		// supplies the message values, and this method only adds the type to that same object.
		if (DbUtils.isChatClosedInHistory(cr, chatIdString))
		{
			removeDuplicateEnterInfo(cr, getBuddyJid(), 0 /*incoming*/, mIsFbChat);
			contentValues.put("type", XMPPLiveClient.MessageType.chat_entered.ordinal());
			cr.insert(MessengerProvider.getUriForIncomingMessage(null), contentValues);
		}
	}

	/**
	 * Only the buddy's newest message is examined. markMeEntered passes 1, so a newest entered row
	 * stored with incoming 0 is deleted. markBuddyEntered passes 0, which deletes a newest entered
	 * row whose incoming is non-zero.
	 */
	private static void removeDuplicateEnterInfo(final ContentResolver cr, final String buddy, final int incoming, final boolean fbChat)
	{
		//1st get last message:
		final Cursor c = cr.query(ProviderConstants.CONTENT_URI_MESSAGES,
						new String[]{"type", "incoming", "_id"},
						"buddy = ?",
						new String[]{fbChat ? XmppUtils.makeXmppFbJid(buddy) : XmppUtils.makeXmppJid(buddy)},
						"timestamp DESC LIMIT 1");
		if (c.moveToFirst() && c.getInt(0) == XMPPLiveClient.MessageType.chat_entered.ordinal() && c.getInt(1) != incoming)
		{
			cr.delete(ProviderConstants.CONTENT_URI_MESSAGES,
							"_id = ?",
							new String[]{c.getString(2)});
		}
		c.close();
	}
}
