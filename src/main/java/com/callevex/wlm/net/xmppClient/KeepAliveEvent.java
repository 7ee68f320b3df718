package com.callevex.wlm.net.xmppClient;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ping (XEP-0199): an IQ get holding an empty ping element. It is sent to check that the
 * server still answers, and parsed from the server's own pings, which get a result IQ back.
 */
public final class KeepAliveEvent extends IQ {
	static final String ELEMENT_NAME = "ping";
	static final String NAMESPACE = "urn:xmpp:ping";

	/**
	 * For a ping parsed by KeepAliveEventProvider; Smack then sets its id, addresses and type.
	 */
	public KeepAliveEvent() {
		super();
	}

	public KeepAliveEvent(String from, String to) {
		setFrom(from);
		setTo(to);
		setType(Type.GET);
	}

	@Override
	public final String getChildElementXML() {
		return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\"/>";
	}
}
