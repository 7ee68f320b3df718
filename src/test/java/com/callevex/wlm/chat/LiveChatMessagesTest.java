package com.callevex.wlm.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.QuickAnswerActivity;
import com.callevex.wlm.utilities.PreferencesManager;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J7-J11 of Live chat: open a chat, send, receive, typing, quick answer. */
public class LiveChatMessagesTest extends LiveChatTest {

	private static final String CHAT_STATES = "http://jabber.org/protocol/chatstates";

	/** J7: a tap on a contact row opens its chat page; so does a search suggestion. */
	@Test
	public void contactRowAndSearchSuggestionOpenChat() {
		final MessengerActivity activity = startSignedIn();
		assertTrue(Host.runUntil(() -> contactRow(activity, id(BOB)) != null, 20000));
		contactRow(activity, id(BOB)).performClick();
		assertTrue(Host.runUntil(() -> id(BOB).equals(chatShown(activity)), 10000));

		// a suggestion picked in the search dialog: the system's intent from the suggestion's columns
		final Cursor suggestion = activity.getContentResolver().query(
				Uri.parse("content://com.callevex.wlm.provider.search/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?",
				new String[] { "Carol" }, null);
		assertTrue(suggestion.moveToFirst());
		final Intent picked = new Intent(Intent.ACTION_SEARCH).setComponent(new ComponentName(activity, MessengerActivity.class))
				.putExtra(SearchManager.EXTRA_DATA_KEY, suggestion.getString(suggestion.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)))
				.putExtra(SearchManager.USER_QUERY, "Carol");
		suggestion.close();
		Host.launch(picked);
		assertTrue(Host.runUntil(() -> id(CAROL).equals(chatShown(activity)), 10000));
	}

	/** J8: text typed in the composer and sent reaches the contact; the message row is marked sent. */
	@Test
	public void composerSendsMessage() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = openChatWithBob(bob);
		type(chatPage(activity, BOB).getView(), "Hello Bob");
		chatPage(activity, BOB).getView().findViewById(R.id.compose_send).performClick();

