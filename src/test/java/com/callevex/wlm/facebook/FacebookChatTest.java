package com.callevex.wlm.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.wlm.AppTest;
import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.facebook.xmpp.FacebookChatConnection;
import com.callevex.wlm.facebook.xmpp.FacebookService;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.adapter.RosterItemViewTag;
import com.callevex.wlm.ui.fragment.ChatFragment;
import com.callevex.wlm.ui.fragment.RosterFragment;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import standin.XmppStandIn;

/** J25 and J26: Facebook chat through the Facebook SDK stand-in and the stand-in XMPP server. */
public class FacebookChatTest extends AppTest {

	static final String ALICE = Peer.facebookJid("alice@hotmail.com");
	static final String BOB = "-100000000000012";
	static final String CAROL = "-100000000000013";

	/** J25: a tap on the Facebook action view signs in; the Facebook contacts show; a second tap signs out. */
	@Test
	public void actionViewSignsInShowsFacebookContactsAndSignsOut() throws Exception {
		final Peer bob = Peer.facebook("bob@live.com");
		try {
			final MessengerActivity activity = startSignedIn();
			final ListView list = (ListView) activity.findViewById(android.R.id.list);
			action(activity).performClick();
			// names and mood from the query call, presence from the chat server
			assertTrue(Host.runUntil(() -> "[contact_online] Bob Durand On the road".equals(text(row(list, BOB)))
					&& "[contact_offline] Carol Petit".equals(text(row(list, CAROL))), 60000));
			assertNotNull(Host.service(FacebookService.class));
			assertNotNull(bob.await(Presence.class, p -> p.isAvailable() && p.getFrom().startsWith(ALICE), 30000));
			bob.close();
			assertTrue(Host.runUntil(() -> "[contact_offline] Bob Durand On the road".equals(text(row(list, BOB)))
					&& online(action(activity)), 30000));

			action(activity).performClick();
			click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
					activity.getString(R.string.pref_sign_out_facebook));
			assertTrue(Host.runUntil(() -> row(list, BOB) == null && row(list, CAROL) == null
					&& Host.service(FacebookService.class) == null, 60000));
			assertNull(SessionStore.getToken(activity));
		} finally {
			bob.close();
		}
	}

	/** J26: chat with a Facebook contact: send, receive, typing both ways; power saving while the app is covered. */
	@Test
	public void chatWithFacebookContactAndSleepWhilePaused() throws Exception {
		final Peer bob = Peer.facebook("bob@live.com");
		try {
			final MessengerActivity activity = startSignedIn();
			final ListView list = (ListView) activity.findViewById(android.R.id.list);
			action(activity).performClick();
			assertTrue(Host.runUntil(() -> row(list, BOB) != null, 60000));
			row(list, BOB).performClick();
			assertTrue(Host.runUntil(() -> activity.findViewById(R.id.compose_field) != null
					&& activity.findViewById(R.id.compose_field).isShown(), 30000));
			final TextView field = (TextView) activity.findViewById(R.id.compose_field);

			field.setText("Hello Bob");
			assertNotNull(bob.await(Message.class, m -> state(m, ChatState.composing) && m.getFrom().startsWith(ALICE), 30000));
			activity.findViewById(R.id.compose_send).performClick();
			assertNotNull(bob.await(Message.class, m -> "Hello Bob".equals(m.getBody()), 30000));

			final TextView hint = (TextView) ((View) field.getParent().getParent()).findViewById(android.R.id.hint);
			bob.send(chatState(ChatState.composing));
			assertTrue(Host.runUntil(() -> hint.isShown(), 60000));
			// "active" stops the typing hint at once (the hint's own timeout sends nothing)
			bob.send(chatState(ChatState.active));
			// a copy, taken under the list's lock: the app's threads add to it meanwhile
			assertTrue(Host.runUntil(() -> new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
					.anyMatch(i -> i.getAction().startsWith(ChatFragment.COMPOSING_BROADCAST_ACTION)
							&& i.hasExtra(ChatFragment.COMPOSING_BROADCAST_EXTRA)
							&& !i.getBooleanExtra(ChatFragment.COMPOSING_BROADCAST_EXTRA, true)), 60000));
			assertTrue(Host.runUntil(() -> !hint.isShown(), 60000));
			final Message reply = new Message(ALICE, Message.Type.chat);
			reply.setBody("Hi Alice");
			bob.send(reply);
			assertTrue(Host.runUntil(() -> find(activity.getWindow().getDecorView(), "Hi Alice"), 30000));

			assertFalse(XmppStandIn.isSleeping(ALICE));
			shadowOf(activity).clickMenuItem(R.id.menu_preference);
			assertTrue(Host.runUntil(() -> XmppStandIn.isSleeping(ALICE), 30000));
			Host.top().finish();
			assertTrue(Host.runUntil(() -> Host.top() == activity && !XmppStandIn.isSleeping(ALICE), 30000));

			// leaving the app closes the chat as a Facebook one: the history's closing line is bob's Facebook address
			activity.onBackPressed();
			activity.onBackPressed();
			activity.onBackPressed();
			assertTrue(Host.runUntil(() -> Host.top() == null, 10000));
			final Cursor closing = activity.getContentResolver().query(ProviderConstants.CONTENT_URI_MESSAGES, new String[] { "owner" },
					"type = ? AND buddy = ?", new String[] { String.valueOf(XMPPLiveClient.MessageType.chat_exited.ordinal()),
							BOB + "@chat.facebook.com" }, null);
			assertTrue(closing.moveToFirst());
			assertEquals(ALICE.substring(0, ALICE.indexOf('@')), closing.getString(0));
			closing.close();
		} finally {
			bob.close();
		}
	}

	/** A stored Facebook token that the chat server refuses: no Facebook contacts; a tap drops that session, the next signs in. */
	@Test
	public void refusedStoredTokenIsDroppedThenSignedInAgain() throws Exception {
		final Facebook stale = new Facebook();
		stale.setAccessToken("FbAccessRevoked");
		SessionStore.save(stale, RuntimeEnvironment.getApplication());
		final MessengerActivity activity = startSignedIn();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertTrue(Host.runUntil(() -> Host.service(FacebookService.class) != null, 30000));
		Host.run(3000);
		// covered and uncovered meanwhile: no power-saving request may reach the stream that is not
		// logged in (the server would end it, and Smack's reconnection 10 s later would pass for a login)
		shadowOf(activity).clickMenuItem(R.id.menu_preference);
		Host.run(1000);
		Host.top().finish();
		Host.run(12000);
		assertFalse(online(action(activity)));
		assertNull(row(list, BOB));
		assertNull(SessionStore.getOwner(activity));

		action(activity).performClick();
		assertTrue(Host.runUntil(() -> Host.service(FacebookService.class) == null, 30000));
		assertNull(SessionStore.getToken(activity));
		action(activity).performClick();
		assertTrue(Host.runUntil(() -> row(list, BOB) != null && online(action(activity)), 60000));
		assertEquals(ALICE.substring(0, ALICE.indexOf('@')), SessionStore.getOwner(activity));
	}

	/** With no Facebook friends the chat still connects; a friend added later shows with the name from the query. */
	@Test
	public void emptyRosterConnectsAndAddedFriendGetsNameFromQuery() throws Exception {
		// alice's other Facebook client empties her friends list, then adds bob back
		final Peer other = Peer.facebook("alice@hotmail.com");
		try {
			final Roster roster = other.connection.getRoster();
			for (RosterEntry entry : roster.getEntries()) {
				roster.removeEntry(entry);
			}
			final MessengerActivity activity = startSignedIn();
			final ListView list = (ListView) activity.findViewById(android.R.id.list);
			action(activity).performClick();
			// the icon and the end of the connecting plate are posted apart
			assertTrue(Host.runUntil(() -> online(action(activity)) && !RosterFragment.sFbConnecting, 60000));

			roster.createEntry(Peer.facebookJid("bob@live.com"), null, null);
			assertTrue(Host.runUntil(() -> "[contact_online] Bob Durand On the road".equals(text(row(list, BOB))), 60000));
		} finally {
			other.close();
		}
	}

	/** The first connection meets a network error: one login per start, and the scheduled retry connects. */
	@Test
	public void firstConnectionFailingOnTheNetworkIsRetried() throws Exception {
		final MessengerActivity activity = startSignedIn();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// the chat server cannot be reached: every socket to it goes through a proxy that is not there
		final ProxySelector system = ProxySelector.getDefault();
		final AtomicInteger attempts = new AtomicInteger();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (!FacebookChatConnection.FB_CHAT_SERVICE.equals(uri.getHost())) {
					return system.select(uri);
				}
				attempts.incrementAndGet();
				return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			action(activity).performClick();
			final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			assertTrue(Host.runUntil(() -> attempts.get() > 0 && tasks.getTaskCount() == tasks.getCompletedTaskCount(), 30000));
			assertEquals(1, attempts.get());
		} finally {
			ProxySelector.setDefault(system);
		}
		assertTrue(Host.runUntil(() -> row(list, BOB) != null && online(action(activity)), 60000));
	}

	/** The Facebook action view (the menu makes a new one each time it is made again). */
	private static View action(MessengerActivity activity) {
		return activity.findViewById(R.id.menu_facebook);
	}

	/** Whether the Facebook action view shows Facebook chat online. */
	private static boolean online(View action) {
		return shadowOf(((ImageView) action).getDrawable()).getCreatedFromResId() == R.drawable.facebook_online_default;
	}

	/** A chat-state message from bob's plain client to alice. */
	private static Message chatState(ChatState state) {
		final Message message = new Message(ALICE, Message.Type.chat);
		message.addExtension(new ChatStateExtension(state));
		return message;
	}

	private static boolean state(Message message, ChatState state) {
		return message.getBody() == null && message.getExtension(state.name(), "http://jabber.org/protocol/chatstates") != null;
	}

	/** The contact list's row of that user, or null. */
	static View row(ListView list, String user) {
		for (int i = 0; i < list.getChildCount(); i++) {
			final Object tag = list.getChildAt(i).getTag();
			if (tag instanceof RosterItemViewTag && user.equals(((RosterItemViewTag) tag).avatar.getBoundUser())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The texts a view shows and the presence its avatar shows, in screen order. */
	static String text(View view) {
		final StringBuilder text = new StringBuilder();
		if (view != null) {
			describe(view, text);
		}
		return text.toString().trim();
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ContactDivot && view.getBackground() != null) {
			text.append(" [").append(view.getResources().getResourceEntryName(
					shadowOf(view.getBackground()).getCreatedFromResId())).append(']');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(' ').append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Whether a shown view shows that text. */
	static boolean find(View view, String text) {
		if (!view.isShown()) {
			return false;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (find(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Clicks the view that shows that text (or its clickable parent). */
	static void click(View root, String text) {
		View view = root;
		for (View child : root.getTouchables()) {
			if (find(child, text)) {
				view = child;
			}
		}
		assertTrue(text, view != root);
		view.performClick();
	}
}
