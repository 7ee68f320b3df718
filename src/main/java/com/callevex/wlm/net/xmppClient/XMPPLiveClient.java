/*
 * Holds one XMPP connection built on Smack that signs in with an access token and mirrors the
 * contact list, presences and chat messages into the app's content provider. The constructor
 * builds its settings with getDefaultConf, which also registers the SASL mechanism and the packet
 * parsers. logIn then connects and authenticates, sets the packet filter and roster listener,
 * writes the whole roster and drains offline messages. After that, incoming packets pass through
 * processPacket, and roster callbacks insert or delete rows keyed by the owner from
 * OAuthSessionManager. Every outgoing packet goes through the overridden sendPacket, which asks
 * the service to reconnect when the socket is down. myUserID is set at login and marks the user's
 * own row as is_me.
 */
package com.callevex.wlm.net.xmppClient;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.Nick;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

/***
 * XMPPLiveClient is the connection used to communicate
 * with the Messenger XMPP servers
 * 
 */
public class XMPPLiveClient extends XMPPConnection implements
		RosterListener, PacketListener {



	public static final String WLM_SERVICE = "messenger.live.com";



	static {
		// Runs once when the class loads, before any configuration or socket exists, and only on
		// that one API level, where it makes the JVM prefer IPv4 addresses.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			System.setProperty("java.net.preferIPv4Stack", "true");
			System.setProperty("java.net.preferIPv6Addresses", "false");
		}
	}
	
	
	/**
	 * Builds the Smack settings and registers the mechanism and providers in Smack's global
	 * registries on every call. With an empty or null host, only the service name is used, the
	 * roster is not loaded at login and no presence is sent. With a host, the given host and port
	 * are used with TLS, a truststore file, reconnection, roster loading and an initial presence.
	 */
	private static ConnectionConfiguration getDefaultConf(final String host,
			final int port) {

		ConnectionConfiguration config = null;
		// Both configurations log in with the OAuth2 mechanism and read the same IQs and extensions.
		SASLAuthentication.registerSASLMechanism(
				"X-MESSENGER-OAUTH2", XMessengerOAuth2.class);
		// Index 0 puts this mechanism at the front of Smack's preference list, so it is tried
		// before any other mechanism the server offers.
		SASLAuthentication.supportSASLMechanism(
				"X-MESSENGER-OAUTH2", 0);
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("vCard",
				"vcard-temp", new VCardProvider());
		pm.addIQProvider("getjid",
				"http://messenger.live.com/xmpp/jidlookup",
				new JIDProvider());
		pm.addExtensionProvider("nick",
				"http://jabber.org/protocol/nick", new Nick.Provider());
		// The empty namespace must match the getExtension("redirect", "") lookups in sendPacket
		// and processPacket, or those lookups would find nothing.
		pm.addExtensionProvider("redirect",
				"",
				new RedirectPacketExtensionProvider());
		if (TextUtils.isEmpty(host)) {
			Logging.v("new ConnectionConfiguration(XMPPLiveClient.WLM_SERVICE)");
			config = new ConnectionConfiguration(WLM_SERVICE);
			config.setDebuggerEnabled(false);
			config.setRosterLoadedAtLogin(false);
			config.setSendPresence(false);// don't send presence
		} else {
			// set keep alive pings ON
			SmackConfiguration.setKeepAliveInterval(KEEPALIVE_INTERVAL);
			SmackConfiguration.setPacketReplyTimeout(XmppService.DEFAULT_PACKET_REPLY_TIMEOUT);

			Logging.v("new ConnectionConfiguration(", host, ",", port,
					", XMPPLiveClient.WLM_SERVICE)");
			config = new ConnectionConfiguration(host,port,WLM_SERVICE);
			config.setDebuggerEnabled(false);

			// The certificate store is copied from the raw resource into the app's files directory
			// on each build, because the truststore path set below must name a real file.
			File CACert = new File(WlmApplication.getInstance()
					.getFilesDir(),CACERT_NAME);
			try {
				InputStream inputReader = WlmApplication.getR()
						.openRawResource(R.raw.cacerts);
				FileOutputStream outputWriter = new FileOutputStream(CACert);

				int size = inputReader.available();
				byte[] buffer = new byte[size];
				inputReader.read(buffer);
				outputWriter.write(buffer, 0, size);
				inputReader.close();
				outputWriter.close();
			} catch (IOException e) {

			}
			// In enabled mode TLS is used whenever the server offers it.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
			config.setTruststoreType("bks");
			config.setTruststorePath(CACert.getPath());
			config.setTruststorePassword("changeit");
			config.setSendPresence(true); // send presence
			config.setReconnectionAllowed(true);
			config.setRosterLoadedAtLogin(true);
			config.setSocketFactory(new LiveSocketFactory());
			config.setCompressionEnabled(false);
			Logging.v(config.getHost());
		}
		 return config;
	}


	public static enum MessageType {
		normal, chat, groupchat, headline, error, chat_entered, chat_exited, presence_update, ;
	}
	
	/** set the keep alive interval to 45s so it doesn't get disconnected */
	private static final int KEEPALIVE_INTERVAL = 45000;
	/**
	 * File name, inside the app's files directory, of the truststore copy written in
	 * getDefaultConf.
	 */
	public static final String CACERT_NAME = "cacert.bks";
	
	final XmppService mService;
	final ContentResolver mContentResolver;
	
	/**
	 * Read in logIn right after connect(): when true, the connection is closed instead of
	 * authenticated, and logIn returns null.
	 */
	boolean isRedirected = false;
	/**
	 * Local part of the user's own JID, filled in after authentication. entriesAdded and
	 * onRosterEntryUpdated compare it, ignoring case, with each contact id to set is_me.
	 */
	String myUserID ;

	public static final int XMPP_PORT = 5222;

	/**
	 * The configuration has to be built in a static call because super() must run first. Creating
	 * the discovery manager ties service discovery to this connection.
	 */
	XMPPLiveClient(final XmppService service, final String host, int port) {
		super(getDefaultConf(host,port));
		mService = service;
		mContentResolver = service.getContentResolver();
		ServiceDiscoveryManager.getInstanceFor(this);
	}

	
	/**
	 * Returns the user's own id on success. Returns null when the connection was closed because of
	 * a redirect or because the service stopped. Throws when it is still not authenticated
	 * afterwards. The order matters: myUserID must be set before parseRoster uses it, and the
	 * status broadcasts and stored presences are cleared before new roster rows are written.
	 */
	String logIn(final String accessToken)
			throws XMPPException {
		String result = null;
		Logging.r("login", getHost());
		if(!isConnected()){
			Logging.timedInfo(">>connecting", mService);
			connect();
			Logging.timedInfo("<<connected", isRedirected, mService);
		}
		
		Logging.timedInfo("isAuthenticated():", isAuthenticated());
		if (isRedirected || !mService.mServiceRunning) {
			disconnect();
		} else {
			if (isConnected()) {
				if(!isAuthenticated()){
					Logging.timedInfo(">>login", mService);
					// The user name is empty and the access token goes in the password argument.
					login("", accessToken);
					Logging.timedInfo("<<logged", mService);
				}
			} 
			boolean isAuthenticated = isAuthenticated();
			Logging.timedInfo("isAuthenticated:",isAuthenticated,"isUsingCompression:",isUsingCompression(),"isUsingTLS:",isUsingTLS());
			if (isAuthenticated) {
				myUserID = getMyUserIDFromXMPP();
				OAuthSessionManager.initUser(accessToken, null, myUserID);
				DbUtils.setFirstXmppConnection(false,OAuthSessionManager.getOwner());
				Logging.timedInfo("clearStatusBroadcasts");
				StickyStateHelper.clearStatusBroadcasts();
				Logging.timedInfo("clearReceivedPresences");
				mService.clearReceivedPresences();
				setPacketFilters();
				final Roster roster = getRoster();
				// Removing the listener before adding it keeps repeated logIn calls from
				// registering this object twice.
				roster.removeRosterListener(this);
				roster.addRosterListener(this);
				// In manual mode Smack does not answer subscription requests itself. They reach
				// the subscribe case of presenceChanged, and acceptSubscription or
				// rejectSubscription answers them later.
				roster.setSubscriptionMode(Roster.SubscriptionMode.manual); //We(!) need to accept the contact requests
				Logging.timedInfo("parseRoster: start");
				parseRoster();
				Logging.timedInfo("parseRoster: done");
				
	
				handleOfflineMessages();
				
				Logging.timedInfo("done!");

				result = myUserID;
			} else {
				// Also reached when connect() returned but the socket is no longer connected,
				// because isAuthenticated here requires a live connection.
				throw new XMPPException("initialization failed");
			}
		}
		return result;
	}

	

	String getMyUserIDFromXMPP(){
		// Keeps only the part before '@', so "abc@host/r" gives "abc".
		return StringUtils.parseName(getUser());
	}
	
	/**
	 * Handle offline messages
	 * @throws XMPPException
	 */
	public void handleOfflineMessages()
			throws XMPPException {
		// Each offline message goes through processPacket just like a live packet, so the
		// unknown-contact filter applies to it too. The messages are deleted on the server only
		// after the loop. Any exception is caught and printed, so logIn goes on even if fetching
		// them fails.
		try{

			OfflineMessageManager offlineMessageManager = new OfflineMessageManager(this);
			for (Iterator<Message> it = offlineMessageManager.getMessages(); it
					.hasNext();) {
				Message message = it.next();
				Logging.i("processing offline message", message);
				processPacket(message);
			}
			//delete offline messages from sever
			offlineMessageManager.deleteMessages();	
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Ignores a null listener, a listener already in the list, and the case where the inherited
	 * list is null, so no listener is stored twice.
	 */
	@Override
	public final void addConnectionListener(ConnectionListener connectionListener) {
		if(connectionListener == null || connectionListeners == null 
				|| connectionListeners.contains(connectionListener))
			return;
		connectionListeners.add(connectionListener);
	}
	

	
	@Override
	public final boolean isAuthenticated() {
		// Reports true only while the socket is also connected. logIn and sendMyPacketPresence
		// rely on this combined check.
		return super.isConnected() && super.isAuthenticated();
	}

	@Override
	public final void disconnect(Presence unavailablePresence) {
		// Detaches the roster listener and clears the status broadcasts, stored presences and the
		// sticky my-status broadcast before the socket closes, so that state from this session
		// does not outlive the connection.
		if(getRoster() != null){
			getRoster().removeRosterListener(this);
		}
		StickyStateHelper.clearStatusBroadcasts();
		mService.clearReceivedPresences();
		mService.removeStickyBroadcast(new Intent(ContactDivot.ACTION_BROADCAST_MYSTATUS));
		super.disconnect(unavailablePresence);
	}
		

	/**
	 * When not authenticated, the presence is logged and dropped. It is not queued for later.
	 */
	void sendMyPacketPresence(final LivePresence presence) {
		if (isAuthenticated()) {
			sendPacket(presence.getSmackPresence());
		} else {
			Logging.w("sendMyPacketPresence failed because not connected or authenticated", presence);
		}
	}
	


	/**
	 * Goes through the overridden sendPacket, so while disconnected the message is dropped and a
	 * reconnect is requested.
	 */
	public void sendMessage(String JID, String text) {
		Message message = new Message(JID, Message.Type.chat);
		message.setBody(text);
		sendPacket(message);
	}
	
	/**
	 * Adds a contact
	 * does not store a local contact
	 * @param JID
	 */
	public final void addContact(final String JID) {
		// send subscriptionRequest
		MessengerBuddy buddy;
		// A failed subscription request is only logged. The caller gets no result.
		try {
			buddy = new MessengerBuddy(JID);
			buddy.addContact(this);
		} catch (XMPPException e) {
			Logging.printException(e);
		}

	}

	/**
	 * Sends the unsubscribe, then removes the local rows and chat through entriesDeleted without
	 * waiting for the server's roster push. A JID that is not in the roster leaves the local data
	 * untouched.
	 */
	public final void removeContact(final String JID) {
		Presence unsubscribe = new Presence(Presence.Type.unsubscribe);
		unsubscribe.setTo(JID);
		unsubscribe.setFrom(getUser());
		unsubscribe.setPacketID("ID_NOT_AVAILABLE");
		sendPacket(unsubscribe);
		//update local contact
		final RosterEntry buddy = getRoster().getEntry(JID);
		if(buddy!=null){
			final List<String> jids = new ArrayList<String>(1);
			jids.add(JID);
			//emulate xmpp roster entryDeleted()
			entriesDeleted(jids);

		}
	}

	/**
	 * Answers a pending request and writes a row with subscription 0 and the no-group category, in
	 * place of the subscribe ordinal and friend-request category that presenceChanged stored when
	 * the request arrived.
	 */
	public final void acceptSubscription(final String JID) {
		Presence subscribed = new Presence(Presence.Type.subscribed);
		subscribed.setTo(JID);
		sendPacket(subscribed);
		final ContentValues cv = new ContentValues(6);
		cv.put("subscription", 0);
		cv.put("xmpp_updated_now", 1);
		cv.put("user_id", StringUtils.parseName(JID));
		cv.put("owner", OAuthSessionManager.getOwner());
		cv.put("xmpp_updated_time", System.currentTimeMillis());
		cv.put("group_name", ";" + WlmApplication.getStr(R.string.native_category_nogroup) + ";");
		mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, new ContentValues[]{cv});
	}
	/**
	 * After refusing the request, entriesDeleted removes the pending request row and any chat with
	 * that JID.
	 */
	public final void rejectSubscription(final String JID) {
		Presence unsubscribe = new Presence(
				Presence.Type.unsubscribed);
		unsubscribe.setTo(JID);
		sendPacket(unsubscribe);
		//emulate xmpp roster entryDeleted()
		final List<String> jids = new ArrayList<String>(1);
		jids.add(JID);
		entriesDeleted(jids);
	}

	/**
	 * Every send from this class, and from Smack code holding this connection, passes through
	 * here. An info query with no recipient is addressed to WLM_SERVICE. When the socket is down,
	 * the packet is dropped and the service is asked to reconnect. Any exception is logged and the
	 * whole service is restarted.
	 */
	@Override
	public final void sendPacket(Packet packet) {
		try {
			if (super.isConnected()) {
				if (packet instanceof DiscoverInfo
						&& TextUtils.isEmpty(packet.getTo())) {
					packet.setTo(WLM_SERVICE);
				}
				PacketCollector collector = null;
				boolean requestPacket = false;
				try {
					super.sendPacket(packet);

					Packet response = null;
					if (requestPacket) {
						// For request packets we wait for a response.
						response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
					}

					/*
					 * If we are receiving a response to a request packet,
					 * check for redirect
					 */
					if (response != null) {

						XMPPError error = response.getError();
						if (error != null) {

							switch (error.getType()) {
							case MODIFY:
								// Look for redirect extension
								DefaultPacketExtension packetExtension = (DefaultPacketExtension) error
										.getExtension(
												"redirect",
												"");
								if (packetExtension != null) {
									String xmpp = packetExtension
											.getValue("xmpp");
									if (!TextUtils.isEmpty(xmpp)) {
										/* change receiver JID and retry */
										packet.setTo(xmpp);	
										super.sendPacket(packet);
										
									}
								}
								break;
							// other error cases ?
							default:
								break;
							}
						}
					}
				} finally {
					if (requestPacket) {
						collector.cancel();
					}
				}
			} else {
				// The packet is not kept, so the caller has to resend it after reconnecting.
				Logging.w("NOT sending", packet.getClass().getSimpleName(), ": not connected on", mService);
				mService.initConnection();
			}
		} catch (Exception e) {
			Logging.printException(e);
			XmppService.restartService();
		}
	}
	
	/**
	 *  PacketListener implementation
	 */

	/**
	 * listen only to presences and chat messages
	 */
	private final void setPacketFilters() {
		//contain only packets we are interested in
		addPacketListener(
				this,
				new OrFilter(
						new PacketTypeFilter(Presence.class),
					    new MessageTypeFilter(Message.Type.chat)
				));
	}

	/**
	 * Drops a packet when all of these hold: the sender is set, it is not this client's own full
	 * JID, the block-unknown preference is on, and the sender's bare address is not in the roster.
	 * For example, "x@h/r" is checked as "x@h". Chat messages go to the service, presences go to
	 * presenceChanged, and other message types are checked for a redirect error and then logged.
	 */
	@Override
	public final void processPacket(Packet packet) {	
		String from = packet.getFrom();
		//Block unknown contacts only if the selected option is enabled
		if (!TextUtils.isEmpty(from)
				&& !from.equals(getUser())
				&& PreferencesManager.getBoolean(R.string.preference_general_blockunknown_k, R.bool.preference_general_blockunknown)
				&& !getRoster().contains(StringUtils.parseBareAddress(from))
				) {
			//So we skip packets from contacts not in the roster
			Logging.i("Skip xmpp packet: "+packet.toXML());
			return;
		}

		// A message from a sender with a pending friend request matches neither branch, so it is
		// ignored.
		if (packet instanceof Message && !DbUtils.isPendingFriendRequest(from)) {
			Message message=(Message)packet;
			switch (message.getType()) {
			case normal:
			case groupchat:
			case headline:
			case error:
			{
				XMPPError error = message.getError();
				//by default we consider the message to be sent
				XMPPError.Type type = error==null? XMPPError.Type.CANCEL : error.getType();
				switch (type) {
				case MODIFY:
					DefaultPacketExtension packetExtension = (DefaultPacketExtension) error.getExtension("redirect", "");
					if (packetExtension != null) {
						String xmpp = packetExtension.getValue("xmpp");
						if (!TextUtils.isEmpty(xmpp)) {
							/* change receiver JID and retry */
							packet.setTo(xmpp);
							// The resend goes through the overridden sendPacket, so it also needs
							// a live connection.
							sendPacket(packet);
						}
					} 
					break;
				//other error cases ?
				default:
					break;
				}
				Logging.e(message.toXML());
			}
			break;
			case chat:
				mService.processMessageChat(message);
				break;
			default:
				break;
		}
	} else if (packet instanceof Presence) {
		presenceChanged((Presence) packet);
	}
}
	//XMPP Roster callbacks
	@Override
	public final void entriesAdded(final Collection<String> jids) {
		// Fetches each contact's vCard in turn, blocking on each one, and writes all rows in one
		// bulkInsert. A JID whose vCard load fails is skipped, and the others are still written.
		// All rows share the same timestamp and the no-group category.
		if(jids == null || jids.isEmpty()) return;
		final VCard vCard = new VCard();
		final long now = System.currentTimeMillis();
		final String owner = OAuthSessionManager.getOwner();
		final String groupNames = new StringBuffer(";")
			.append(WlmApplication.getStr(R.string.native_category_nogroup))
			.append(";").toString();
		final List<ContentValues> contentValues = new ArrayList<ContentValues>(jids.size());
		for (String jid : jids) {
			if(TextUtils.isEmpty(jid)) continue;
			Logging.i("entriesAdded:", jid);
			try {
				// A single VCard object is reused, so each load needs a new packet ID or the reply
				// to the next request could not be matched.
				vCard.setPacketID(Packet.nextID());
				vCard.load(this, jid);

				final ContentValues cv = new ContentValues();
				final String user_id = StringUtils.parseName(jid);
				cv.put("owner", owner);
				cv.put("user_id", user_id);
				cv.put("xmpp_updated_now", 1);
				cv.put("xmpp_updated_time", now);
				cv.put("group_name", groupNames);
				cv.put("name", vCard.getNickName());
				cv.put("last_name", vCard.getLastName());
				cv.put("first_name", vCard.getFirstName());
				cv.put("is_me", 
						user_id.equalsIgnoreCase(myUserID));
				contentValues.add(cv);
			} catch (Exception e) {
				Logging.printException(e);
			}
		}
		if(!contentValues.isEmpty()){
			mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, 
					contentValues
					.toArray(new ContentValues[contentValues.size()]));
		}
	}

	@Override
	public void entriesDeleted(final Collection<String> jids) {
		// User ids go into a set, so duplicate JIDs collapse into one. The chat for each JID is
		// cleared, then the roster rows and user rows are deleted in one statement each. For
		// example, two ids give "?, ?" and the arguments [owner, id1, id2]. Observers are notified
		// only when at least one roster row was deleted.
		if(jids == null || jids.isEmpty()) return;
		final Set<String> userIds = new HashSet<String>(jids.size());
		for (String jid : jids) {
			if(TextUtils.isEmpty(jid))continue;
			String user_id = StringUtils.parseName(jid);
			if(TextUtils.isEmpty(user_id))continue;
			userIds.add(user_id);
			Logging.i("entriesDeleted:", jid);
			// Looks up the chat entry, or creates it in the closed state, so it can be passed to
			// DbUtils.clearChat.
			final ChatPageInfo chatInfo = DbUtils.getOrCreateChatEntry(mContentResolver,jid, ChatState.CLOSEDONUI);
			if(chatInfo!=null){
				DbUtils.clearChat(mContentResolver,chatInfo);
			}
		}
		if(userIds.isEmpty())return;
		// one placeholder per user id, the owner comes first
		final String placeholders = TextUtils.join(", ", Collections.nCopies(userIds.size(), "?"));
		final List<String> args = new ArrayList<String>(userIds.size() + 1);
		args.add(OAuthSessionManager.getOwner());
		args.addAll(userIds);
		final String[] selectionArgs = args.toArray(new String[args.size()]);
		int deleted = mContentResolver.delete(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, "owner = ? AND user_id IN ("+placeholders+")", selectionArgs);
		if(deleted > 0){
			mContentResolver.notifyChange(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, null);
		}
		mContentResolver.delete(ProviderConstants.CONTENT_URI_USER, "owner = ? AND id IN ("+placeholders+")", selectionArgs);

	
	
	}

	@Override
	public void entriesUpdated(final Collection<String> jids) {
		final Roster roster = getRoster();
		final String owner = OAuthSessionManager.getOwner();
		final List<ContentValues> contentValues = new ArrayList<ContentValues>(roster.getEntryCount());
		
		for (String jid : jids) {
			if(jid == null)continue;
			RosterEntry entry = roster.getEntry(jid);				
			onRosterEntryUpdated(owner,roster,contentValues,entry);
		}	
		applyRosterUpdate(owner, roster, contentValues);
	}
	@Override
	public void presenceChanged(Presence presence) {			
		String fromJID = presence.getFrom();
		Presence.Type type = presence.getType();
		Logging.v("Presence from", fromJID, "of type", type, "from",getRoster().getPresence(fromJID));
		
		switch (type) {
		case available:
		case unavailable:
			// the last presence of a contact just removed (no longer "to" nor "both") would bring its row back
			final RosterEntry entry = getRoster().getEntry(StringUtils.parseBareAddress(fromJID));
			if (entry == null || entry.getType() == RosterPacket.ItemType.to || entry.getType() == RosterPacket.ItemType.both)
				processPresenceReceived(presence);
			break;
		case subscribe:
			Nick nick = (Nick)presence.getExtension("nick", "http://jabber.org/protocol/nick");
			final ContentValues cv = new ContentValues(6);
			cv.put("user_id", StringUtils.parseName(fromJID));
			cv.put("owner", OAuthSessionManager.getOwner());
			cv.put("subscription", Presence.Type.subscribe.ordinal());
			cv.put("xmpp_name", nick==null?"":nick.getName());
			cv.put("xmpp_updated_time", System.currentTimeMillis());
			cv.put("group_name", ";" + WlmApplication.getStr(R.string.native_category_friends_request) + ";");
			DbUtils.delayedBulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, cv);
			UIUtils.notifyNewInvitationInStatusBar(fromJID, nick==null?"":nick.getName());
			break;
			
		case unsubscribe:
			break;
		default:
			Logging.e("error!");
		}	
	}

	@Override
	protected final ConnectionConfiguration getConfiguration() {
		return super.getConfiguration();
	}

	@Override
	public final String toString() {
		// %B prints TRUE or FALSE, for example "..., Connected: TRUE, Authenticated: FALSE,
		// SecureConnection: FALSE".
		return String.format("%s, Connected: %B, Authenticated: %B, SecureConnection: %B", super.toString(),super.isConnected(),super.isAuthenticated(),super.isSecureConnection());
	}
	

	private void processPresenceReceived(Presence presence) {
		// Guards against a null presence before forwarding it to the service.
		if (presence != null) {
			mService.processPresenceReceived(presence);
		}

	}

	

	/**
	 * parseRoster the roster
	 */
	private final void parseRoster() {

		// Every row is keyed by the owner, so without an owner nothing is written and the roster
		// is not reloaded.
		final String owner = OAuthSessionManager.getOwner();

		if(TextUtils.isEmpty(owner)){
			return;
		}
		
		final Roster roster = getRoster();
		
		final List<ContentValues> contentValues = new ArrayList<ContentValues>(roster.getEntryCount());
		
		for (RosterEntry entry : roster.getEntries()) {		
			onRosterEntryUpdated(owner, roster, contentValues,entry);
		}
		applyRosterUpdate(owner, roster, contentValues);
		

	
	}

	/**
	 * With rows, it queues a bulk insert whose callback broadcasts that the contact list was
	 * refreshed. With no rows, it logs and asks the server to reload the roster, which can later
	 * bring roster callbacks. Either way the backup manager is told the data changed.
	 */
	private void applyRosterUpdate(final String owner, final Roster roster,
			final List<ContentValues> contentValues) {
		if (!contentValues.isEmpty()) {
			Logging.d("Will update", ProviderConstants.CONTENT_URI_CONTACT_ROSTER, "with", contentValues.size(), "values");
			DbUtils.delayedBulkInsert(
					ProviderConstants.CONTENT_URI_CONTACT_ROSTER,
					contentValues,new Runnable() {
						
						@Override
						public void run() {
							ContactDivot.broadcast(true, null, null, null);
							StickyStateHelper.broadcastRestState(StickyStateHelper.RESTSessionState.CONTACTLIST_REFRESHED);
							
						}
					});
		} else {
			Logging.e("Roster is empty!?",roster.getEntryCount());
			roster.reload();
		}
		WlmApplication.getBackupManager().dataChanged();		
	}
	
	/**
	 * Only entries of type to or both produce a row. Every row gets the offline category for now
	 * and the current time. Enum ordinals are stored for xmpp_type, subscription and
	 * live_presence, so reordering those enums would change the meaning of stored rows. A null
	 * name or status is stored as "".
	 */
	private void onRosterEntryUpdated(final String owner,final Roster roster,final List<ContentValues> contentValues,final RosterEntry entry) {
		RosterPacket.ItemType xmpp_type = entry.getType();
		switch (xmpp_type) {
		case to:
		case both:
			final String user_id = StringUtils.parseName(entry.getUser());
			if(!TextUtils.isEmpty(user_id)){
				final ContentValues cv = new ContentValues();
				cv.put("user_id", user_id);
				cv.put("owner", owner);
				cv.put("xmpp_updated_time", System.currentTimeMillis());
				cv.put("xmpp_updated_now", 1);//1 = true
				cv.put("xmpp_type", xmpp_type.ordinal());
				cv.put("subscription", Presence.Type.subscribed.ordinal());
				cv.put("is_me",user_id.equalsIgnoreCase(myUserID));
				String userName=entry.getName();
				if(userName==null)
					userName="";
				cv.put("xmpp_name", userName);
				cv.put("group_name", ";" + WlmApplication.getStr(R.string.native_category_offline) + ";");
				// Smack returns an unavailable presence when none is known, so getStatus is called
				// on a non-null object.
				final Presence rosterPresence = roster.getPresence(StringUtils.parseBareAddress(entry.getUser()));
				cv.put("live_presence", LivePresence.parsePresence(rosterPresence).ordinal());
				String mood=rosterPresence.getStatus();
				if (mood==null)
					mood="";
				cv.put("xmpp_mood", mood);
				contentValues.add(cv);
			}
			break;
		case from:
			Logging.e("XMPP RosterEntry type from jid=", entry.getUser());
		default:
			Logging.e("unknown",xmpp_type, "from jid=", entry.getUser());
			break;
		case remove:
			Logging.e("XMPP RosterEntry type remove jid=", entry.getUser());
		}
	}

}
