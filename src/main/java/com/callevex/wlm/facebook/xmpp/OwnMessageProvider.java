/*
 * Reads an own-message IQ child element by walking the pull parser's events until that element's
 * closing tag, echoing tags and escaped text into a buffer. It returns an empty OwnPacket whose
 * child XML is null. Parse errors are logged rather than thrown, so a packet is returned either
 * way.
 */
package com.callevex.wlm.facebook.xmpp;

import com.callevex.wlm.utilities.Logging;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public final class OwnMessageProvider implements IQProvider {
	static final String ELEMENT_NAME = "own-message";
	static final String NAMESPACE = "http://www.facebook.com/xmpp/messages";
	
	public static final class OwnPacket extends IQ {

		@Override
		public final String getChildElementXML() {
			return null;
		}
	}

	@Override
	public final IQ parseIQ(XmlPullParser parser) throws Exception {
		final StringBuffer buf = new StringBuffer();

		try {
			// Parse sub-elements
			int eventType = parser.getEventType();
			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					buf.append('<').append(parser.getName()).append('>');
					break;
				case XmlPullParser.END_TAG:
					buf.append("</").append(parser.getName()).append('>');
					break;
				case XmlPullParser.TEXT:
					buf.append(StringUtils.escapeForXML(parser.getText()));
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.END_DOCUMENT:
				default:
					// ignore these events
					break;
				}

				// The check comes after the switch so the closing tag is still recorded. Breaking
				// here leaves the parser on that tag instead of moving past it.
				if (eventType == XmlPullParser.END_TAG
						&& ELEMENT_NAME.equals(parser.getName())) {
					break;
				}
				eventType = parser.next();
			} while (true);
		} catch (Exception e) {
			Logging.printException(e);
		}
		
		return new OwnPacket();
	}
}
