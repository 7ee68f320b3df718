/*
 * Drives the chat pager through closing a chat, reopening it and clearing its history, and checks
 * each step through content-provider row counts and the focused page's list. Each test opens a
 * live peer for bob and closes it in its finally block. The helpers at the end take a snapshot of
 * the Timer threads and count the ChatAdapter observers on contact rows, so a test can prove that
 * closing a chat releases both. count(ListView, String) reads the adapter's cursor, so rows
 * scrolled off screen still count. titleAction reaches the popup actions through the title strip.
 */
package com.callevex.wlm.contacts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.adapter.ChatAdapter;
import com.callevex.wlm.ui.fragment.ChatFragment;
import com.callevex.wlm.ui.widget.ChatPagerTitleStrip;
import com.callevex.wlm.ui.widget.ChatViewPager;
import com.callevex.wlm.utilities.PreferencesManager;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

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
			// The chat table empties once the only open chat is closed; a count of 0 is the sign
			// that the close took effect.
			assertTrue("chat not closed", Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_CHAT, null) == 0, 10000));

			// the history setting is on by default: the reopened chat shows the earlier message
			activity.onBackPressed();
			// The chat is reopened from the same roster row; with history on, the message stored
			// earlier is expected again.
			pager = openChat(activity, "Bob Durand");
			assertNotNull("no history", message(pager, "first hello", 20000));

			titleAction(pager, "Clear history");
			// The positive button of the confirmation dialog carries out the clear.
			clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);
			// Clearing must delete the stored message row and also leave no chat row behind.
			assertTrue(Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_MESSAGES, "body = ?", "first hello") == 0
					&& count(ProviderConstants.CONTENT_URI_CHAT, null) == 0, 10000));
		} finally {
			bob.close();
		}
	}

	@Test
	public void historyOffShowsOnlyTheNewChat() throws Exception {
		// The setting is written before startWithMyCard, so the app already reads it as off when
		// it starts.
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
			// This message arrives after the close, so it belongs to the new chat and not to the
			// history.
			say(bob, "second hello");
			pager = openChat(activity, "Bob Durand");
			assertNotNull(message(pager, "second hello", 20000));
			// The wait is only 2 s because the message should be absent; message() returns null
			// once its time runs out.
			assertNull(message(pager, "first hello", 2000));
		} finally {
			bob.close();
		}
	}

	/** A chat page's adapter ends its refresh timer and its contact observers when the chat is closed. */
	@Test
	public void closedChatLeavesNoTimerOrObserver() throws Exception {
		final Peer bob = Peer.live(BOB);
		try {
			final MessengerActivity activity = startWithMyCard();
			// Snapshot taken before any chat is open, so a thread found later and missing here
			// must have been started by the chat.
			final Set<Thread> timers = timers();
			say(bob, "hello");
			final ChatViewPager pager = openChat(activity, "Bob Durand");
			assertNotNull(message(pager, "hello", 20000));
			// My row and bob's row; bob's user id is the local part of his JID, the text before
			// "@".
			final Uri[] contacts = { contact(OAuthSessionManager.getMyUserId()), contact(Peer.liveJid(BOB).split("@")[0]) };
			// The test passes when at least one Timer thread alive now was not in the snapshot.
			assertTrue("no chat timer", !timers.containsAll(timers()));
			assertTrue("no chat observer", chatObservers(contacts) > 0);

			titleAction(pager, "Close conversation");
			assertTrue("chat not closed", Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_CHAT, null) == 0, 10000));
			// Every Timer thread still alive was already in the snapshot, and no ChatAdapter
			// observer is left on either contact row.
			assertTrue("timer or observers left", Host.runUntil(() -> timers.containsAll(timers()) && chatObservers(contacts) == 0, 10000));
		} finally {
			bob.close();
		}
	}

	/** A history longer than the limit shows its newest rows, and the older ones once scrolled to the top. */
	@Test
	public void longHistoryLoadsItsOlderPartAtTheTop() throws Exception {
		final Peer bob = Peer.live(BOB);
		try {
			final MessengerActivity activity = startWithMyCard();
			final int limit = ChatFragment.HISTORY_LIMIT;
			for (int i = 0; i <= limit; i++) {
				final Message message = new Message(Peer.liveJid(ALICE), Message.Type.chat);
				message.setBody("line " + i);
				bob.send(message);
			}
			// The selection "incoming" counts only rows whose incoming column is true, so the wait
			// ends once more than limit messages from bob are stored.
			assertTrue("messages not stored", Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_MESSAGES, "incoming") > limit, 60000));
			ChatViewPager pager = openChat(activity, "Bob Durand");
			// Opening and then closing the chat makes the stored lines history, so the reopened
			// chat must load them from the database.
			titleAction(pager, "Close conversation");
			assertTrue(Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_CHAT, null) == 0, 10000));

			activity.onBackPressed();
			pager = openChat(activity, "Bob Durand");
			assertNotNull(message(pager, "line " + limit, 20000));
			final ListView list = (ListView) pager.getFocusedPage().findViewById(android.R.id.list);
			assertTrue("not only the newest history shown", Host.runUntil(() -> count(list, "line ") == limit, 10000));
			// Scrolling to position 0 reaches the top of the list, which should make the page load
			// the row it held back.
			list.setSelection(0);
			assertTrue("older history not loaded", Host.runUntil(() -> count(list, "line ") == limit + 1, 20000));
		} finally {
			bob.close();
		}
	}

	/** The Timer threads alive. */
	private static Set<Thread> timers() {
		final Set<Thread> timers = new HashSet<Thread>();
		// Thread.getAllStackTraces has a key for each live thread; java.util.Timer names its
		// threads "Timer-" followed by a number unless it is given a name.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getName().startsWith("Timer-")) {
				timers.add(thread);
			}
		}
		return timers;
	}

	/** The row of that contact. */
	private static Uri contact(String userId) {
		// The URI is built from the contact's row id, because observers are registered on the
		// row's own URI.
		return ContentUris.withAppendedId(ProviderConstants.CONTENT_URI_CONTACT, DbUtils.getInfoFor(userId, false).rowId);
	}

	/** The chat adapters' observers on those rows. */
	private static int chatObservers(Uri... uris) {
		int found = 0;
		for (Uri uri : uris) {
			for (ContentObserver observer : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(uri)) {
				// Nested and anonymous classes of ChatAdapter have names starting with
				// "ChatAdapter$", so only observers the chat adapter created are counted.
				if (observer.getClass().getName().startsWith(ChatAdapter.class.getName() + "$")) {
					found++;
				}
			}
		}
		return found;
	}

	/** The rows of the list's adapter whose body starts with that text. */
	private static int count(ListView list, String start) {
		final Cursor rows = ((ChatAdapter) list.getAdapter()).getCursor();
		int found = 0;
		// Runs over list.getCount(), the adapter's positions, not its visible children; a position
		// the cursor cannot reach gives a null body, which is not counted.
		for (int i = 0; i < list.getCount(); i++) {
			final String body = rows.moveToPosition(i) ? rows.getString(rows.getColumnIndex("body")) : null;
			if (body != null && body.startsWith(start)) {
				found++;
			}
		}
		return found;
	}

	/** Taps the title of the focused chat, then an action of its popup. */
	private static void titleAction(ChatViewPager pager, String title) {
		// Child 1 of the title strip is the view the test taps as the focused chat's title.
		click(find(pager, ChatPagerTitleStrip.class).getChildAt(1));
		quickAction(title);
	}
}
