/*
 * Smack SASL mechanism that answers a server challenge by appending an access token to the decoded
 * challenge text. authenticate opens the exchange by sending the mechanism name with no initial
 * data. challengeReceived then builds the reply, and falls back to an empty response when the
 * challenge is null or building the reply fails.
 */
package com.callevex.wlm.facebook.xmpp;

import com.callevex.wlm.utilities.Logging;

import java.io.IOException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * Implements the XMPP X-FACEBOOK-PLATFORM SASL authentication mechanism
 */
public final class FBChatAuthMechanism extends SASLMechanism {
	public static final String FB_AUTH_MECHANISM = "X-FACEBOOK-PLATFORM";

	public FBChatAuthMechanism(final SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected final String getName() {
		return FB_AUTH_MECHANISM;
	}

	@Override
	protected final void authenticate() throws IOException, XMPPException {
		try {
			// Failures are logged, not thrown, so they do not surface through the declared
			// exceptions.
			getSASLAuthentication().send(new AuthMechanism(getName(), null));
		} catch (final Exception ex) {
			Logging.w(ex);
		}
	}

	@Override
	public final void challengeReceived(final String challenge) throws IOException {
		if (challenge != null) {
			try {
				// The challenge is Base64-decoded to a query string, access_token and api_key
				// parameters are appended after '&', and the result is re-encoded on one line
				// because DONT_BREAK_LINES turns off line wrapping.
				getSASLAuthentication().send(new Response(Base64.encodeBytes(String.format("%s&access_token=%s&api_key=%s", new String(Base64.decode(challenge)), password, "").getBytes(), Base64.DONT_BREAK_LINES)));
				return;
			} catch (final Exception ex) {
				Logging.w(ex);
			}
		}
		// Write an empty response
		getSASLAuthentication().send(new Response());
	}
}