		final Message received = bob.await(Message.class, m -> "Hello Bob".equals(m.getBody()), 10000);
		assertNotNull(received);
		assertEquals(Message.Type.chat, received.getType());
		assertTrue(received.getFrom().startsWith(ALICE));
		assertTrue(Host.runUntil(() -> "1".equals(sentState("Hello Bob")), 5000));
		bob.close();
	}

	/** J9: a message for a chat not on screen notifies with unread counters; reading the chat from the notification cancels it. */
	@Test
	public void messageNotifiesUntilChatIsRead() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = startOnline(bob);
		bob.send(chat("Hello Alice"));
		bob.send(chat("Still there?"));
		assertTrue(Host.runUntil(() -> unread(BOB) == 2 && messageNotification() != null, 10000));
		Host.run(2000); // the chat is not on screen: both stay unread
		assertEquals(2, unread(BOB));
		messageNotification().contentIntent.send();

		assertTrue(Host.runUntil(() -> id(BOB).equals(chatShown(activity)), 10000));
		assertTrue(Host.runUntil(() -> chatPage(activity, BOB) != null && shows(chatPage(activity, BOB).getView(), "Hello Alice"), 5000));
		assertTrue(Host.runUntil(() -> messageNotification() == null, 5000));
		assertEquals(0, unread(BOB));
		bob.close();
	}

	/** J9: a message for the chat on screen shows in it, with no notification and nothing unread. */
	@Test
	public void messageShowsInOpenChat() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = openChatWithBob(bob);
		bob.send(chat("Are you there?"));

		assertTrue(Host.runUntil(() -> shows(chatPage(activity, BOB).getView(), "Are you there?"), 10000));
		Host.run(500);
		assertNull(messageNotification());
		assertEquals(0, unread(BOB));
		bob.close();
	}

	/** J10: typing sends a composing chat state; the contact's composing state shows the typing hint. */
	@Test
	public void typingStatesBothWays() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = openChatWithBob(bob);
		type(chatPage(activity, BOB).getView(), "H");
		assertNotNull(bob.await(Message.class, m -> m.getExtension("composing", CHAT_STATES) != null, 10000));

		final Message composing = new Message(ALICE, Message.Type.chat);
		composing.addExtension(new DefaultPacketExtension("composing", CHAT_STATES));
		bob.send(composing);
		final View hint = chatPage(activity, BOB).getView().findViewById(android.R.id.hint);
		assertTrue(Host.runUntil(() -> hint.getVisibility() == View.VISIBLE, 10000));
		assertEquals(activity.getString(R.string.conversation_buddy_typing, "Bob Durand"), ((TextView) hint).getText().toString());
		bob.close();
	}

	/**
	 * J11: with quick answer on, the notification opens QuickAnswerActivity; replies reach the contact shown, also after
	 * next and previous; "open conversation" goes to the main screen's chat.
	 */
	@Test
	public void quickAnswerRepliesToTheContactShown() throws Exception {
		PreferencesManager.write(R.string.preference_notification_quickanswer_k, true);
		final Peer bob = Peer.live("bob@live.com");
		final Peer carol = Peer.live("carol@outlook.com");
		final MessengerActivity activity = startOnline(bob);
		carol.send(chat("Hi from Carol"));
		assertTrue(Host.runUntil(() -> unread(CAROL) == 1, 10000));
		bob.send(chat("Hi from Bob"));
		assertTrue(Host.runUntil(() -> unread(BOB) == 1 && id(BOB).equals(notifiedUser()), 10000));

		messageNotification().contentIntent.send();
		assertTrue(Host.runUntil(() -> Host.top() instanceof QuickAnswerActivity, 10000));
		final QuickAnswerActivity quick = (QuickAnswerActivity) Host.top();
		reply(quick, "To Bob");
		assertNotNull(bob.await(Message.class, m -> "To Bob".equals(m.getBody()), 10000));

		quick.findViewById(R.id.menu_next).performClick();
		reply(quick, "To Carol");
		assertNotNull(carol.await(Message.class, m -> "To Carol".equals(m.getBody()), 10000));

		quick.findViewById(R.id.menu_previous).performClick();
		reply(quick, "Bob again");
		assertNotNull(bob.await(Message.class, m -> "Bob again".equals(m.getBody()), 10000));

		quick.findViewById(R.id.menu_start_conv).performClick();
		assertTrue(Host.runUntil(() -> Host.top() == activity && id(BOB).equals(chatShown(activity)), 10000));
		assertTrue(quick.isFinishing());
		bob.close();
		carol.close();
	}

	/** After next, a new message notification of the first contact shows that contact again; the reply reaches him. */
	@Test
	public void quickAnswerShowsTheNotifiedContactAgainAfterNext() throws Exception {
		PreferencesManager.write(R.string.preference_notification_quickanswer_k, true);
		final Peer bob = Peer.live("bob@live.com");
		final Peer carol = Peer.live("carol@outlook.com");
		startOnline(bob);
		carol.send(chat("Hi from Carol"));
		assertTrue(Host.runUntil(() -> unread(CAROL) == 1, 10000));
		bob.send(chat("Hi from Bob"));
		assertTrue(Host.runUntil(() -> unread(BOB) == 1 && id(BOB).equals(notifiedUser()), 10000));
		messageNotification().contentIntent.send();
		assertTrue(Host.runUntil(() -> Host.top() instanceof QuickAnswerActivity, 10000));
		final QuickAnswerActivity quick = (QuickAnswerActivity) Host.top();
		quick.findViewById(R.id.menu_next).performClick();

		bob.send(chat("Still there?"));
		assertTrue(Host.runUntil(() -> stored("Still there?") && id(BOB).equals(notifiedUser()), 10000));
		messageNotification().contentIntent.send();
		assertTrue(Host.runUntil(() -> Host.top() == quick, 10000));
		reply(quick, "Yes Bob");
		assertNotNull(bob.await(Message.class, m -> "Yes Bob".equals(m.getBody()), 10000));
		bob.close();
		carol.close();
	}

	/** With "block unknown" on, a message from someone not in the contact list is dropped; a contact's still arrives. */
	@Test
	public void blockUnknownDropsMessagesFromStrangers() throws Exception {
		PreferencesManager.write(R.string.preference_general_blockunknown_k, true);
		final Peer carol = Peer.live("carol@outlook.com");
		final Peer dave = Peer.live("dave@hotmail.com");
		startOnline(carol);
		dave.send(chat("Buy now"));
		carol.send(chat("Lunch?"));

		assertTrue(Host.runUntil(() -> unread(CAROL) == 1, 10000));
		assertFalse(stored("Buy now"));
		assertEquals(0, unread(Peer.liveJid("dave@hotmail.com")));
		carol.close();
		dave.close();
	}

	// ---------------------------------------------------------------------------------------------

	/** Starts the app with Bob online and opens his chat with a tap on his row. */
	private static MessengerActivity openChatWithBob(Peer bob) {
		final MessengerActivity activity = startOnline(bob);
		assertTrue(Host.runUntil(() -> contactRow(activity, id(BOB)) != null, 20000));
		contactRow(activity, id(BOB)).performClick();
		assertTrue(Host.runUntil(() -> id(BOB).equals(chatShown(activity)) && chatPage(activity, BOB) != null, 10000));
		return activity;
	}

	/** The user id of the chat the main screen shows, or null. */
	private static String chatShown(MessengerActivity activity) {
		return activity.findViewById(R.id.widget_conversationsPager).isShown() && activity.getFocusedChatInfo() != null
				? activity.getFocusedChatInfo().getBuddy() : null;
	}

	/** Types into the composer under root, as the keyboard does. */
	private static void type(View root, String text) {
		final EditText field = (EditText) root.findViewById(R.id.compose_field);
		field.requestFocus();
		field.getText().append(text);
	}

	private static void reply(QuickAnswerActivity quick, String text) {
		type(quick.getWindow().getDecorView(), text);
		quick.findViewById(R.id.compose_send).performClick();
	}

	/** True if a TextView under root shows that text. */
	private static boolean shows(View root, String text) {
		if (root instanceof TextView) {
			return ((TextView) root).getText().toString().contains(text);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The user the new message notification opens, or null. */
	private static String notifiedUser() {
		final Notification notification = messageNotification();
		return notification == null ? null
				: shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(SearchManager.EXTRA_DATA_KEY);
	}

	/** out_sent of the outgoing message with that body, or null. */
	private static String sentState(String body) {
		final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderConstants.CONTENT_URI_MESSAGES,
				new String[] { "out_sent" }, "body = ? AND NOT incoming", new String[] { body }, null);
		final String sent = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return sent;
	}

	private static boolean stored(String body) {
		final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderConstants.CONTENT_URI_MESSAGES,
				new String[] { "_id" }, "body = ?", new String[] { body }, null);
		final boolean found = c.getCount() > 0;
		c.close();
		return found;
	}
}
