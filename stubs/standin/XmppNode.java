/*
 * Stand-in server for the app's tests and start command (see XmppStandIn): one XML element of an XMPP
 * stanza, read from a pull parser and written back as text. Not part of the app.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class XmppNode {

	static final String CLIENT = "jabber:client";

	final String name;
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<XmppNode> children = new ArrayList<XmppNode>();
	final StringBuilder text = new StringBuilder();

	XmppNode(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	/** Reads the element the parser stands on, up to its end tag. */
	static XmppNode read(XmlPullParser parser) throws XmlPullParserException, IOException {
		final XmppNode node = new XmppNode(parser.getName(), parser.getNamespace());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			final boolean xml = "http://www.w3.org/XML/1998/namespace".equals(parser.getAttributeNamespace(i));
			node.attrs.put((xml ? "xml:" : "") + parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				node.children.add(read(parser));
			} else if (event == XmlPullParser.TEXT) {
				node.text.append(parser.getText());
			}
		}
		return node;
	}

	String attr(String key) {
		return attrs.get(key);
	}

	XmppNode set(String key, String value) {
		if (value == null) {
			attrs.remove(key);
		} else {
			attrs.put(key, value);
		}
		return this;
	}

	XmppNode add(XmppNode child) {
		children.add(child);
		return this;
	}

	/** Adds a child element holding only text, in this element's namespace. */
	XmppNode add(String childName, String value) {
		final XmppNode child = new XmppNode(childName, ns);
		child.text.append(value);
		return add(child);
	}

	/** The first child of that name (and namespace, if given), or null. */
	XmppNode child(String childName, String childNs) {
		for (XmppNode child : children) {
			if (child.name.equals(childName) && (childNs == null || childNs.equals(child.ns))) {
				return child;
			}
		}
		return null;
	}

	/** The text of the first child of that name, or null. */
	String childText(String childName) {
		final XmppNode child = child(childName, null);
		return child == null ? null : child.text.toString().trim();
	}

	/** A copy with its own attributes, sharing the children. */
	XmppNode copy() {
		final XmppNode copy = new XmppNode(name, ns);
		copy.attrs.putAll(attrs);
		copy.children.addAll(children);
		copy.text.append(text);
		return copy;
	}

	/** The element as XML inside a jabber:client stream. */
	String xml() {
		final StringBuilder out = new StringBuilder();
		write(out, CLIENT);
		return out.toString();
	}

	private void write(StringBuilder out, String parentNs) {
		out.append('<').append(name);
		if (ns != null && !ns.equals(parentNs)) {
			out.append(" xmlns=\"").append(escape(ns)).append('"');
		}
		for (Map.Entry<String, String> attr : attrs.entrySet()) {
			out.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
		}
		if (children.isEmpty() && text.length() == 0) {
			out.append("/>");
			return;
		}
		out.append('>').append(escape(text.toString()));
		for (XmppNode child : children) {
			child.write(out, ns);
		}
		out.append("</").append(name).append('>');
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
