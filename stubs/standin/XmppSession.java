/*
 * Stand-in server for the app's tests and start command (see XmppStandIn): one client connection, on
 * its own thread. It answers the stream headers, runs the SASL exchange of the stream's domain and
 * hands every stanza after it to XmppStandIn. Not part of the app.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

final class XmppSession implements Runnable {

	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

	private final Socket mSocket;
	private final OutputStream mOut;
	private String mNonce;

	/** The stream's domain, then the account that authenticated, then its JIDs once bound. */
	String domain;
	JSONObject account;
	String bare;
	String full;
	/** The last available presence sent (from stamped), null while unavailable. */
	XmppNode presence;
	boolean rosterRequested;
	/** Facebook power saving: true after a sleep IQ, false after a wake IQ. */
	boolean sleeping;

	XmppSession(Socket socket) throws IOException {
		mSocket = socket;
		mOut = socket.getOutputStream();
	}

	@Override
	public void run() {
		try {
			final Reader reader = new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8);
			final XmlPullParser parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(reader);
			for (int event = parser.next(); event != XmlPullParser.END_TAG
					&& event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue; // whitespace keep-alives
				}
				if (parser.getDepth() == 1) {
					open(parser.getAttributeValue("", "to"));
				} else if (account != null) {
					XmppStandIn.received(this, XmppNode.read(parser));
				} else if (authenticate(XmppNode.read(parser))) {
					parser.setInput(reader); // the client opens a new stream
				}
			}
			send("</stream:stream>");
		} catch (Exception e) {
			// closed by the client, by dropConnections or by a broken stream
		} finally {
			close();
			XmppStandIn.closed(this);
		}
	}

	private void open(String to) throws IOException {
		domain = to;
		send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns=\"jabber:client\""
				+ " xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"" + XmppNode.escape(String.valueOf(to))
				+ "\" id=\"" + Long.toHexString(ThreadLocalRandom.current().nextLong()) + "\" version=\"1.0\">");
		final String mechanism = XmppStandIn.mechanism(to);
		if (mechanism == null) {
			streamError("host-unknown");
		} else if (account == null) {
			send("<stream:features><mechanisms xmlns=\"" + SASL + "\"><mechanism>" + mechanism
					+ "</mechanism></mechanisms></stream:features>");
		} else {
			send("<stream:features><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>"
					+ "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></stream:features>");
		}
	}

	/**
	 * One SASL step: X-MESSENGER-OAUTH2 carries the raw Live token in auth; X-FACEBOOK-PLATFORM
	 * answers an empty auth with a challenge and reads the token from the response.
	 */
	private boolean authenticate(XmppNode stanza) throws IOException {
		if (!SASL.equals(stanza.ns)) {
			streamError("not-authorized");
		}
		final boolean live = XmppStandIn.LIVE.equals(domain);
		String token = null;
		if ("auth".equals(stanza.name) && !XmppStandIn.mechanism(domain).equals(stanza.attr("mechanism"))) {
			send("<failure xmlns=\"" + SASL + "\"><invalid-mechanism/></failure>");
			return false;
		} else if ("auth".equals(stanza.name) && live) {
			token = stanza.text.toString().trim();
		} else if ("auth".equals(stanza.name)) {
			mNonce = Long.toHexString(ThreadLocalRandom.current().nextLong());
			final String challenge = "version=1&method=auth.xmpp_login&nonce=" + mNonce;
			send("<challenge xmlns=\"" + SASL + "\">"
					+ Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)) + "</challenge>");
			return false;
		} else if ("response".equals(stanza.name) && mNonce != null) {
			final Map<String, String> params = new HashMap<String, String>();
			try {
				for (String pair : new String(Base64.getDecoder().decode(stanza.text.toString().trim()),
						StandardCharsets.UTF_8).split("&")) {
					final int eq = pair.indexOf('=');
					params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
				}
			} catch (IllegalArgumentException e) {
				// not base64: no token
			}
			if (mNonce.equals(params.get("nonce")) && "auth.xmpp_login".equals(params.get("method"))) {
				token = params.get("access_token");
			}
			mNonce = null;
		}
		account = token == null || token.isEmpty() ? null
				: Accounts.find(live ? Accounts.LIVE : Accounts.FACEBOOK, "access_token", token);
		if (account == null) {
			// Live answers a bad token with a bare failure and ends the stream (the app then signs in again)
			send("<failure xmlns=\"" + SASL + "\">" + (live ? "" : "<not-authorized/>") + "</failure>");
			if (live) {
				streamError("not-authorized");
			}
			return false;
		}
		send("<success xmlns=\"" + SASL + "\"/>");
		return true;
	}

	private void streamError(String condition) throws IOException {
		send("<stream:error><" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>"
				+ "</stream:stream>");
		throw new IOException(condition);
	}

	void send(String xml) {
		try {
			synchronized (mOut) {
				mOut.write(xml.getBytes(StandardCharsets.UTF_8));
				mOut.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	void close() {
		try {
			mSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
