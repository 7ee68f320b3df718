package com.callevex.wlm.contacts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.widget.ChatPagerTitleStrip;
import com.callevex.wlm.ui.widget.ChatViewPager;
import com.callevex.wlm.utilities.PreferencesManager;

import org.junit.Test;

/** J15: close a chat and clear its history from the title strip; history shows when the setting is on. */
public class CloseAndClearChatTest extends ContactsAppTest {

	@Test
	public void closeThenReopenShowsHistoryThenClearIt() throws Exception {
		final Peer bob = Peer.live(BOB);
		try {
			final MessengerActivity activity = startWithMyCard();
			say(bob, "first hello");
			ChatViewPager pager = openChat(activity, "Bob Durand");
			assertNotNull(message(pager, "first hello", 20000));

			titleAction(pager, "Close conversation");
			assertTrue("chat not closed", Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_CHAT, null) == 0, 10000));

			// the history setting is on by default: the reopened chat shows the earlier message
			activity.onBackPressed();
			pager = openChat(activity, "Bob Durand");
			assertNotNull("no history", message(pager, "first hello", 20000));

			titleAction(pager, "Clear history");
			clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);
			assertTrue(Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_MESSAGES, "body = ?", "first hello") == 0
					&& count(ProviderConstants.CONTENT_URI_CHAT, null) == 0, 10000));
		} finally {
			bob.close();
		}
	}

	@Test
	public void historyOffShowsOnlyTheNewChat() throws Exception {
		PreferencesManager.write(R.string.preference_general_history_k, false);
		final Peer bob = Peer.live(BOB);
		try {
			final MessengerActivity activity = startWithMyCard();
			say(bob, "first hello");
			ChatViewPager pager = openChat(activity, "Bob Durand");
			assertNotNull(message(pager, "first hello", 20000));
			titleAction(pager, "Close conversation");
			assertTrue(Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_CHAT, null) == 0, 10000));

			activity.onBackPressed();
			say(bob, "second hello");
			pager = openChat(activity, "Bob Durand");
			assertNotNull(message(pager, "second hello", 20000));
			assertNull(message(pager, "first hello", 2000));
		} finally {
			bob.close();
		}
	}

	/** Taps the title of the focused chat, then an action of its popup. */
	private static void titleAction(ChatViewPager pager, String title) {
		click(find(pager, ChatPagerTitleStrip.class).getChildAt(1));
		quickAction(title);
	}
}
