/*
 * Stand-in server for the app's tests and start command: a small XMPP server on 127.0.0.1:5222 for the
 * domains messenger.live.com and chat.facebook.com (the stream's "to" picks one). Accounts, rosters,
 * names and pictures come from the stand-in data file (Accounts); what clients change (subscriptions,
 * presence, messages for users who are offline) is kept in memory. Not part of the app.
 */
package standin;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a small XMPP server for messenger.live.com and chat.facebook.com. Every session hands its
 * stanzas to received, which holds one lock for all shared state. Before a resource is bound, only
 * a bind IQ is handled; after that, messages, presence and IQs are routed between sessions. reset
 * rebuilds each user's roster from Accounts as a pair of Items, one on each side, and subscription
 * changes update both sides. Roster changes are pushed only to sessions that have already fetched
 * the roster. A body-bearing chat or normal message that finds no resource of priority zero or
 * more is queued per bare JID. The queue is sent when that user's initial presence arrives with a
 * non-negative priority. Tests use the public methods to drop, ping or inspect a user's sessions.
 */
public final class XmppStandIn {

	static final String LIVE = "messenger.live.com";
	static final String FACEBOOK = "chat.facebook.com";

	private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	private static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	private static final String ROSTER = "jabber:iq:roster";
	private static final String DISCO = "http://jabber.org/protocol/disco#info";
	private static final String PING = "urn:xmpp:ping";
	private static final String VCARD = "vcard-temp";
	private static final String JIDLOOKUP = "http://messenger.live.com/xmpp/jidlookup";
	private static final String SUSPEND = "http://www.facebook.com/xmpp/suspend";

	private static boolean sStarted;
	/** Guards everything below; stanzas are handled one at a time. */
	private static final Object LOCK = new Object();
	private static final List<XmppSession> sSessions = new ArrayList<XmppSession>();
	/** user bare JID -> contact bare JID -> roster item */
	private static final Map<String, Map<String, Item>> sRosters = new HashMap<String, Map<String, Item>>();
	/** contact bare JID -> requester bare JID -> subscribe presence not yet answered */
	private static final Map<String, Map<String, XmppNode>> sPending = new HashMap<String, Map<String, XmppNode>>();
	/** user bare JID -> messages kept while the user was offline */
	private static final Map<String, List<XmppNode>> sOffline = new HashMap<String, List<XmppNode>>();
	private static int sPushes;
	/** ids of the pings the server sent its clients -> answered */
	private static final Map<String, Boolean> sPings = new HashMap<String, Boolean>();

	private XmppStandIn() {
	}

