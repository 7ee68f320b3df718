/*
 * Turns a getjid IQ into a JIDPacket in two passes. parseIQ starts at the parser's current event
 * and rewrites the events as bare XML text, keeping tag names and escaped text but dropping
 * attributes, up to the closing getjid tag. createJIDFromXML then parses that text with DOM and
 * takes the text of the single jid element.
 */
package com.callevex.wlm.net.xmppClient;

import android.text.TextUtils;

import com.callevex.wlm.utilities.Logging;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * Custom provider for parsing the getJID env
 * <iq xmlns="jabber:client" type="result" id="19040714240913197478" from="messenger.live.com">
 * <getjid><jid>...</jid></getjid>
 * </iq>
 *
 */

public final class JIDProvider implements IQProvider {

	transient static private final String PREFERRED_ENCODING = "UTF-8";

	// ----------------------------------------------------------------------------------------------------
	@Override
	public final IQ parseIQ(XmlPullParser parser) throws Exception {
		// Holds the rebuilt fragment. A getjid element whose jid child holds a@b ends up as
		// <getjid><jid>a@b</jid></getjid>.
		StringBuffer buffer = new StringBuffer();
		try {
			int eventType = parser.getEventType();
			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					buffer.append("<").append(parser.getName()).append(">");
					break;
				case XmlPullParser.END_TAG:
					buffer.append("</").append(parser.getName()).append(">");
					break;
				case XmlPullParser.TEXT:
					// Text is escaped again so that characters such as & still form valid XML when
					// DOM parses the fragment.
					buffer.append(StringUtils.escapeForXML(parser.getText()));
					break;
				default:
					break;
				}
				// This check runs after appending, so the closing getjid tag is included and the
				// parser is left on it.
				if ((eventType == XmlPullParser.END_TAG) && "getjid".equals(parser.getName())) {
					break;
				}
				eventType = parser.next();
			} while (true);
		} catch (Exception ex) {
			// Pull errors are only logged. Whatever was collected is still parsed below, and an
			// unclosed fragment makes the DOM parse throw out of parseIQ.
			Logging.printException(ex);

		}
		return createJIDFromXML(buffer.toString());
	}

	// ----------------------------------------------------------------------------------------------------------------------
	private JIDPacket createJIDFromXML(String fragment) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(fragment.getBytes(PREFERRED_ENCODING)));

		JIDPacket jidPacket = new JIDPacket();
		final String jabberId = getTagContents("jid", document);
		jidPacket.setJID(jabberId);
		return jidPacket;
	}

	// ----------------------------------------------------------------------------------------------------------------------
	private final String getTagContents(String tagName, Document document) {
		final NodeList nodes = document.getElementsByTagName(tagName);
		// Yields null when there is no jid element or when there is more than one.
		return nodes != null && 1 == nodes.getLength() ? getTextContent((nodes.item(0))) : null;
	}

	// ----------------------------------------------------------------------------------------------------------------------
	private final String getTextContent(Node node) {
		final StringBuffer result = new StringBuffer();
		appendText(result, node);
		return result.toString();
	}

	// ----------------------------------------------------------------------------------------------------------------------
	private final void appendText(StringBuffer result, Node node) {
		// Joins every non-empty node value below node, depth first in document order, so text
		// split across several nodes comes back as one string.
		final NodeList childNodes = node.getChildNodes();
		final int N = (childNodes != null) ? childNodes.getLength() : 0;
		for (int i = 0; i < N; ++i) {
			final Node nd = childNodes.item(i);
			final String nodeValue;
			if (nd != null) {
				if (!TextUtils.isEmpty(nodeValue = nd.getNodeValue()))
					result.append(nodeValue);
				appendText(result, nd);
			}
		}
	}
}
