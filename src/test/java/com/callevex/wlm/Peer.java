package com.callevex.wlm;

import com.callevex.wlm.facebook.xmpp.FBChatAuthMechanism;
import com.callevex.wlm.net.xmppClient.XMessengerOAuth2;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.Accounts;

/**
 * The other side of a chat job: another account of the stand-in data, logged in to the stand-in XMPP
 * server with a plain Smack client. It keeps every packet it receives.
 */
public final class Peer implements PacketListener {

	public final XMPPConnection connection;
	private final List<Packet> mReceived = new ArrayList<>();

	private Peer(String domain, String token) throws XMPPException {
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		SASLAuthentication.registerSASLMechanism(XMessengerOAuth2.NAME, XMessengerOAuth2.class);
		SASLAuthentication.supportSASLMechanism(XMessengerOAuth2.NAME, 0);
		SASLAuthentication.registerSASLMechanism(FBChatAuthMechanism.FB_AUTH_MECHANISM, FBChatAuthMechanism.class);
		SASLAuthentication.supportSASLMechanism(FBChatAuthMechanism.FB_AUTH_MECHANISM, 0);
		final ConnectionConfiguration config = new ConnectionConfiguration(domain, 5222, domain);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		connection = new XMPPConnection(config);
		connection.connect();
		connection.addPacketListener(this, null);
		connection.login("", token, "peer");
	}

	/** Logs in the Live account with that e-mail. */
	public static Peer live(String email) throws XMPPException {
		return new Peer("messenger.live.com", account(Accounts.LIVE, email).optString("access_token"));
	}

	/** Logs in the Facebook account with that e-mail. */
	public static Peer facebook(String email) throws XMPPException {
		return new Peer("chat.facebook.com", account(Accounts.FACEBOOK, email).optString("access_token"));
	}

	/** The bare JID of a Live account ({@code <id>@messenger.live.com}). */
	public static String liveJid(String email) {
		return account(Accounts.LIVE, email).optString("id") + "@messenger.live.com";
	}

	/** The bare JID of a Facebook account ({@code -<uid>@chat.facebook.com}). */
	public static String facebookJid(String email) {
		return "-" + account(Accounts.FACEBOOK, email).optString("uid") + "@chat.facebook.com";
	}

	private static JSONObject account(String service, String email) {
		return Accounts.find(service, "email", email);
	}

	@Override
	public void processPacket(Packet packet) {
		synchronized (mReceived) {
			mReceived.add(packet);
			mReceived.notifyAll();
		}
	}

	/** Waits (in real time, the app running meanwhile) for a received packet that matches, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Packet> T await(Class<T> type, Predicate<T> match, long ms) {
		final long end = System.currentTimeMillis() + ms;
		final Packet[] found = new Packet[1];
		Host.runUntil(() -> {
			synchronized (mReceived) {
				for (Packet packet : mReceived) {
					if (type.isInstance(packet) && match.test((T) packet)) {
						found[0] = packet;
						mReceived.remove(packet);
						return true;
					}
				}
				return false;
			}
		}, Math.max(0, end - System.currentTimeMillis()));
		return (T) found[0];
	}

	/** Forgets the packets received so far: a later await sees only newer ones. */
	public void forget() {
		synchronized (mReceived) {
			mReceived.clear();
		}
	}

	public void send(Packet packet) {
		connection.sendPacket(packet);
	}

	/**
	 * Logs out. Smack 3.2.1's writer can miss the wake-up that ends it at disconnect; the stream's end is then
	 * never sent, and disconnect waits on the server's answer for ever: the socket is closed instead.
	 */
	public void close() {
		final Thread disconnect = new Thread(connection::disconnect, "Peer disconnect");
		disconnect.start();
		try {
			disconnect.join(5000);
			if (disconnect.isAlive()) {
				((Socket) ReflectionHelpers.getField(connection, "socket")).close();
				disconnect.join();
			}
		} catch (InterruptedException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
