/*
 * Android service that owns one FacebookChatConnection, logs it in on each start, and turns
 * incoming XMPP presences and chat messages into content-provider rows, broadcasts, status-bar
 * notifications and toasts. onCreate registers three broadcast receivers (power saving, outgoing
 * chat states, connectivity) and an observer on the IMDB messages URI, and onDestroy undoes them
 * and disconnects. Presences go through processPresenceReceived into notifyPresenceUpdate, and
 * messages go through processMessageChat. Either path may queue one pending toast that run() later
 * shows on the main thread. sendPendingMessages resends unsent outgoing rows and marks the ones
 * that went out.
 */
package com.callevex.wlm.facebook.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.MessengerProvider;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.ChatStateNotification;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.DisplayToast;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utility;
import com.callevex.wlm.utilities.Utils;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Service holding the Facebook chat connection and processing incoming presences and messages.
 */
public final class FacebookService extends Service implements Runnable {
	/**
	 * The broadcast carries a boolean 'power_saving' extra, which is forwarded to the server as a
	 * PowerSaving packet only while the connection is authenticated.
	 */
	public static final String POWER_SAVING_ACTION = "com.callevex.wlm.intent.action.POWER_SAVING";
	public static final String FB_CHAT_STATE_NOTIFICATIONS_ACTION = "com.callevex.wlm.intent.action.FB_CHAT_STATE_NOTIFICATIONS";

	/** Current connection */
	private FacebookChatConnection mConnection = null;
	/**
	 * Set in onCreate and used for every provider query, insert, update and delete in this
	 * service.
	 */
	private ContentResolver mContentResolver = null;

	// Notification

	private long mLastToast = 0;
	/**
	 * Pending toast data as {fromXmppJid, fromCID, fromName, text}. It is non-null while a toast
	 * is scheduled, and run() clears it after showing the toast, so at most one toast is queued at
	 * a time.
	 */
	private Object[] mPendingToast = null;
	/**
	 * Picks the layout that run() inflates: the message layout with a title when true, the
	 * presence layout otherwise.
	 */
	private boolean mPendingToastIsMessage = false;

	/**
	 * Runs on the main-thread handler whenever the IMDB messages URI changes. It cancels the
	 * new-message notification once the unread counters query returns zero rows; a null cursor
	 * leaves the notification alone.
	 */
	private final ContentObserver mUnreadCountObserver = new ContentObserver(Utils.getMainThreadHandler()) {
		@Override
		public final void onChange(final boolean selfChange) {
			final Cursor counters = DbUtils.getUnreadCounters();
			if (counters != null) {
				try {
					if (counters.getCount() == 0) {
						final NotificationManager notificator = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
						notificator.cancel(R.id.notification_newMessage);
					}
				} finally {
					counters.close();
				}
			}
		};
	};

