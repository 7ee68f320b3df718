package com.callevex.wlm.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.facebook.xmpp.FacebookService;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.adapter.RosterItemViewTag;
import com.callevex.wlm.ui.widget.ContactDivot;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.XmppStandIn;

/** J4 (connect, roster, keep-alive, reconnect) and J5 (my presence, log out) of Live chat. */
public class LiveChatConnectTest extends LiveChatTest {

	/** J4: the fresh start logs in to Live chat and the contact list shows presence and mood; server pings get answers. */
	@Test
	public void signInShowsContactsWithPresenceAndMoodAndAnswersPings() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		bob.send(new Presence(Presence.Type.available, "Working from home", 1, Presence.Mode.away));
		final MessengerActivity activity = startSignedIn();

		assertTrue(Host.runUntil(() -> {
			final View row = contactRow(activity, id(BOB));
			return row != null && presenceShown(((RosterItemViewTag) row.getTag()).avatar) == indicator(2);
		}, 20000));
		assertEquals("Working from home", ((RosterItemViewTag) contactRow(activity, id(BOB)).getTag()).contactMood.getText().toString());
		assertEquals(indicator(3), presenceShown(((RosterItemViewTag) contactRow(activity, id(CAROL)).getTag()).avatar));

		final List<String> pings = XmppStandIn.ping(ALICE);
		assertEquals(1, pings.size());
		assertTrue(Host.runUntil(() -> XmppStandIn.pingAnswered(pings.get(0)), 10000));
		bob.close();
	}

	/** J5: Busy, then Away, from the presence action view reach the contact and show on my own picture. */
	@Test
	public void presenceMenuSendsBusyAndAway() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = startOnline(bob);
		final ContactDivot me = (ContactDivot) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_presence).getActionView();

		choosePresence(me, R.string.presence_busy);
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getMode() == Presence.Mode.dnd, 10000));
		assertTrue(Host.runUntil(() -> presenceShown(me) == indicator(LivePresence.VALUES.BUSY.ordinal()), 5000));

		choosePresence(me, R.string.presence_away);
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getMode() == Presence.Mode.away, 10000));
		assertTrue(Host.runUntil(() -> presenceShown(me) == indicator(LivePresence.VALUES.AWAY.ordinal()), 5000));
		bob.close();
	}

	/** J5: log out from the presence action view deletes the session and stops the chat services. */
	@Test
	public void presenceMenuLogsOut() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = startOnline(bob);
		choosePresence(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_presence).getActionView(), R.string.presence_logout);

		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getType() == Presence.Type.unavailable, 10000));
		assertTrue(Host.runUntil(() -> Host.service(XmppService.class) == null, 5000));
		assertNull(Host.service(FacebookService.class));
		final Cursor session = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderConstants.CONTENT_URI_SESSION, null, null, null, null);
		assertEquals(0, session.getCount());
		session.close();
		bob.close();
	}

	/** J4: after the server drops the connection the service logs in again. */
	@Test
	public void reconnectsAfterServerDrop() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		startOnline(bob);
		assertEquals(1, XmppStandIn.dropConnections(ALICE));
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getType() == Presence.Type.unavailable, 10000));
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.isAvailable(), 30000));
		assertTrue(Host.runUntil(() -> xmppState() == StickyStateHelper.XMPPSessionState.CONNECTED, 5000));
		bob.close();
	}

	/** J4: when the service starts again with a token the server refuses, Live sign-in runs again and the service logs in with the new token. */
	@Test
	public void refusedTokenSignsInAgain() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		startOnline(bob);
		final ContentValues revoked = new ContentValues();
		revoked.put("access_token", "revoked");
		RuntimeEnvironment.getApplication().getContentResolver().update(ProviderConstants.CONTENT_URI_SESSION, revoked, null, null);
		// the system ends the service and later starts it again (it is sticky)
		final Intent service = new Intent(RuntimeEnvironment.getApplication(), XmppService.class);
		RuntimeEnvironment.getApplication().stopService(service);
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getType() == Presence.Type.unavailable, 10000));
		RuntimeEnvironment.getApplication().startService(service);

		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.isAvailable(), 40000));
		final Cursor session = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderConstants.CONTENT_URI_SESSION,
				new String[] { "access_token" }, null, null, null);
		assertTrue(session.moveToFirst());
		assertEquals("EwLiveAccessAlice01", session.getString(0));
		session.close();
		bob.close();
	}

	/** A tap on my picture opens the presence menu; a tap on a row of it runs that row. */
	private static void choosePresence(View actionView, int title) {
		actionView.performClick();
		final View row = quickAction(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				RuntimeEnvironment.getApplication().getString(title));
		row.performClick();
		Host.run(0);
	}
}
