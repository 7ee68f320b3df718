/*
 * Keeps one XMPP chat session: it logs in with a stored token, copies the server roster into the
 * contact-roster content provider, fills in profile details through FQL queries, and hands
 * incoming chat messages and presence changes to FacebookService. mState moves NEW → CONNECTING →
 * CONNECTED or DISCONNECTED, and the announce methods notify the static listener list only when
 * mState matches the event. Failures schedule mConnectToServer on the main handler, with a delay
 * that grows with the shared attempt counter. While CONNECTED, a content observer and a delayed
 * runnable push queued outgoing messages; they are removed whenever the session is starting,
 * stopped or closed on error.
 */
package com.callevex.wlm.facebook.xmpp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.DisplayToast;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utility;
import com.callevex.wlm.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends {@link XMPPConnection} to facilitate Facebook Chat support
 */
public final class FacebookChatConnection extends XMPPConnection implements
		ConnectionCreationListener, ConnectionListener, RosterListener, PacketListener {

	/**
	 * Host for the connection configuration, and the domain sendMessage appends to a bare
	 * recipient id.
	 */
	public static final String FB_CHAT_SERVICE = "chat.facebook.com";
	private static final transient String JABBER_RESOURCE = "messengerPlay";
	
	/**
	 * Static, so every instance shares one counter; retry delays are counter ×
	 * RECONNECTION_TIMEOUT_MSEC, e.g. the third retry waits 3 × 10000 = 30000 ms. It is reset to 0
	 * on a fresh socket connect and whenever the connection is announced as established.
	 */
	private static final transient AtomicInteger reconnectionAttempt = new AtomicInteger(0);
	private static final transient int RECONNECTION_TIMEOUT_MSEC = 10000;
	
	/**
	 * The %s receives a comma-separated list of quoted ids such as "'123', '456'";
	 * FQLRequestListener reads the selected columns back through string-resource keys.
	 */
	private static final transient String FQL_QUERY = 
			"select uid, first_name, last_name, name, pic_square, " +
			"sex, profile_url, pic_square_with_logo, is_blocked, " +
			"profile_update_time, profile_blurb, online_presence " +
		"from user where uid in (%s)";
	
	private static final transient String FQL_THREAD_QUERY = 
			"select viewer_id, author_id, body, attachment from message where thread_id = %s order by created_time desc limit 1";
	
	private static final transient Pattern URL_PATTERN = Pattern.compile(".*\\shttp://www.facebook.com/.*/\\?.*=.*\\&.*=.*(\\b\\d+)");
	
	/**
	 * Shared by all instances; the static add skips duplicates, and the announce methods walk it
	 * from last to first.
	 */
	private static final transient List<FacebookChatConnectionListener> sConnectionListeners = new ArrayList<FacebookChatConnectionListener>();

	/**
	 * In the shown code, logIn and reconnectingIn set CONNECTING; parseRoster, the FQL listener
	 * and reconnectionSuccessful set CONNECTED; failed logins, connectionClosed and disconnect set
	 * DISCONNECTED.
	 */
	private enum CONNECTION_STATUS {
		NEW,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED
	}
	
	private transient CONNECTION_STATUS				mState = CONNECTION_STATUS.NEW;
	/**
	 * Set by connectionClosedOnError and cleared by a successful login, connectionClosed or
	 * disconnect. While set, start announcements are suppressed and connectivityChange treats
	 * CONNECTING or CONNECTED as needing a reconnect.
	 */
	private transient boolean						mIsClosedOnError = false;
	private final transient FacebookService			mService;
	private final transient ContentResolver			mContentResolver;
	/**
	 * Built in the constructor from the restored session; the FQL lookups go through it.
	 */
	public final transient AsyncFacebookRunner		mAsyncRunner;
	
	/**
	 * Posted 1000 ms after registerReceiver, so messages queued while offline are sent once the
	 * connection is announced; unregisterReceiver cancels it.
	 */
	private final transient Runnable mPendingMessages = new Runnable() {
		@Override
		public final void run() {
			if (mService != null) {
				mService.sendPendingMessages();
			}
		}
	};
	
	/**
	 * Runs on the main-thread handler; registered only from registerReceiver, so new outgoing rows
	 * are sent right away only while CONNECTED.
	 */
	private final ContentObserver mOutgoingMessageObserver = new ContentObserver(Utils.getMainThreadHandler()) {
		@Override
		public final void onChange(final boolean selfChange) {
			if (mService != null) {
				Logging.d("fb chat got notified of a new outgoing message");
				mService.sendPendingMessages();
			}
		}
	};
	
	// Retries the login, waiting longer after each failed attempt
	private final Runnable mConnectToServer = new Runnable() {
		@Override
		public final void run() {
			// Retries are posted to the main thread; the network work goes to a thread of its own.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				new Thread(this).start();
				return;
			}
			try {
				logIn(SessionStore.getToken(mService));
			} catch (final XMPPException ex) {
				// The retry is posted back to the main thread, so its next run again hands the
				// work to a new thread.
				Utils.getMainThreadHandler().postDelayed(this, reconnectionAttempt.incrementAndGet() * RECONNECTION_TIMEOUT_MSEC);
			}
		}
	};

	/**
	 * Constructor for FacebookChatConnection
	 * @param service
	 */
	public FacebookChatConnection(final FacebookService service) {
		// getDefaultConf runs before any field is set; it writes the truststore file and registers
		// global Smack settings on every construction.
		super(getDefaultConf());
		// Static registration: each Connection created afterwards gets this object as its
		// connection listener through connectionCreated.
		Connection.addConnectionCreationListener(this);
		mService = service;
		mContentResolver = service.getContentResolver();
		final Facebook fbSession = new Facebook();
		// The session is restored from what mService stored before the runner wraps it, so FQL
		// requests carry the saved credentials.
		SessionStore.restore(fbSession, mService);
		mAsyncRunner = new AsyncFacebookRunner(fbSession);
	}

	/**
	 * Logs in with the given token. If it can't log in, it switches to the
	 * disconnected state, indicates this to all the listeners and throws.
	 * 
	 * @param authToken The authToken used for login
	 * @throws XMPPException
	 *             if the connection could not be established.
	 */
	public final void logIn(final String authToken) throws XMPPException {
		// Drops a queued retry, so it can't start a second login right after this one.
		Utils.getMainThreadHandler().removeCallbacks(mConnectToServer);	
		// The override skips duplicates, so repeated logIn calls register this listener once.
		addConnectionListener(this);

		// Only NEW and DISCONNECTED attempt a login; CONNECTING only re-announces the start, and
		// CONNECTED the established state.
		switch (mState) {
		case NEW:
		case DISCONNECTED:
			try {
				final String username = SessionStore.getOwner(mService);
				DbUtils.resetOldestPresence(username);
				// An empty token skips the attempt and falls through to the failure tail below:
				// DISCONNECTED, listeners told, exception thrown.
				if (!TextUtils.isEmpty(authToken)) {
					mState = CONNECTION_STATUS.CONNECTING;
					// After an error the start isn't announced again, so listeners see one start
					// across a chain of retries.
					if(!mIsClosedOnError) {
						announceConnectionStarted();
					}
					
					// The socket is opened only when needed; a fresh connect starts the retry
					// delays over from zero.
					if (!isConnected()) {
						reconnectionAttempt.set(0);
						connect();
					}

					// isAuthenticated is overridden to also require a live socket. The username is
					// empty; the token is passed as the password and the X-FACEBOOK-PLATFORM
					// mechanism registered in getDefaultConf is preferred.
					if (!isAuthenticated()) {
						SystemClock.sleep(500);
						login("", authToken, JABBER_RESOURCE);
					}

					// On success incoming Message packets are routed to processPacket, and
					// parseRoster decides whether the state becomes CONNECTED now or after the FQL
					// reply.
					if (isAuthenticated()) {
						mIsClosedOnError = false;
						addPacketListener(this, new PacketTypeFilter(Message.class));
						parseRoster();
						return;
					}
				}
			} catch (final XMPPException ex) {
				// Marks the connection as closed on error and, if the network is up, schedules a
				// retry. If parseRoster then reaches CONNECTED from existing rows, the error is
				// swallowed and a toast is shown. Otherwise the state goes to DISCONNECTED, so the
				// retry logs in again, listeners are told, and it is rethrown.
				connectionClosedOnError(ex);
				parseRoster();

				switch (mState) {
				case CONNECTED:
					// eat this, we have a valid connection at this point
					announceConnectionEstablished();
					Utils.getMainThreadHandler().post(
							new DisplayToast(WlmApplication.getStr(R.string.login_error_network_error_message),
									null, WlmApplication.getInstance()));
					break;
				default:
					mState = CONNECTION_STATUS.DISCONNECTED;
					announceConnectionStopped();
					throw ex;
				}
				// dont flow to error message below, we'll just try reconnecting
				return;
			}
			// Reached when the token is empty or login returned without authenticating; both end
			// in the failure tail.
			break;
		case CONNECTING:
			// already logging in
			if (!mIsClosedOnError) {
				announceConnectionStarted();
			}
			return;
		case CONNECTED:
			// we are already logged in
			announceConnectionEstablished();
			return;
		}
		mState = CONNECTION_STATUS.DISCONNECTED;
		announceConnectionStopped();
		throw new XMPPException("Facebook chat connection failed!");
	}

	/**
	 * Send the message over XMPP
	 */
	public final void sendMessage(final String to, final String messageBody) {
		if (!TextUtils.isEmpty(to) && !TextUtils.isEmpty(messageBody)) {
			final Message message = new Message(to.endsWith("@"+FB_CHAT_SERVICE)?to:to+"@"+FB_CHAT_SERVICE, Message.Type.chat);
			message.setBody(messageBody);
			// Goes through the override below, which sends nothing while disconnected.
			sendPacket(message);
		}
	}
	
	/**
	 * Called with a connectivity broadcast. NEW and DISCONNECTING do nothing, and a healthy
	 * CONNECTING or CONNECTED session is left alone.
	 */
	public final void connectivityChange(final Intent intent) {
		switch (mState) {
		case CONNECTING:
		case CONNECTED:
			if (!mIsClosedOnError) {
				break;
			}
			// closed on error: reconnect like when disconnected
		case DISCONNECTED:
			// A missing extra defaults to false, so an intent without it counts as having
			// connectivity.
			if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				Utils.getMainThreadHandler().post(mConnectToServer);
			}
			break;
		}
	}
	
	@Override
	public final void addConnectionListener(final ConnectionListener connectionListener) {
		// connectionListeners is the collection inherited from the Smack connection; null
		// listeners and duplicates are ignored.
		if (connectionListener != null && connectionListeners != null && !connectionListeners.contains(connectionListener)) {
			connectionListeners.add(connectionListener);
		}
	}

	@Override
	public final boolean isAuthenticated() {
		// Requiring the socket as well means a session whose socket dropped reads as not
		// authenticated, so logIn will log in again.
		return super.isConnected() && super.isAuthenticated();
	}
	
	@Override
	public final void sendPacket(final Packet packet) {
		try {
			// While disconnected the packet is dropped without notice; send errors are logged, not
			// thrown.
			if (isConnected()) {
				super.sendPacket(packet);
			}
		} catch (Exception ex) {
			Logging.printException(ex);
		}
	}
	
	@Override
	public final void disconnect() {
		// Listeners are detached before the socket closes, so the close produces no roster or
		// message callbacks here.
		try {
			removePacketListener(FacebookChatConnection.this);
			final Roster roster = getRoster();
			if (roster != null) {
				roster.removeRosterListener(FacebookChatConnection.this);
			}
			super.disconnect();
		} catch (final Exception ex) {
			Logging.printException(ex);
		} finally {
			// A retry still queued would log in again after the end.
			Utils.getMainThreadHandler().removeCallbacks(mConnectToServer);
			// The finally block runs even if the close throws, so the state always ends
			// DISCONNECTED and listeners are told.
			removeConnectionListener(FacebookChatConnection.this);
			mIsClosedOnError = false;
			mState = CONNECTION_STATUS.DISCONNECTED;
			announceConnectionStopped();
		}
	}

	@Override
	public final void connectionCreated(final Connection connection) {
		// Lets this object hear close and reconnect events from connections created after
		// construction.
		connection.addConnectionListener(this);
	}

	@Override
	public final void connectionClosed() {
		// A normal close neither schedules a retry nor announces a stop.
		mIsClosedOnError = false;
		mState = CONNECTION_STATUS.DISCONNECTED;
	}

	@Override
	public final void connectionClosedOnError(final Exception ex) {
		// Outgoing-message sending stops until the connection is announced as established again.
		Logging.w(ex);
		unregisterReceiver();
		mIsClosedOnError = true;
		
		// Without network the retry is not scheduled; connectivityChange posts it when
		// connectivity returns. It waits as in mConnectToServer, so a login that keeps failing
		// is not retried at once, again and again.
		if (Utility.hasNetworkConnectivity()) {
			Utils.getMainThreadHandler().postDelayed(mConnectToServer, reconnectionAttempt.incrementAndGet() * RECONNECTION_TIMEOUT_MSEC);
		}
	}

	@Override
	public final void reconnectingIn(final int seconds) {
		// The given seconds are not used; the delay comes from the shared attempt counter.
		mState = CONNECTION_STATUS.CONNECTING;
		
		// retry with a delay that grows with each attempt
		Utils.getMainThreadHandler().postDelayed(mConnectToServer, reconnectionAttempt.incrementAndGet() * RECONNECTION_TIMEOUT_MSEC);
	}

	@Override
	public final void reconnectionFailed(final Exception ex) {
		// Logs only; retries come from reconnectingIn and connectionClosedOnError.
		Logging.w(ex);
	}

	@Override
	public final void reconnectionSuccessful() {
		// The state is set first because announceConnectionEstablished does nothing unless mState
		// is CONNECTED.
		mState = CONNECTION_STATUS.CONNECTED;
		announceConnectionEstablished();
		reconnectionAttempt.set(0);
	}

	@Override
	public final void entriesAdded(final Collection<String> addresses) {
		final List<String> userIds = new ArrayList<String>();
		String name;
		for (final String jid : addresses) {
			name = StringUtils.parseName(jid);
			if (!TextUtils.isEmpty(name)) {
				// Ids are quoted, without their leading '-', for the FQL IN list. Entries with an
				// empty name are skipped, and no request is made if none remain.
				userIds.add("'"+name.replaceAll("-", "")+"'");
			}
		}
		
		if (!userIds.isEmpty()) {
    		// List.toString gives "['1', '2']"; the substring cuts the brackets, leaving "'1',
    		// '2'" for the IN list.
    		final String sqlClause = userIds.toString();
    		final Bundle params = new Bundle(2);
			params.putString("method", "fql.query");
			params.putString("query", String.format(FQL_QUERY, sqlClause.substring(1, sqlClause.length() - 1)));

			// The listener writes the returned users to the provider and may move CONNECTING to
			// CONNECTED.
			mAsyncRunner.request(null, params, new FQLRequestListener());
    	}
	}

	@Override
	public final void entriesDeleted(final Collection<String> addresses) {
		// Ids are kept exactly as parsed, with no quoting or '-' removal, since they go in as
		// bound arguments.
		final List<String> userIds = new ArrayList<String>();
		String name;
		for (final String jid : addresses) {
			if (!TextUtils.isEmpty(jid)) {
				name = StringUtils.parseName(jid);
				if (!TextUtils.isEmpty(name)) {
					userIds.add(name);
				}
			}
		}
		
		if (!userIds.isEmpty()) {
			// owner first, then one bound argument per user id
			final List<String> selectionArgs = new ArrayList<String>(userIds.size() + 1);
			selectionArgs.add(StringUtils.parseName(getUser()));
			selectionArgs.addAll(userIds);
			// Two ids give "owner = ? AND user_id IN (?,?)" with arguments [owner, id1, id2]; only
			// this owner's rows are deleted.
			mService.getContentResolver().delete(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, 
					"owner = ? AND user_id IN (" + TextUtils.join(",", Collections.nCopies(userIds.size(), "?")) + ")",
					selectionArgs.toArray(new String[selectionArgs.size()]));
		}
	}

	@Override
	public final void entriesUpdated(final Collection<String> addresses) {
		// Updates take the same path as additions: a new FQL lookup and insert for those ids.
		entriesAdded(addresses);
	}

	@Override
	public final void presenceChanged(final Presence presence) {
		// Presence is ignored unless CONNECTED.
		switch (mState) {
		case CONNECTED:
			// The packet is changed in place: unavailable becomes away mode, and any other type
			// without a mode becomes available before the service gets it.
			switch (presence.getType()) {
			case unavailable:
				presence.setMode(Mode.away);
				break;
			default:
				if(presence.getMode() == null) {
					presence.setMode(Mode.available);
				}
				break;
			}
			mService.processPresenceReceived(presence);
			break;
		}
	}

	@Override
	public final void processPacket(final Packet packet) {
		// Only chat-type messages reach the service; normal, group chat, headline and error
		// messages are dropped.
		if(packet instanceof Message) {
			final Message message = (Message) packet;
			switch (message.getType()) {
			case chat:
				mService.processMessageChat(message);
				break;
			}
		}
	}

	private final void parseRoster() {
		// The owner is stored even when empty; the roster work below needs a non-empty owner.
		final String owner = StringUtils.parseName(getUser());
		SessionStore.setOwner(owner, mService);

		if (!TextUtils.isEmpty(owner)) {
			final Roster roster = getRoster();
			if (roster != null) {
				final boolean update;
				// A non-zero count means rows from an earlier session exist, so the connection can
				// be announced now instead of waiting for the FQL reply.
				final Cursor cursor = mContentResolver.query(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, 
						new String[] { 
							"user_id" 
						}, 
						"owner = ?", 
						new String[] { 
							owner 
						}, 
						null);
				if(cursor != null) {
					try {
						update = cursor.getCount() != 0;
					} finally {
						cursor.close();
					}
				} else {
					update = false;
				}
				
				// Registered here, after login; disconnect removes it.
				roster.addRosterListener(FacebookChatConnection.this);

				final long now = System.currentTimeMillis();
				final List<String> userIds = new ArrayList<String>();
				final List<ContentValues> contentValues = new ArrayList<ContentValues>(roster.getEntryCount());
				// The group name is wrapped in ';' on both sides.
				final String fbGroup = ";"+WlmApplication.getStr(R.string.native_category_facebook)+";"; 
				
				RosterPacket.ItemType type;
				ContentValues values;
				String userId;
				for (final RosterEntry entry : roster.getEntries()) {
					type = entry.getType();
					// Entries with type none or remove are skipped; to, from and both are saved.
					switch (type) {
					case none:
					case remove:
						break;
					case to:
					case from:
					case both:
						values = new ContentValues(11);
						values.put("owner", owner);
						// place all facebook contacts into group facebook
						values.put("group_name", fbGroup);
						values.put("xmpp_updated_now", 1);
						values.put("is_fb_contact", true);
						values.put("xmpp_updated_time", now);
						// Stored as an ordinal, so it depends on the order of the enum's
						// constants.
						values.put("xmpp_type", type.ordinal());
						// Name is the entry name stored on the actual server
						values.put("xmpp_name", entry.getName());
						values.put("subscription", Presence.Type.subscribed.ordinal());
						userId = StringUtils.parseName(entry.getUser());
						values.put("user_id", userId);
						// With no presence known for the bare address, live_presence and xmpp_mood
						// are left out of the row.
						final Presence presence = roster.getPresence(StringUtils.parseBareAddress(entry.getUser()));
						if (presence != null) {
							values.put("live_presence", LivePresence.parsePresence(presence).ordinal());
							final String mood = presence.getStatus();
							values.put("xmpp_mood", mood == null ? "" : mood);
						}
						
						// Quoted and stripped of '-' in the same way as in entriesAdded.
						userIds.add("'" + userId.replaceAll("-", "") + "'");
						contentValues.add(values);
						break;
					}
				}
				
				// The FQL query is sent only when at least one row was written, so an empty roster
				// never waits on it.
				if (!contentValues.isEmpty()) {
					mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, 
							contentValues.toArray(new ContentValues[ contentValues.size() ]));
					if (!userIds.isEmpty()) {
						final Bundle params = new Bundle(2);
						params.putString("method", "fql.query");
						// join gives the same "'1', '2'" form as entriesAdded.
						params.putString("query", String.format(FQL_QUERY, TextUtils.join(", ", userIds)));
						mAsyncRunner.request(null, params, new FQLRequestListener());
					}
				}
				
				// When no rows existed before and the roster was not empty, listeners are told
				// connecting has started; an empty roster has no query to wait for.
				if (update || contentValues.isEmpty()) {
					// When logIn's catch block calls this and it reaches CONNECTED, logIn swallows
					// the login error.
					mState = CONNECTION_STATUS.CONNECTED;
					announceConnectionEstablished();
				} else if (!mIsClosedOnError) {
					announceConnectionStarted();
				}
			}
		}
	}

	/**
	 * Static and shared by all instances; a listener already present is not added twice.
	 */
	public static final void addConnectionListener(final FacebookChatConnectionListener listener) {
		if (!sConnectionListeners.contains(listener)) {
			sConnectionListeners.add(listener);
		}
	}

	public static final void removeConnectionListener(final FacebookChatConnectionListener listener) {
		sConnectionListeners.remove(listener);
	}

	/**
	 * Static and run on every construction. The bundled raw certificate resource is copied to
	 * "cacert.bks" in the app files dir, and the truststore settings point at that file.
	 */
	private static final ConnectionConfiguration getDefaultConf() {
		final ConnectionConfiguration conf = new ConnectionConfiguration(FB_CHAT_SERVICE, XMPPLiveClient.XMPP_PORT);
		final File caCert = new File(WlmApplication.getInstance().getFilesDir(), "cacert.bks");
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = WlmApplication.getR().openRawResource(R.raw.cacerts);
			out = new FileOutputStream(caCert);

			// The buffer is sized from available() and filled by one read; an IOException is
			// ignored, leaving the truststore path set regardless.
			final byte[] buffer = new byte[in.available()];
			in.read(buffer);
			out.write(buffer, 0, buffer.length);
		} catch (final IOException ex) {
			// ignore
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

		// facebook chat requires SSL
		conf.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// trusted store is needed
		conf.setTruststoreType("bks");
		conf.setTruststorePassword("changeit");
		conf.setTruststorePath(caCert.getPath());

		conf.setDebuggerEnabled(false);
		conf.setSendPresence(true);
		// rosters need to be loaded
		conf.setRosterLoadedAtLogin(true);
		conf.setSocketFactory(new FacebookChatSocketFactory());

		// facebook chat mechanism is custom
		SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", FBChatAuthMechanism.class);
		// Index 0 makes this mechanism the first one offered during authentication.
		SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);

		// Registered on the global provider manager, so it affects every Smack connection in the
		// process.
		ProviderManager.getInstance().addIQProvider("own-message", "http://www.facebook.com/xmpp/messages", new OwnMessageProvider());

		// Disabling the keep-alive ping.
		SmackConfiguration.setKeepAliveInterval(0);

		return conf;
	}

	private final void announceConnectionEstablished() {
		// Only in CONNECTED. Listeners run from last to first, so one that removes itself during
		// its callback doesn't make the loop skip another; registerReceiver then starts sending
		// queued messages.
		switch (mState) {
		case CONNECTED:
			// tell backup manager that we updated data.
			WlmApplication.getBackupManager().dataChanged();
			reconnectionAttempt.set(0);
			for (int i = sConnectionListeners.size() - 1; i >= 0; --i) {
				sConnectionListeners.get(i).onConnectionEstablished();
			}
			registerReceiver();
			break;
		}
	}

	protected final void announceConnectionStopped() {
		// Only in DISCONNECTED; stops outgoing-message sending after telling listeners.
		switch (mState) {
		case DISCONNECTED:
			for (int i = sConnectionListeners.size() - 1; i >= 0; --i) {
				sConnectionListeners.get(i).onConnectionStopped();
			}
			unregisterReceiver();
			break;
		}
	}

	protected final void announceConnectionStarted() {
		// Only in CONNECTING; sending stays off until the connection is announced as established.
		switch (mState) {
		case CONNECTING:
			for (int i = sConnectionListeners.size() - 1; i >= 0; --i) {
				sConnectionListeners.get(i).onConnectionStarted();
			}
			unregisterReceiver();
			break;
		}
	}

	private final void registerReceiver() {
		// Unregistering first keeps the observer and the flush from being registered twice.
		unregisterReceiver();
		
		if (mContentResolver != null) {
			mContentResolver.registerContentObserver(ProviderConstants.CONTENT_URI_MESSAGES_OUT, true, mOutgoingMessageObserver);
		}
		
		Utils.getMainThreadHandler().removeCallbacks(mPendingMessages);
		// Removing before posting leaves at most one flush queued.
		Utils.getMainThreadHandler().postDelayed(mPendingMessages, 1000);
	}
	
	private final void unregisterReceiver() {
		Utils.getMainThreadHandler().removeCallbacks(mPendingMessages);
		
		if (mContentResolver != null) {
			mContentResolver.unregisterContentObserver(mOutgoingMessageObserver);
		}
	}
	
	/**
	 * Replaces a message's body with the body field from an FQL reply, then hands the message to
	 * processMessageChat. If the request fails, the message is handed over with its original body.
	 */
	private final class FQLThreadRequestListener extends BaseRequestListener {
		private final transient Message mMessage;

		public FQLThreadRequestListener(final Message message) {
			mMessage = message;
		}

		@Override
		public final void onComplete(final String response, final Object state) {
			try {
				// process response as a JSONArray
				final JSONArray responseArray = new JSONArray(response);
				// The loop runs from the last row to the first, so with several rows the body of
				// row 0 is the one left: for two rows index 1 is set, then index 0.
				int count = responseArray == null ? 0 : responseArray.length();
				JSONObject user;
				while (--count >= 0) {
					user = responseArray.getJSONObject(count);
					if (user == null) {
						continue;
					}
					mMessage.setBody(user.optString(WlmApplication.getStr(R.string.json_fql_body), ""));
				}
			} catch (final Exception e) {
				// When the reply isn't a JSON array it is parsed again as a single object.
				try {
					// process response as a JSONObject
					final JSONObject responseObject = new JSONObject(response);
					if (responseObject != null) {
						mMessage.setBody(responseObject.optString(WlmApplication.getStr(R.string.json_fql_body), ""));
					}
				} catch (final Exception ex) {
					Logging.printException(ex);
				}
			}

			// Runs after both parsing paths, including when both fail.
			mService.processMessageChat(mMessage);
		}

		@Override
		public final void onFacebookError(final FacebookError e, final Object state) {
			super.onFacebookError(e, state);
			mService.processMessageChat(mMessage);
		}

		@Override
		public final void onIOException(final IOException e, final Object state) {
			onFacebookError(new FacebookError(e), state);
		}
	}
	
	/**
	 * Turns FQL user rows into provider rows, then calls connectionEstablished whether the reply
	 * parsed, failed or errored.
	 */
	private final class FQLRequestListener extends BaseRequestListener {
		@Override
		public final void onComplete(final String response, final Object state) {
			String name, gender, userId, firstName, lastName, profileURL, avatarURL;
			int friendStatus;
			boolean isBlocked;
			JSONObject user;
			// With an empty owner nothing is written, but connectionEstablished still runs.
			final String owner = StringUtils.parseName(getUser());
			
			if(!TextUtils.isEmpty(owner)) {
				final long now = System.currentTimeMillis();
				final String fbGroup = ";"+WlmApplication.getStr(R.string.native_category_facebook)+";";
				
				try {
					// process response as a JSONArray
					final JSONArray responseArray = new JSONArray(response);
					final List<ContentValues> values = new ArrayList<ContentValues>();
					ContentValues contentValues;
					int count = responseArray == null ? 0 : responseArray.length();
					while (--count >= 0) {
						user = responseArray.getJSONObject(count);
						if (user == null) {
							continue;
						}
						
						contentValues = new ContentValues(16);
						contentValues.put("owner", owner);
						// place all facebook contacts into group facebook
						contentValues.put("group_name", fbGroup);
						contentValues.put("xmpp_updated_now", 1);
						contentValues.put("is_fb_contact", true);
						contentValues.put("xmpp_updated_time", now);
						name = user.optString(WlmApplication.getStr(R.string.json_fql_name),"");
						contentValues.put("name", name);
						contentValues.put("gender", user.optString(WlmApplication.getStr(R.string.json_fql_sex),""));
						// facebook user ids are stored with a leading '-'
						userId = user.optString(WlmApplication.getStr(R.string.json_fql_uid),"");
						// A char plus a String concatenates, so uid "123" is stored as "-123".
						contentValues.put("user_id", '-'+userId);
						lastName = user.optString(WlmApplication.getStr(R.string.json_fql_last_name),"");
						contentValues.put("last_name",	lastName);
						firstName = user.optString(WlmApplication.getStr(R.string.json_fql_first_name),"");
						contentValues.put("first_name", firstName);
						profileURL = user.optString(WlmApplication.getStr(R.string.json_fql_profile_url),"");
						contentValues.put("profile_url",	profileURL);
						isBlocked = user.optBoolean(WlmApplication.getStr(R.string.json_fql_is_blocked), false);
						contentValues.put("is_blocked", isBlocked);
						friendStatus = getUserStatus(user.optString(WlmApplication.getStr(R.string.json_fql_online_presence),""));
						contentValues.put("live_presence", friendStatus);
						// pic_square_with_logo is preferred; pic_square is the fallback, then "".
						avatarURL = user.optString(
								WlmApplication.getStr(R.string.json_fql_pic_square_with_logo), 
								user.optString(WlmApplication.getStr(R.string.json_fql_pic_square),""));
						contentValues.put("avatar_url", avatarURL);
						final String mood = user.optString(WlmApplication.getStr(R.string.json_fql_profile_blurb),"");
						// The literal text "null" is stored as an empty mood.
						contentValues.put("xmpp_mood", "null".equalsIgnoreCase(mood) ? "" : mood);
						
						final long profile_update_time = user.optLong(WlmApplication.getStr(R.string.json_fql_profile_update_time),0);
						// profile updated within the last day: refresh the avatar
						if(0 < profile_update_time && 86400000L > (now - profile_update_time * 1000L)) {
							ContactDivot.saveAvatar(contentValues.getAsString("user_id"), Integer.MIN_VALUE);
						}
						values.add(contentValues);
					}
					
					if(!values.isEmpty()) {
						mContentResolver.bulkInsert(
								ProviderConstants.CONTENT_URI_CONTACT_ROSTER, 
								values.toArray(new ContentValues[ values.size() ]));
					}
				} catch (final Exception e) {
					// When the reply isn't a JSON array it is read as one user object with the
					// same fields, written as a single-row insert.
					try {
						// process response as a JSONObject
						user = new JSONObject(response);
						if(user != null) {
							final ContentValues contentValues = new ContentValues(16);
							contentValues.put("owner", owner);
							// place all facebook contacts into group facebook
							contentValues.put("group_name", fbGroup);
							contentValues.put("xmpp_updated_now", 1);
							contentValues.put("is_fb_contact", true);
							contentValues.put("xmpp_updated_time", now);
							name = user.optString(WlmApplication.getStr(R.string.json_fql_name),"");
							contentValues.put("name", name);
							contentValues.put("gender", user.optString(WlmApplication.getStr(R.string.json_fql_sex),""));
							// facebook user ids are stored with a leading '-'
							userId = user.optString(WlmApplication.getStr(R.string.json_fql_uid),"");
							contentValues.put("user_id", '-'+userId);
							lastName = user.optString(WlmApplication.getStr(R.string.json_fql_last_name),"");
							contentValues.put("last_name",	lastName);
							firstName = user.optString(WlmApplication.getStr(R.string.json_fql_first_name),"");
							contentValues.put("first_name", firstName);
							profileURL = user.optString(WlmApplication.getStr(R.string.json_fql_profile_url),"");
							contentValues.put("profile_url",	profileURL);
							isBlocked = user.optBoolean(WlmApplication.getStr(R.string.json_fql_is_blocked), false);
							contentValues.put("is_blocked", isBlocked);
							friendStatus = getUserStatus(user.optString(WlmApplication.getStr(R.string.json_fql_online_presence),""));
							contentValues.put("live_presence", friendStatus);
							avatarURL = user.optString(
									WlmApplication.getStr(R.string.json_fql_pic_square_with_logo), 
									user.optString(WlmApplication.getStr(R.string.json_fql_pic_square),""));
							contentValues.put("avatar_url", avatarURL);
							final String mood = user.optString(WlmApplication.getStr(R.string.json_fql_profile_blurb),"");
							contentValues.put("xmpp_mood", "null".equalsIgnoreCase(mood) ? "" : mood);
							
							final long profile_update_time = user.optLong(WlmApplication.getStr(R.string.json_fql_profile_update_time),0);
							// profile updated within the last day: refresh the avatar
							if(0 < profile_update_time && 86400000L > (now - profile_update_time * 1000L)) {
								ContactDivot.saveAvatar(contentValues.getAsString("user_id"), Integer.MIN_VALUE);
							}
							
							mContentResolver.bulkInsert(
									ProviderConstants.CONTENT_URI_CONTACT_ROSTER,
									new ContentValues[] {
										contentValues
									});
						}
					} catch (final Exception ex) {
						Logging.w(ex);
					}
				}
			}
			
			connectionEstablished();
		}

		@Override
		public final void onFacebookError(final FacebookError e, final Object state) {
			super.onFacebookError(e, state);
			connectionEstablished();
		}

		@Override
		public final void onIOException(final IOException e, final Object state) {
			onFacebookError(new FacebookError(e), state);
		}

		/**
		 * Only CONNECTING moves to CONNECTED; if parseRoster already reached CONNECTED, nothing is
		 * announced twice.
		 */
		private final void connectionEstablished() {
			switch (mState) {
			case CONNECTING:
				mState = CONNECTION_STATUS.CONNECTED;
				announceConnectionEstablished();
				break;
			}
		}
		
		/**
		 * Case-insensitive: "active" or "available" gives AVAILABLE, "idle" or "away" gives AWAY,
		 * and empty or any other text gives OFFLINE.
		 */
		private final int getUserStatus(final String onlineStatus) {
			try {
				if (!TextUtils.isEmpty(onlineStatus)) {
					if ("active".equalsIgnoreCase(onlineStatus) || "available".equalsIgnoreCase(onlineStatus)) {
						return LivePresence.VALUES.AVAILABLE.ordinal();
					} else if ("idle".equalsIgnoreCase(onlineStatus) || "away".equalsIgnoreCase(onlineStatus)) {
						return LivePresence.VALUES.AWAY.ordinal();
					}
				}
			} catch (final Exception ex) {
				
			}
			return LivePresence.VALUES.OFFLINE.ordinal();
		}
	}
}
