package com.callevex.wlm.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.adapter.RosterItemViewTag;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.PreferencesManager;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.XmppStandIn;

/** J4 (connect, roster, keep-alive, reconnect) and J5 (my presence, log out) of Live chat. */
public class LiveChatConnectTest extends LiveChatTest {

	/** J4: the fresh start logs in to Live chat and the contact list shows presence and mood; server pings get answers. */
	@Test
	public void signInShowsContactsWithPresenceAndMoodAndAnswersPings() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		bob.send(new Presence(Presence.Type.available, "Working from home", 1, Presence.Mode.available));
		final MessengerActivity activity = startSignedIn();

		assertTrue(Host.runUntil(() -> {
			final View row = contactRow(activity, id(BOB));
			return row != null && presenceShown(((RosterItemViewTag) row.getTag()).avatar) == R.drawable.contact_online
					&& "Working from home".equals(((RosterItemViewTag) row.getTag()).contactMood.getText().toString());
		}, 20000));
		assertEquals(R.drawable.contact_offline, presenceShown(((RosterItemViewTag) contactRow(activity, id(CAROL)).getTag()).avatar));

		final List<String> pings = XmppStandIn.ping(ALICE);
		assertEquals(1, pings.size());
		assertTrue(Host.runUntil(() -> XmppStandIn.pingAnswered(pings.get(0)), 10000));
		bob.close();
	}

	/** J5: Busy, Away and Available from the presence action view reach the contact and show on my own picture. */
	@Test
	public void presenceMenuSendsBusyAwayAndAvailable() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = startOnline(bob);

		choosePresence(myPicture(activity), R.string.presence_busy);
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getMode() == Presence.Mode.dnd, 10000));
		assertTrue(Host.runUntil(() -> presenceShown(myPicture(activity)) == R.drawable.contact_busy, 5000));

		choosePresence(myPicture(activity), R.string.presence_away);
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getMode() == Presence.Mode.away, 10000));
		assertTrue(Host.runUntil(() -> presenceShown(myPicture(activity)) == R.drawable.contact_away, 5000));

		choosePresence(myPicture(activity), R.string.presence_online);
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.isAvailable()
				&& (p.getMode() == null || p.getMode() == Presence.Mode.available), 10000));
		assertTrue(Host.runUntil(() -> presenceShown(myPicture(activity)) == R.drawable.contact_online, 5000));
		bob.close();
	}

	/** J5: after the app was left and opened again, my picture in the contact list still follows my presence. */
	@Test
	public void myRosterPictureFollowsPresenceAfterReturning() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = startOnline(bob);
		Host.leaveAndReturn();
		choosePresence(myPicture(activity), R.string.presence_busy);
		final ContactDivot header = (ContactDivot) activity.findViewById(R.id.MyAvatarImage);
		assertTrue(Host.runUntil(() -> presenceShown(header) == R.drawable.contact_busy, 5000));
		bob.close();
	}

	/** J5: log out from the presence action view deletes the session and stops the chat service. */
	@Test
	public void presenceMenuLogsOut() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = startOnline(bob);
		final XmppService service = Host.service(XmppService.class);
		choosePresence(myPicture(activity), R.string.presence_logout);

		final Cursor session = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderConstants.CONTENT_URI_SESSION, null, null, null, null);
		assertEquals(0, session.getCount());
		session.close();
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getType() == Presence.Type.unavailable, 10000));
		assertTrue(Host.runUntil(() -> Host.service(XmppService.class) != service, 5000));
		bob.close();
	}

	/** J4: a message the server kept while Alice was offline arrives when she logs in. */
	@Test
	public void messageKeptWhileOfflineArrivesAtLogin() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		bob.send(chat("Sent while you were away"));
		startOnline(bob);
		assertTrue(Host.runUntil(() -> unread(BOB) == 1 && messageNotification() != null, 10000));
		bob.close();
	}

	/** J4: after the server drops the connection the service logs in again. */
	@Test
	public void reconnectsAfterServerDrop() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		startOnline(bob);
		assertEquals(1, XmppStandIn.dropConnections(ALICE));
		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.getType() == Presence.Type.unavailable, 10000));
		bob.forget();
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
		bob.forget();
		RuntimeEnvironment.getApplication().startService(service);
		// the service tries again on the device clock (its back-off, at worst its one-minute watchdog): let that time pass;
		// a retry that opens its stream while Smack still ends the refused one (150 ms) gets a broken stream: Smack's waits
		// on it (45 s for the stream, then its log-in's time-outs) can add up to over two minutes
		assertTrue(Host.runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			return loggedIn();
		}, 300000));

		assertNotNull(bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.isAvailable(), 10000));
		final Cursor session = RuntimeEnvironment.getApplication().getContentResolver().query(ProviderConstants.CONTENT_URI_SESSION,
				new String[] { "access_token" }, null, null, null);
		assertTrue(session.moveToFirst());
		assertEquals("EwLiveAccessAlice01", session.getString(0));
		session.close();
		bob.close();
	}

	/** J4: the ongoing notification shows the disconnected icon while the network is gone, the connected one once logged in again. */
	@Test
	public void ongoingNotificationFollowsConnection() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		startOnline(bob);
		assertTrue(Host.runUntil(() -> ongoingIcon() == R.drawable.ic_stat_notify_connected, 5000));
		final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo active = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			assertEquals(1, XmppStandIn.dropConnections(ALICE));
			assertTrue(Host.runUntil(() -> ongoingIcon() == R.drawable.ic_stat_notify_disconnected, 5000));
		} finally {
			shadowOf(connectivity).setActiveNetworkInfo(active);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.runUntil(() -> loggedIn() && ongoingIcon() == R.drawable.ic_stat_notify_connected, 30000));
		bob.close();
	}

	/** J27: with "stay signed in" turned on (push off) while signed in, leaving the app sends the background presence (away). */
	@Test
	public void leavingSendsBackgroundPresenceSetWhileSignedIn() throws Exception {
		final Peer bob = Peer.live("bob@live.com");
		final MessengerActivity activity = startOnline(bob);
		PreferencesManager.write(R.string.preference_connection_stayonlineonexit_k, true);
		PreferencesManager.write(R.string.preference_connection_usec2dm_k, false);
		activity.onBackPressed();
		activity.onBackPressed();
		final Presence away = bob.await(Presence.class, p -> p.getFrom().startsWith(ALICE), 10000);
		assertNotNull(away);
		assertEquals(Presence.Type.available, away.getType());
		assertEquals(Presence.Mode.away, away.getMode());
		bob.close();
	}

	/** The icon of the Live chat service's ongoing notification. */
	private static int ongoingIcon() {
		final XmppService service = Host.service(XmppService.class);
		return service == null || shadowOf(service).getLastForegroundNotification() == null ? 0
				: shadowOf(service).getLastForegroundNotification().icon;
	}

	/** My picture in the action bar, the presence action view. */
	private static ContactDivot myPicture(MessengerActivity activity) {
		return (ContactDivot) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_presence).getActionView();
	}

	/** A tap on my picture opens the presence menu; a tap on a row of it runs that row. */
	private static void choosePresence(View actionView, int title) {
		actionView.performClick();
		final View row = quickAction(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				RuntimeEnvironment.getApplication().getString(title));
		row.performClick();
	}
}