	private final BroadcastReceiver mPowerSavingReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			try {
				Logging.i("Receive intent", intent);
				if ((intent != null) && POWER_SAVING_ACTION.equals(intent.getAction()) && mConnection != null && mConnection.isAuthenticated()) {
					// The extra defaults to false when it is absent.
					mConnection.sendPacket(new PowerSaving(intent.getBooleanExtra("power_saving", false)));
				}
			} catch (final Exception ex) {
				Logging.printException(ex);
			}
		}
	};

	/**
	 * Relays an app-wide chat-state broadcast to a buddy as a ChatStateNotification. 'chat_state'
	 * is an ordinal of ChatStateNotification.Type and defaults to active; 'chat_to' is the
	 * recipient. Unlike the power-saving receiver, this one checks only that a connection exists,
	 * not that it is authenticated.
	 */
	private final BroadcastReceiver mChatComposingReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			try {
				Logging.i("Receive intent", intent);
				if ((intent != null) && FB_CHAT_STATE_NOTIFICATIONS_ACTION.equals(intent.getAction()) && mConnection != null) {
					final ChatStateNotification state = new ChatStateNotification(intent.getIntExtra("chat_state", ChatStateNotification.Type.active.ordinal()));
					state.setFrom(mConnection.getUser());
					state.setTo(intent.getStringExtra("chat_to"));
					mConnection.sendPacket(state);
				}
			} catch (final Exception ex) {
				Logging.printException(ex);
			}
		}
	};

	/**
	 * Passes every connectivity-change intent straight to the connection. Intents that arrive
	 * while mConnection is null are dropped.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (mConnection != null) {
				mConnection.connectivityChange(intent);
			}
		};
	};

	@Override
	public final IBinder onBind(final Intent intent) {
		// Do not allow binding
		return null;
	}

	@Override
	public final void onCreate() {
		try {
			super.onCreate();
			// Receivers are registered before the connection is created. Each receiver checks
			// mConnection for null, so broadcasts that arrive this early are ignored.
			bind();
			mContentResolver = getContentResolver();
			mConnection = new FacebookChatConnection(this);
			mContentResolver.registerContentObserver(ProviderConstants.CONTENT_URI_IMDB_MESSAGES, false, mUnreadCountObserver);
		} catch (final Exception ex) {
			// If setup throws, the service stops itself. The no-network toast is shown only when
			// connectivity is missing, and it is posted to the main thread.
			Logging.printException(ex);
			Logging.w("An error occurs while initializing XMPP connection -> Force to stop the service");
			if (!Utility.hasNetworkConnectivity()) {
				Utils.getMainThreadHandler().post(new DisplayToast(getString(R.string.no_network), null, FacebookService.this));
			}
			this.stopSelf();
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Receivers are unregistered before the disconnect. The finally block removes the observer
		// even if disconnect throws.
		unbind();
		try {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		} finally {
			mContentResolver.unregisterContentObserver(mUnreadCountObserver);
		}
	}

	@Override
	public final void onStart(final Intent intent, final int startId) {
		// The login is started before super is called. The private onStart(Intent) runs it on an
		// AsyncTask.
		onStart(intent);
		super.onStart(intent, startId);
	}

	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The default calls onStart(Intent, int) above, which starts the login once.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the main thread, posted by notifyNewMessageInToast. It builds and shows the pending
	 * toast, records the time for the 2000 ms throttle, and clears the slot so another toast can
	 * be queued.
	 */
	@Override
	public final void run() {
		// Make sure we're still connected
		if ((mConnection != null) && (mPendingToast != null)) {
			// Index 0, the XMPP JID, is not read here; indexes 1 to 3 are the buddy id, display
			// name and text.
			final String buddyId = (String) mPendingToast[1];
			final String buddyName = (String) mPendingToast[2];
			final CharSequence text = (CharSequence) mPendingToast[3];

			int avatarStatus = DbUtils.getInfoFor(buddyId, false).avatar;
			final Uri pic = Uri.parse(ContactDivot.getUriString(avatarStatus, buddyId));

			final Toast toast = new Toast(FacebookService.this);
			final View view;
			// Only message toasts get a title filled with the sender name. Presence toasts carry
			// the nickname inside their text.
			if (mPendingToastIsMessage) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.toast_new_message, null);
				((TextView) view.findViewById(android.R.id.title)).setText(getString(R.string.toast_title, buddyName));
			} else {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.toast_presence_update, null);
			}
			((ImageView) view.findViewById(android.R.id.icon)).setImageURI(pic);
			((TextView) view.findViewById(android.R.id.message)).setText(text);

			toast.setView(view);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();

			mLastToast = System.currentTimeMillis();
			mPendingToast = null;
		}
	}

	/**
	 * Stores a buddy's live presence. A missing mode counts as available, and presences are
	 * dropped when there is no stored owner or when they come from the owner. An avatar refresh is
	 * forced when the photo hash is new, and the roster row is written through a delayed bulk
	 * insert.
	 */
	public final void processPresenceReceived(final Presence presence) {
		if (presence != null) {
			// Setting the mode first means LivePresence.parsePresence sees available rather than
			// null.
			if (presence.getMode() == null) {
				presence.setMode(Presence.Mode.available);
			}
			final String owner = SessionStore.getOwner(this);
			// parseName keeps the JID's local part and parseBareAddress drops only the resource,
			// e.g. "u1@host/res" gives "u1" and "u1@host".
			final String buddy = StringUtils.parseName(presence.getFrom());
			if (TextUtils.isEmpty(owner) || owner.equals(buddy)) {
				// Wrong owner
				return;
			}
			final String buddyXmppJid = StringUtils.parseBareAddress(presence.getFrom());

			checkAvatarUpdate(presence, buddy, owner);

			final long time = System.currentTimeMillis();
			final ContentValues values = new ContentValues(5);
			values.put("is_me", Boolean.FALSE);
			values.put("owner", owner);
			values.put("user_id", buddy);
			values.put("xmpp_updated_time", time);
			final LivePresence.VALUES livePresence = LivePresence.parsePresence(presence);
			final int presenceId = livePresence.ordinal();
			values.put("live_presence", presenceId);
			// Either records the change as a chat history row or shows an online toast, depending
			// on whether a chat with the buddy exists.
			notifyPresenceUpdate(owner, buddyXmppJid, buddy, presenceId);
			
			DbUtils.delayedBulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, values);
			// Inform Avatar for presence update.
			ContactDivot.broadcast(false, buddy, "live_presence", presenceId);
		}
	}

	/**
	 * Handles an incoming chat message. A message without a body only updates the typing
	 * indicator. Otherwise the message is stored in its chat, and also in the IMDB messages unless
	 * that chat is in the foreground. It is announced by status bar and toast unless the chat is
	 * in the foreground and the current-chat notification preference is off.
	 */
	public final void processMessageChat(final Message message) {
		if (message == null) {
			return;
		}
		// We are interested in only messages that contains body
		final String textBody = message.getBody();
		if (TextUtils.isEmpty(textBody)) {
			// Composing turns the typing indicator on, while paused and active both turn it off.
			// Other messages without a body are ignored.
			if ((message.getExtension("composing", "http://jabber.org/protocol/chatstates") != null)) {
				processCompose(true, message.getFrom());
			} else if ((message.getExtension("paused", "http://jabber.org/protocol/chatstates") != null)) {
				processCompose(false, message.getFrom());
			} else if ((message.getExtension("active", "http://jabber.org/protocol/chatstates") != null)) {
				processCompose(false, message.getFrom());
			}
			// Ignore
			return;
		}

		final String fromJid = message.getFrom();
		final String owner = SessionStore.getOwner(this);
		if (TextUtils.isEmpty(fromJid) || TextUtils.isEmpty(owner)) {
			// Invalid message
			return;
		}
		final String address = StringUtils.parseName(fromJid);
		// Insert message
		final ChatPageInfo buddyChatRoom = DbUtils.getOrCreateChatEntry(mContentResolver, address, ChatState.ACTIVEONBG);
		final String chat_id = buddyChatRoom.getChatIdString();
		final int buddyChatState = buddyChatRoom.getState();
		// Inform Avatar for composing state.
		final Intent chatBroadcast = new Intent("com.callevex.wlm.avatar.CHAT_COMPOSING." + chat_id);
		sendBroadcast(chatBroadcast);

		final ContentValues values = new ContentValues();
		values.put("owner", owner);
		values.putNull("out_sent");
		values.put("chat_id", chat_id);
		values.put("incoming", Boolean.TRUE);
		// The message is stored as unread ('0').
		values.put("in_read", "0");
		values.put("timestamp", System.currentTimeMillis());
		values.put("buddy", StringUtils.parseBareAddress(fromJid));
		// user_id comes from the recipient JID's local part, while owner comes from the stored
		// session.
		values.put("user_id", StringUtils.parseName(message.getTo()));
		// Only a newly created chat has markBuddyEntered add its values to this row.
		if (buddyChatRoom.isNewlyCreated()) {
			buddyChatRoom.markBuddyEntered(values);
		}
		values.put("body", textBody);
		// The type is stored by enum ordinal, so reordering Message.Type values would change what
		// stored rows mean.
		values.put("type", message.getType().ordinal());
		mContentResolver.insert(MessengerProvider.getUriForIncomingMessage(chat_id), values);
		final boolean viewingConversationWithBuddy = buddyChatState == ChatState.ACTIVEONFG.ordinal();
		// Update IMDB & Inbox
		if (!viewingConversationWithBuddy) {
			mContentResolver.insert(ProviderConstants.CONTENT_URI_IMDB_MESSAGES, values);
		}
		if (!viewingConversationWithBuddy || PreferencesManager.getBoolean(R.string.preference_notification_currentchat_k, R.bool.preference_notification_currentchat)) {
			final String nickname = DbUtils.getDisplayNames(address);
			UIUtils.notifyNewMessageInStatusBar(address, nickname, textBody);
			notifyNewMessageInToast(true, fromJid, address, nickname, new StringBuffer(textBody));
		}
	}

	/**
	 * Sends the typing state only to a chat for this buddy whose state is ACTIVEONFG. When there
	 * is no entry, or the state is anything else, nothing is broadcast.
	 */
	public final void processCompose(final boolean composing, final String from) {
		final ChatPageInfo buddyChatRoom = DbUtils.getChatEntryForBuddy(mContentResolver, StringUtils.parseName(from));
		if (buddyChatRoom != null && ChatState.ACTIVEONFG.ordinal() == buddyChatRoom.getState()) {
			// Inform Avatar for composing state.
			final Intent chatBroadcast = new Intent("com.callevex.wlm.avatar.CHAT_COMPOSING." + buddyChatRoom.getChatIdString());
			chatBroadcast.putExtra("COMPOSING", composing);
			WlmApplication.getInstance().sendBroadcast(chatBroadcast);
		}
	}

	/**
	 * Returns false without sending when the connection is not connected, so the caller leaves the
	 * row unmarked.
	 */
	public final boolean sendChatMessage(final String toXmppJid, final String textBody) {
		if (mConnection.isConnected()) {
			mConnection.sendMessage(toXmppJid, textBody);
			return true;
		}
		return false;
	}

	public final void sendPendingMessages() {
		final String owner = SessionStore.getOwner(this);
		if (TextUtils.isEmpty(owner)) {
			return;
		}
		try {
			// Selects unsent outgoing rows for the owner, oldest first, so resends keep their
			// order. Columns 0, 1 and 2 are read below as the row id, the recipient JID and the
			// body.
			final Cursor messages = mContentResolver.query(ProviderConstants.CONTENT_URI_MESSAGES, DbUtils.PROJECTION_MSG_TO_SEND, "(NOT incoming) AND (NOT out_sent) AND owner= ?", new String[] { owner }, "timestamp ASC");
			if (messages != null) {
				final Set<Long> sent;
				try {
					final int sum = messages.getCount();
					// Returning inside the try block still closes the cursor through finally.
					if (sum <= 0) {
						return;
					}
					sent = new HashSet<Long>(sum);
					while (messages.moveToNext()) {
						// Only ids that sendChatMessage accepted are collected; a message that was
						// not sent is left unmarked.
						if (sendChatMessage(messages.getString(1), messages.getString(2))) {
							sent.add(messages.getLong(0));
						}
					}
				} finally {
					messages.close();
				}
				if (!sent.isEmpty()) {
					// For sent ids 3 and 7 this yields "_id IN (3, 7)"; the order may vary because
					// sent is a HashSet.
					final String statement = "_id IN " + "(" + TextUtils.join(", ", sent) + ")";
					final ContentValues values = new ContentValues(3);
					values.put("user_id", owner);
					// Marks the rows as sent and stamps them with the current time through the
					// MESSAGES_OTHER URI.
					values.put("out_sent", "1");
					values.put("timestamp", System.currentTimeMillis());
					mContentResolver.update(ProviderConstants.CONTENT_URI_MESSAGES_OTHER, values, statement, null);
				}
			}
		} catch (final Exception ex) {
			Logging.printException(ex);
		}
	}

	/**
	 * Runs the login off the main thread. The token is the start intent's access_token extra, or
	 * the stored session token when the intent is null or the extra is empty.
	 */
	private final void onStart(final Intent intent) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected final Void doInBackground(Void... params) {
				try {
					String token = intent == null ? null : intent.getStringExtra("access_token");
					// Fall back to the stored session token
					if (TextUtils.isEmpty(token)) {
						token = SessionStore.getToken(FacebookService.this);
					}
					mConnection.logIn(token);
				} catch (final Exception ex) {
					Logging.printException(ex);
				}
				// Logged after logIn returns or throws, so the task stays busy for as long as
				// logIn does.
				Logging.w("Facebook chat is disconnected");
				return null;
			}
		}.execute();
	}

	/**
	 * Show toast
	 * 
	 * @param isMessage
	 * @param fromXmppJid
	 * @param fromCID
	 * @param fromName
	 * @param toastMessage
	 */
	private final void notifyNewMessageInToast(final boolean isMessage, final String fromXmppJid, final String fromCID, final String fromName, final CharSequence toastMessage) {
		// Message toasts and presence toasts are controlled by separate preferences.
		final boolean shouldPost = isMessage ? PreferencesManager.getBoolean(R.string.preference_notification_toast_msg_k, R.bool.preference_notification_toast_msg) : PreferencesManager.getBoolean(R.string.preference_notification_toast_pres_k, R.bool.preference_notification_toast_pres);
		if (shouldPost) {
			// A toast is queued only when none is pending and more than 2000 ms have passed since
			// the last one was shown. For example, a message arriving 1500 ms after a toast is
			// dropped, not delayed.
			if (mPendingToast != null) {
				// A toast is already pending; drop this one
				return;
			}
			if ((System.currentTimeMillis() - mLastToast) > 2000) {
				mPendingToastIsMessage = isMessage;
				mPendingToast = new Object[] { fromXmppJid, fromCID, fromName, toastMessage };
				// run() is posted 100 ms later on the main thread, which builds and shows the
				// toast.
				Utils.getMainThreadHandler().postDelayed(this, 100);
			}
		}
	}

	/**
	 * Compares the new presence with the contact's stored live_presence and does nothing when it
	 * is unchanged. With no chat for the buddy, a toast is shown only for a change from offline to
	 * online, and only if a sticky STATUS_UPDATE broadcast exists for that buddy. With a chat,
	 * earlier presence-update rows are replaced by one new history row.
	 */
	private final void notifyPresenceUpdate(final String owner, final String buddyXmppJid, final String buddy, final int presenceId) {
		// Check there's really a change (to avoid duplicate updates)
		boolean offlineChanged = true;
		boolean hasChanged = true;
		final Cursor cursor = mContentResolver.query(ProviderConstants.CONTENT_URI_CONTACT, new String[] { "live_presence" }, "user_id= ? AND ? = owner", new String[] { buddy, owner }, null);
		try {
			if (cursor.moveToFirst()) {
				final int currentPresenceId = cursor.getInt(0);
				// This is an assignment inside the condition. offlineChanged is recomputed only
				// when the presence differs, and is then true only if the stored value was
				// OFFLINE.
				if (hasChanged = (currentPresenceId != presenceId)) {
					// Has the state changed from/to offline?
					offlineChanged = (LivePresence.VALUES.OFFLINE.ordinal() == currentPresenceId);
				}
			}
		} finally {
			cursor.close();
		}
		if (!hasChanged) {
			// Drop any update, there's no change
			return;
		}
		// Inform Avatar for presence/state. update.
		final ChatPageInfo buddyChatRoom = DbUtils.getChatEntryForBuddy(mContentResolver, buddy);
		if (buddyChatRoom == null) {
			if (offlineChanged && (presenceId != LivePresence.VALUES.OFFLINE.ordinal())) {
				// Buddy came online => notify the user via toast, only if a sticky status update exists for this buddy
				final IntentFilter filter = new IntentFilter("com.callevex.wlm.avatar.STATUS_UPDATE." + buddy);
				// With a null receiver, registerReceiver registers nothing and returns the current
				// sticky intent for the filter, or null if there is none.
				final Intent ifExist = registerReceiver(null, filter);
				if (ifExist != null) {
					final String nickname = DbUtils.getDisplayNames(buddy);
					final String newLabel = LivePresence.VALUES.valueOf(presenceId).getLabel();
					final int statusIndicator = UIUtils.getPresenceIndicator(presenceId);

					final ImageSpan symbolSpans = new ImageSpan(FacebookService.this, statusIndicator, DynamicDrawableSpan.ALIGN_BASELINE);
					// Create our SpannableStringBuilder and fill it
					final SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.conversation_buddy_presence_update, nickname, newLabel));
					// Expects the formatted text to end with the label, preceded by a placeholder
					// character and a space. For the text "Ann is now * Online" (19 chars) with
					// label "Online", start is 13 and the icon span covers index 11, the '*'.
					final int start = ssb.length() - newLabel.length();
					ssb.setSpan(symbolSpans, start - 2, start - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					notifyNewMessageInToast(false, buddyXmppJid, buddy, null, ssb);
				}
			}
			// We don't have a conversation with this user yet; absorb the update (except in cases listed above)
			return;
		}
		final String buddyChatIdString = buddyChatRoom.getChatIdString();
		final String xmppType = String.valueOf(XMPPLiveClient.MessageType.presence_update.ordinal());
		// Older presence-update rows from this buddy are deleted first, so the history keeps only
		// the latest one. History observers are notified only when a row was removed.
		if (mContentResolver.delete(ProviderConstants.CONTENT_URI_MESSAGES, "incoming= ? AND buddy= ? AND type = ? AND ? = owner", new String[] { "1", buddyXmppJid, xmppType, owner }) > 0) {
			mContentResolver.notifyChange(ProviderConstants.CONTENT_URI_MESSAGES_HISTORY, null);
		}
		final ContentValues values = new ContentValues();
		values.putNull("out_sent");
		// Presence rows are inserted as already read, unlike chat messages, which start at '0'.
		values.put("in_read", Boolean.TRUE);
		values.put("incoming", Boolean.TRUE);
		values.put("type", xmppType);
		// The body holds the presence ordinal, not text.
		values.put("body", presenceId);
		values.put("timestamp", System.currentTimeMillis());
		values.put("chat_id", buddyChatIdString);
		values.put("buddy", buddyXmppJid);
		values.put("owner", owner);
		mContentResolver.insert(MessengerProvider.getUriForIncomingMessage(buddyChatIdString), values);
	}

	/**
	 * Forces an avatar refresh when the announced photo hash is not the stored one.
	 */
	private void checkAvatarUpdate(final Presence presence, final String buddy, final String owner) {
		// Reads the 'photo' hash from the vcard-temp:x:update extension; the cast expects the
		// extension to be parsed as a DefaultPacketExtension.
		final DefaultPacketExtension photoInfo = (DefaultPacketExtension) presence.getExtension("x", "vcard-temp:x:update");
		if (photoInfo != null) {
			final String hash = photoInfo.getValue("photo");
			if (!TextUtils.isEmpty(hash)) {
				final Cursor cursor = mContentResolver.query(ProviderConstants.CONTENT_URI_CONTACT, new String[] { "_id" }, "user_id = ? AND avatar_hash = ? AND ? = owner", new String[] { buddy, hash, owner }, null);
				if (cursor != null) {
					try {
						// No contact row matches this buddy, owner and hash, so the hash is new or
						// the contact is unknown. The avatar is saved with Integer.MIN_VALUE to
						// force a refresh.
						if (!cursor.moveToFirst()) {
							// Avatar UPDATE ---> Force
							ContactDivot.saveAvatar(buddy, Integer.MIN_VALUE);
						}
					} finally {
						cursor.close();
					}
				}
			}
		}
	}

	/** Sets a custom notification view showing the buddy's avatar */
	private final void addLargeIcon(final String buddy_id, final Notification notification, final CharSequence title, final CharSequence message) {
		// The custom RemoteViews layout is set only when Utils.IS_HONEYCOMB is true; otherwise the
		// notification keeps its content view.
		if (Utils.IS_HONEYCOMB) {
			final RemoteViews view = new RemoteViews(getPackageName(), R.layout.status_bar_latest_event_content);
			view.setTextViewText(android.R.id.title, title);
			view.setTextViewText(android.R.id.message, message);
			if (TextUtils.isEmpty(buddy_id)) {
				view.setImageViewResource(android.R.id.icon, R.drawable.fb_no_avatar);
			} else {
				int avatarStatus = DbUtils.getInfoFor(buddy_id, false).avatar;
				/* The resource will be either direct, in which case it's a URL of the avatar. Or just an integer of the resource */
				final Uri pic = avatarStatus > -1 ? null : Uri.parse(ContactDivot.getUriString(avatarStatus, buddy_id));
				if (pic == null) {
					view.setImageViewResource(android.R.id.icon, R.drawable.fb_no_avatar);
				} else {
					final String scheme = pic.getScheme();
					// content and file URIs are opened through the resolver, and any other URI
					// string is decoded as a file path. Any Throwable falls back to the default
					// avatar.
					if ("content".equals(scheme) || "file".equals(scheme)) {
						InputStream in = null;
						try {
							in = getContentResolver().openInputStream(pic);
							view.setBitmap(android.R.id.icon, "setImageBitmap", BitmapFactory.decodeStream(in));
						} catch (Throwable t) {
							view.setImageViewResource(android.R.id.icon, R.drawable.fb_no_avatar);
						} finally {
							IOUtils.closeQuietly(in);
						}
					} else {
						try {
							view.setBitmap(android.R.id.icon, "setImageBitmap", BitmapFactory.decodeFile(pic.toString()));
						} catch (Throwable t) {
							view.setImageViewResource(android.R.id.icon, R.drawable.fb_no_avatar);
						}
					}
				}
			}
			notification.contentView = view;
		}
	}

	/** Unregister Receivers */
	private final void unbind() {
		// Each unregister is wrapped on its own because Android throws IllegalArgumentException
		// for a receiver that is not registered, and one failure must not skip the others.
		try {
			unregisterReceiver(mPowerSavingReceiver);
		} catch (final Exception ex) {
			// ignore
		}
		try {
			unregisterReceiver(mChatComposingReceiver);
		} catch (final Exception ex) {
			// ignore
		}
		try {
			unregisterReceiver(mConnectivityReceiver);
		} catch (final Exception ex) {
			// ignore
		}
	}

	private final void bind() {
		// Reset
		unbind();
		registerReceiver(mPowerSavingReceiver, new IntentFilter(POWER_SAVING_ACTION));
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(mChatComposingReceiver, new IntentFilter(FB_CHAT_STATE_NOTIFICATIONS_ACTION));
	}
}
