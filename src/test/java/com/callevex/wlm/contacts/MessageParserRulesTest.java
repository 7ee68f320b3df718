/*
 * Runs MessageParser directly on fixed strings and checks its rules one by one: the text covered
 * by ImageSpans for smileys, the URLs of URLSpans for links, and the plain text left after
 * MSN-Plus codes are stripped. Each helper calls parse with false for both flags and reads the
 * result as a Spanned. Host.shutdown runs after each test, so start-up work does not carry over
 * between tests.
 */
package com.callevex.wlm.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.callevex.wlm.Host;
import com.callevex.wlm.ui.smiley.MessageParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules J17 rests on: MessageParser's smileys (longest code wins), links and MSN-Plus stripping. */
@RunWith(RobolectricTestRunner.class)
public class MessageParserRulesTest {

	/**
	 * The Robolectric application context, passed to every parse call.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	/** The application's start-up work ends with the test. */
	@After
	public void endApp() {
		Host.shutdown();
	}

	@Test
	public void smileysTakeTheLongestCode() {
		assertArrayEquals(new String[] { ":-)" }, spans("a :-) b", ImageSpan.class));
		// In ":))" only ":)" becomes a smiley, so the second ")" stays plain text.
		assertArrayEquals(new String[] { ":)" }, spans(":))", ImageSpan.class));
		// Spans are listed in text order: ":'(" comes first and ":(" follows it directly.
		assertArrayEquals(new String[] { ":'(", ":(" }, spans(":'(:(", ImageSpan.class));
		assertArrayEquals(new String[0], spans("no smiley here", ImageSpan.class));
		// A null message gives a null result instead of an empty text.
		assertNull(MessageParser.parse(mContext, null, true, false));
	}

	@Test
	public void linksNeedAKnownSchemeOrSuffix() {
		// The trailing period is left out of the link.
		assertArrayEquals(new String[] { "http://example.org/a?b=1" }, urls("see http://example.org/a?b=1."));
		assertArrayEquals(new String[] { "http://www.example.com/x" }, urls("(www.example.com/x)"));
		// A bare domain or an e-mail address gets no URLSpan.
		assertArrayEquals(new String[0], urls("example.org me@example.com"));
	}

	@Test
	public void msnPlusCodesAreStripped() {
		assertEquals("bold and red", text("[b]bold[/b] and [c=#FF0000]red[/c=#FF0000]"));
		assertEquals("hi there", text("\u00B7$4,12hi \u00B7$3there"));
		assertEquals("hi", text("\u00B7$#FF0000hi"));
		assertEquals("plain", text("\u00B7#plain"));
		// An opening tag with no closing tag is kept as typed.
		assertEquals("[b]open", text("[b]open"));
	}

	@Test
	public void eachTagPairIsStrippedOnItsOwn() {
		assertEquals("one and two", text("[b]one[/b] and [b]two[/b]"));
		// Two colour pairs with different values are each removed, and the text between them is
		// kept.
		assertEquals("red and blue", text("[c=#FF0000]red[/c=#FF0000] and [c=#0000FF]blue[/c=#0000FF]"));
	}

	@Test
	public void textsOfTheSameHashShowTheirOwnText() {
		// "Aa" and "BB" have the same String hash code
		assertEquals("Aa", text("Aa"));
		// Each of two texts with the same hash must come back as itself and not as the other one.
		assertEquals("BB", text("BB"));
	}

	private String text(String message) {
		return MessageParser.parse(mContext, message, false, false).toString();
	}

	/** The texts that spans of that type cover, in order. */
	private String[] spans(String message, Class<?> type) {
		final Spanned parsed = (Spanned) MessageParser.parse(mContext, message, false, false);
		final List<String> covered = new ArrayList<String>();
		// getSpans over the whole length returns every span of the type; each one's start and end
		// give the text it covers.
		for (Object span : parsed.getSpans(0, parsed.length(), type)) {
			covered.add(parsed.subSequence(parsed.getSpanStart(span), parsed.getSpanEnd(span)).toString());
		}
		return covered.toArray(new String[covered.size()]);
	}

	private String[] urls(String message) {
		final Spanned parsed = (Spanned) MessageParser.parse(mContext, message, false, false);
		final List<String> urls = new ArrayList<String>();
		for (URLSpan span : parsed.getSpans(0, parsed.length(), URLSpan.class)) {
			urls.add(span.getURL());
		}
		return urls.toArray(new String[urls.size()]);
	}
}