	/** Starts the server once per class loader; the rosters come from the data file. */
	public static synchronized void start() {
		if (sStarted) {
			return;
		}
		reset();
		final ServerSocket server;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress("127.0.0.1", 5222));
		} catch (BindException e) {
			// another class loader of this JVM (or another process) already serves the port
			System.err.println("XmppStandIn: 127.0.0.1:5222 already in use, not started here: " + e);
			sStarted = true;
			return;
		} catch (IOException e) {
			throw new IllegalStateException("XMPP stand-in cannot listen on 127.0.0.1:5222", e);
		}
		final Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						final Thread thread = new Thread(new XmppSession(socket), "XMPP stand-in " + socket.getPort());
						thread.setDaemon(true);
						thread.start();
					} catch (IOException e) {
						System.err.println("XmppStandIn: accept failed: " + e);
					}
				}
			}
		}, "XMPP stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
		sStarted = true;
	}

	/** Drops every connection and goes back to the data file's rosters, with no pending requests or messages. */
	public static void reset() {
		final List<XmppSession> sessions;
		synchronized (LOCK) {
			sRosters.clear();
			sPending.clear();
			sOffline.clear();
			sPings.clear();
			for (String service : Arrays.asList(Accounts.LIVE, Accounts.FACEBOOK)) {
				final JSONArray accounts = Accounts.all(service);
				for (int i = 0; accounts != null && i < accounts.length(); i++) {
					final JSONObject account = accounts.optJSONObject(i);
					final String user = jid(service, account);
					final JSONArray contacts = account.optJSONArray(Accounts.LIVE.equals(service) ? "contacts" : "friends");
					for (int j = 0; contacts != null && j < contacts.length(); j++) {
						final String contact = Accounts.LIVE.equals(service) ? contacts.optString(j) + "@" + LIVE
								: "-" + contacts.optString(j) + "@" + FACEBOOK;
						item(user, contact, true).to = true;
						item(contact, user, true).from = true;
					}
				}
			}
			sessions = new ArrayList<XmppSession>(sSessions);
		}
		for (XmppSession session : sessions) {
			session.close();
		}
	}

	/** Closes the sockets of a user's connections without a word, as a network loss would; returns how many. */
	public static int dropConnections(String bareJid) {
		final List<XmppSession> dropped = new ArrayList<XmppSession>();
		synchronized (LOCK) {
			for (XmppSession session : sSessions) {
				if (session.bare.equalsIgnoreCase(bareJid)) {
					dropped.add(session);
				}
			}
		}
		for (XmppSession session : dropped) {
			session.close();
		}
		return dropped.size();
	}

	/** Pings every connection of a user from the server (XEP-0199), as a server checks its clients; returns the ids. */
	public static List<String> ping(String bareJid) {
		final List<String> ids = new ArrayList<String>();
		synchronized (LOCK) {
			for (XmppSession session : sSessions) {
				if (session.bare.equalsIgnoreCase(bareJid)) {
					final String id = "ping" + (sPings.size() + 1);
					sPings.put(id, Boolean.FALSE);
					ids.add(id);
					session.send(new XmppNode("iq", XmppNode.CLIENT).set("type", "get").set("id", id).set("from", session.domain)
							.set("to", session.full).add(new XmppNode("ping", PING)).xml());
				}
			}
		}
		return ids;
	}

	/** True once the client answered the server's ping of that id. */
	public static boolean pingAnswered(String id) {
		synchronized (LOCK) {
			return Boolean.TRUE.equals(sPings.get(id));
		}
	}

	/** True if a connection of that full JID (or any of that bare JID) last asked for Facebook power saving (sleep). */
	public static boolean isSleeping(String jid) {
		synchronized (LOCK) {
			for (XmppSession session : sSessions) {
				if ((jid.equals(session.full) || session.bare.equalsIgnoreCase(jid)) && session.sleeping) {
					return true;
				}
			}
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// called by the sessions

	/** The SASL mechanism of a domain, or null for a domain this server does not serve. */
	static String mechanism(String domain) {
		return LIVE.equals(domain) ? "X-MESSENGER-OAUTH2" : FACEBOOK.equals(domain) ? "X-FACEBOOK-PLATFORM" : null;
	}

	static void received(XmppSession from, XmppNode stanza) {
		synchronized (LOCK) {
			if (from.full == null) {
				bind(from, stanza);
			} else if ("message".equals(stanza.name)) {
				message(from, stanza);
			} else if ("presence".equals(stanza.name)) {
				presence(from, stanza);
			} else if ("iq".equals(stanza.name)) {
				iq(from, stanza);
			}
		}
	}

	static void closed(XmppSession session) {
		synchronized (LOCK) {
			if (sSessions.remove(session) && session.presence != null) {
				session.presence = null;
				broadcast(session, presence("unavailable", session.full));
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// stanzas

	/** Before a resource is bound only the bind IQ counts; a resource in use gets a number added. */
	private static void bind(XmppSession s, XmppNode iq) {
		final XmppNode bind = iq.child("bind", BIND);
		if (!"iq".equals(iq.name) || bind == null) {
			return;
		}
		final String resource = bind.childText("resource") == null ? "standin" : bind.childText("resource");
		s.bare = jid(LIVE.equals(s.domain) ? Accounts.LIVE : Accounts.FACEBOOK, s.account);
		String full = s.bare + "/" + resource;
		for (int n = 2; session(full) != null; n++) {
			full = s.bare + "/" + resource + n;
		}
		s.full = full;
		sSessions.add(s);
		reply(s, iq, new XmppNode("bind", BIND).add("jid", full));
	}

	private static void message(XmppSession s, XmppNode message) {
		final String to = message.attr("to") == null ? s.bare : message.attr("to");
		final XmppNode out = message.copy().set("from", s.full);
		final XmppSession target = session(to);
		if (target != null) {
			target.send(out.xml());
			return;
		}
		final String type = message.attr("type");
		if (account(bare(to)) == null) {
			if (!"error".equals(type)) {
				error(s, message, "service-unavailable");
			}
			return;
		}
		boolean delivered = false;
		for (XmppSession t : available(bare(to))) {
			if (priority(t) >= 0) {
				t.send(out.xml());
				delivered = true;
			}
		}
		if (!delivered && message.child("body", null) != null
				&& (type == null || "chat".equals(type) || "normal".equals(type))) {
			offline(bare(to)).add(out);
		}
	}

	private static void presence(XmppSession s, XmppNode p) {
		final String type = p.attr("type");
		final String to = p.attr("to");
		if (Arrays.asList("subscribe", "subscribed", "unsubscribe", "unsubscribed").contains(type)) {
			if (to == null) {
				return;
			}
			final String contact = bare(to);
			final XmppNode out = p.copy().set("from", s.bare).set("to", contact);
			if ("subscribe".equals(type)) {
				subscribe(s.bare, contact, out);
			} else if ("subscribed".equals(type)) {
				subscribed(s.bare, contact);
			} else if ("unsubscribe".equals(type)) {
				unsubscribe(s.bare, contact, out);
			} else {
				unsubscribed(s.bare, contact, out);
			}
			return;
		}
		if (type != null && !"unavailable".equals(type)) {
			return; // probes and errors are not kept
		}
		final XmppNode out = p.copy().set("from", s.full);
		if (to != null) { // directed presence
			final XmppSession target = session(to);
			for (XmppSession t : target != null ? Arrays.asList(target) : available(bare(to))) {
				t.send(out.xml());
			}
			return;
		}
		if (type != null) {
			if (s.presence != null) {
				s.presence = null;
				broadcast(s, out);
			}
			return;
		}
		final String photo = photo(s.account);
		if (photo != null && out.child("x", "vcard-temp:x:update") == null) {
			out.add(new XmppNode("x", "vcard-temp:x:update").add("photo", photo));
		}
		final boolean initial = s.presence == null;
		s.presence = out;
		broadcast(s, out);
		if (!initial) {
			return;
		}
		// initial presence: what the user is subscribed to, its other resources, requests and messages kept
		for (Item item : roster(s.bare).values()) {
			if (item.to) {
				for (XmppSession t : available(item.jid)) {
					sendTo(s, t.presence);
				}
			}
		}
		for (XmppSession t : available(s.bare)) {
			if (t != s) {
				sendTo(s, t.presence);
			}
		}
		for (XmppNode request : pending(s.bare).values()) {
			sendTo(s, request);
		}
		if (priority(s) >= 0 && sOffline.containsKey(s.bare)) {
			for (XmppNode message : sOffline.remove(s.bare)) {
				s.send(message.xml());
			}
		}
	}

	private static void iq(XmppSession s, XmppNode iq) {
		final String type = iq.attr("type");
		final String to = iq.attr("to");
		final XmppSession target = to == null ? null : session(to);
		final boolean answer = "result".equals(type) || "error".equals(type);
		if ("result".equals(type) && sPings.containsKey(iq.attr("id"))) {
			sPings.put(iq.attr("id"), Boolean.TRUE); // a client answered the server's ping
			return;
		}
		if (answer || to != null && to.indexOf('/') > 0) { // between clients
			if (target != null) {
				target.send(iq.copy().set("from", s.full).xml());
			} else if (!answer) {
				error(s, iq, "service-unavailable");
			}
			return;
		}
		final XmppNode query = iq.children.isEmpty() ? new XmppNode("", "") : iq.children.get(0);
		final boolean get = "get".equals(type);
		if (ROSTER.equals(query.ns)) {
			roster(s, iq, query);
		} else if (VCARD.equals(query.ns) && get) {
			vCard(s, iq, to == null ? s.bare : bare(to));
		} else if (PING.equals(query.ns) || "urn:ietf:params:xml:ns:xmpp-session".equals(query.ns)) {
			reply(s, iq, null);
		} else if (DISCO.equals(query.ns) && get) {
			final XmppNode info = new XmppNode("query", DISCO).set("node", query.attr("node"));
			info.add(new XmppNode("identity", DISCO).set("category", "server").set("type", "im"));
			for (String feature : Arrays.asList(DISCO, PING, VCARD, LIVE.equals(s.domain) ? JIDLOOKUP : SUSPEND)) {
				info.add(new XmppNode("feature", DISCO).set("var", feature));
			}
			reply(s, iq, info);
		} else if (JIDLOOKUP.equals(query.ns) && get) {
			// "to" is the e-mail address looked up
			final JSONObject account = Accounts.find(Accounts.LIVE, "email", to);
			reply(s, iq, new XmppNode("getjid", JIDLOOKUP).add("jid",
					(account == null ? "0000000000000000" : account.optString("id")) + "@" + LIVE));
		} else if (SUSPEND.equals(query.ns) && !get) {
			s.sleeping = "sleep".equals(query.name);
			reply(s, iq, null);
		} else {
			error(s, iq, "service-unavailable");
		}
	}

	private static void roster(XmppSession s, XmppNode iq, XmppNode query) {
		if ("get".equals(iq.attr("type"))) {
			s.rosterRequested = true;
			final XmppNode result = new XmppNode("query", ROSTER);
			for (Item item : roster(s.bare).values()) {
				result.add(item.xml(false));
			}
			reply(s, iq, result);
			return;
		}
		final XmppNode set = query.child("item", null);
		if (set == null || set.attr("jid") == null) {
			error(s, iq, "bad-request");
			return;
		}
		final String contact = bare(set.attr("jid"));
		if (!"remove".equals(set.attr("subscription"))) {
			final Item item = item(s.bare, contact, true);
			item.name = set.attr("name") == null ? item.name : set.attr("name");
			push(s.bare, item.xml(false));
		} else if (item(s.bare, contact, false) != null) {
			// removing an item cancels the subscriptions both ways
			unsubscribe(s.bare, contact, presence("unsubscribe", s.bare).set("to", contact));
			unsubscribed(s.bare, contact, presence("unsubscribed", s.bare).set("to", contact));
			push(s.bare, roster(s.bare).remove(contact).xml(true));
		}
		reply(s, iq, null);
	}

	private static void vCard(XmppSession s, XmppNode iq, String jid) {
		final JSONObject account = account(jid);
		if (account == null) {
			error(s, iq, "item-not-found");
			return;
		}
		final XmppNode vCard = new XmppNode("vCard", VCARD).add("NICKNAME", name(account));
		vCard.add(new XmppNode("N", VCARD).add("FAMILY", account.optString("last_name"))
				.add("GIVEN", account.optString("first_name")));
		reply(s, iq, vCard);
	}

	// ---------------------------------------------------------------------------------------------
	// subscriptions (RFC 6121 section 3): user asks for the contact's presence, contact answers

	private static void subscribe(String user, String contact, XmppNode request) {
		final Item item = item(user, contact, true);
		if (!item.to && !item.ask) {
			item.ask = true;
			push(user, item.xml(false));
		}
		final Item theirs = item(contact, user, false);
		if (theirs != null && theirs.from) {
			approved(user, contact); // already approved: the server answers for the contact
		} else if (account(contact) != null) {
			pending(contact).put(user, request);
			for (XmppSession t : available(contact)) {
				sendTo(t, request);
			}
		}
	}

	private static void subscribed(String contact, String user) {
		if (pending(contact).remove(user) == null) {
			return; // nothing asked
		}
		final Item item = item(contact, user, true);
		item.from = true;
		push(contact, item.xml(false));
		approved(user, contact);
	}

	private static void approved(String user, String contact) {
		final Item item = item(user, contact, false);
		if (item == null || !item.ask) {
			return;
		}
		item.ask = false;
		item.to = true;
		push(user, item.xml(false));
		for (XmppSession t : available(user)) {
			sendTo(t, presence("subscribed", contact));
			for (XmppSession c : available(contact)) {
				sendTo(t, c.presence);
			}
		}
	}

	/** The user no longer wants the contact's presence (or takes back its request). */
	private static void unsubscribe(String user, String contact, XmppNode request) {
		final Item item = item(user, contact, false);
		if (item != null && (item.to || item.ask)) {
			item.to = false;
			item.ask = false;
			push(user, item.xml(false));
		}
		pending(contact).remove(user);
		final Item theirs = item(contact, user, false);
		if (theirs != null && theirs.from) {
			theirs.from = false;
			push(contact, theirs.xml(false));
			for (XmppSession t : available(contact)) {
				sendTo(t, request);
			}
			presenceGone(contact, user);
		}
	}

	/** The contact stops sending its presence to the user (or refuses the user's request). */
	private static void unsubscribed(String contact, String user, XmppNode answer) {
		boolean cancelled = pending(contact).remove(user) != null;
		final Item item = item(contact, user, false);
		if (item != null && item.from) {
			item.from = false;
			push(contact, item.xml(false));
			cancelled = true;
		}
		final Item theirs = item(user, contact, false);
		if (theirs != null && (theirs.to || theirs.ask)) {
			theirs.to = false;
			theirs.ask = false;
			push(user, theirs.xml(false));
			cancelled = true;
		}
		if (cancelled) {
			for (XmppSession t : available(user)) {
				sendTo(t, answer);
			}
			presenceGone(contact, user);
		}
	}

	/** The user's resources see the contact's available resources go unavailable. */
	private static void presenceGone(String contact, String user) {
		for (XmppSession c : available(contact)) {
			for (XmppSession t : available(user)) {
				sendTo(t, presence("unavailable", c.full));
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// helpers

	/** A user's presence goes to the contacts subscribed to it and to all the user's own resources. */
	private static void broadcast(XmppSession s, XmppNode presence) {
		for (Item item : roster(s.bare).values()) {
			if (item.from) {
				for (XmppSession t : available(item.jid)) {
					sendTo(t, presence);
				}
			}
		}
		for (XmppSession t : available(s.bare)) {
			if (t != s) {
				sendTo(t, presence);
			}
		}
		if (sSessions.contains(s)) {
			sendTo(s, presence);
		}
	}

	private static void push(String user, XmppNode item) {
		for (XmppSession t : sSessions) {
			if (t.bare.equals(user) && t.rosterRequested) {
				t.send(new XmppNode("iq", XmppNode.CLIENT).set("type", "set").set("id", "push" + ++sPushes)
						.set("to", t.full).add(new XmppNode("query", ROSTER).add(item)).xml());
			}
		}
	}

	private static void reply(XmppSession s, XmppNode iq, XmppNode child) {
		final XmppNode result = new XmppNode("iq", XmppNode.CLIENT).set("type", "result").set("id", iq.attr("id"))
				.set("from", iq.attr("to")).set("to", s.full);
		s.send((child == null ? result : result.add(child)).xml());
	}

	private static void error(XmppSession s, XmppNode stanza, String condition) {
		final XmppNode error = new XmppNode("error", XmppNode.CLIENT).set("type", "cancel")
				.add(new XmppNode(condition, STANZAS));
		s.send(stanza.copy().set("type", "error").set("from", stanza.attr("to")).set("to", s.full).add(error).xml());
	}

	private static void sendTo(XmppSession t, XmppNode stanza) {
		t.send(stanza.copy().set("to", t.full).xml());
	}

	private static XmppNode presence(String type, String from) {
		return new XmppNode("presence", XmppNode.CLIENT).set("type", type).set("from", from);
	}

	private static XmppSession session(String fullJid) {
		for (XmppSession s : sSessions) {
			if (s.full.equals(fullJid)) {
				return s;
			}
		}
		return null;
	}

	private static List<XmppSession> available(String bareJid) {
		final List<XmppSession> sessions = new ArrayList<XmppSession>();
		for (XmppSession s : sSessions) {
			if (s.bare.equals(bareJid) && s.presence != null) {
				sessions.add(s);
			}
		}
		return sessions;
	}

	private static int priority(XmppSession s) {
		try {
			final String priority = s.presence.childText("priority");
			return priority == null ? 0 : Integer.parseInt(priority);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String bare(String jid) {
		final int slash = jid.indexOf('/');
		return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase(Locale.ROOT);
	}

	private static String jid(String service, JSONObject account) {
		return Accounts.LIVE.equals(service) ? account.optString("id") + "@" + LIVE
				: "-" + account.optString("uid") + "@" + FACEBOOK;
	}

	/** The data file's account of a bare JID of either domain, or null. */
	private static JSONObject account(String bareJid) {
		final int at = bareJid.indexOf('@');
		final String local = at < 0 ? "" : bareJid.substring(0, at);
		final String domain = bareJid.substring(at + 1);
		return LIVE.equals(domain) ? Accounts.find(Accounts.LIVE, "id", local)
				: FACEBOOK.equals(domain) && local.startsWith("-") ? Accounts.find(Accounts.FACEBOOK, "uid", local.substring(1))
				: null;
	}

	private static String name(JSONObject account) {
		return (account.optString("first_name") + " " + account.optString("last_name")).trim();
	}

	private static String photo(JSONObject account) {
		return "image".equals(account.optString("picture")) ? Pictures.sha1(Pictures.png(account)) : null;
	}

	private static Map<String, Item> roster(String user) {
		Map<String, Item> roster = sRosters.get(user);
		if (roster == null) {
			roster = new LinkedHashMap<String, Item>();
			sRosters.put(user, roster);
		}
		return roster;
	}

	private static Item item(String user, String contact, boolean create) {
		Item item = roster(user).get(contact);
		if (item == null && create) {
			item = new Item(contact);
			roster(user).put(contact, item);
		}
		return item;
	}

	private static Map<String, XmppNode> pending(String contact) {
		Map<String, XmppNode> requests = sPending.get(contact);
		if (requests == null) {
			requests = new LinkedHashMap<String, XmppNode>();
			sPending.put(contact, requests);
		}
		return requests;
	}

	private static List<XmppNode> offline(String user) {
		List<XmppNode> messages = sOffline.get(user);
		if (messages == null) {
			messages = new ArrayList<XmppNode>();
			sOffline.put(user, messages);
		}
		return messages;
	}

	/** One roster item: the contact's JID and name, and the subscription both ways. */
	private static final class Item {
		final String jid;
		String name;
		boolean to;
		boolean from;
		boolean ask;

		Item(String jid) {
			this.jid = jid;
			final JSONObject account = account(jid);
			name = account == null ? null : name(account);
		}

		XmppNode xml(boolean remove) {
			return new XmppNode("item", ROSTER).set("jid", jid).set("name", name)
					.set("subscription", remove ? "remove" : to && from ? "both" : to ? "to" : from ? "from" : "none")
					.set("ask", ask && !remove ? "subscribe" : null);
		}
	}
}
