package com.callevex.wlm.net.xmppClient;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses ping IQs (ping element, urn:xmpp:ping namespace) into KeepAliveEvent. The element has
 * no content, so the parser is left on it.
 */
public final class KeepAliveEventProvider implements IQProvider {

	@Override
	public final IQ parseIQ(XmlPullParser parser) throws Exception {
		return new KeepAliveEvent();
	}
}
