/*
 * Checks the long-press menu on a received chat message. Copy must put a quote on the clipboard in
 * the form "<name> wrote at <time>: <text>", and Quote must put exactly that text in the focused
 * composer.
 */
package com.callevex.wlm.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.callevex.wlm.Peer;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.widget.ChatViewPager;

import org.junit.Test;

/** J18: long press on a message: copy puts its quote on the clipboard, quote puts it in the composer. */
public class CopyQuoteMessageTest extends ContactsAppTest {

	@Test
	public void longPressCopiesOrQuotes() throws Exception {
		final Peer bob = Peer.live(BOB);
		try {
			final MessengerActivity activity = startWithMyCard();
			say(bob, "quote me please");
			final ChatViewPager pager = openChat(activity, "Bob Durand");
			final TextView shown = message(pager, "quote me please", 20000);
			assertNotNull(shown);

			shown.performLongClick();
			quickAction("Copy");
			final String quote = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
					.getPrimaryClip().getItemAt(0).getText().toString();
			// The time can be in any form, since ".+" takes any text; "\s*" allows trailing
			// whitespace such as a line break.
			assertTrue(quote, quote.matches("Bob Durand wrote at .+: quote me please\\s*"));

			shown.performLongClick();
			quickAction("Quote");
			// The Quote action must write the same text as Copy, so the clipboard text read above
			// serves as the expected value.
			assertEquals(quote, activity.getFocusedComposer().getEditText().getText().toString());
		} finally {
			bob.close();
		}
	}
}
