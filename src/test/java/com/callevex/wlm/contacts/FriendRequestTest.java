/*
 * Sends dave's subscribe request with a nick to alice and then answers it in two ways: accepting
 * it from the new-invitation notification and declining it from the invited-user list. Each way is
 * checked on both sides, by the presence dave receives and by alice's roster rows for dave's user
 * id. ask must run after startWithMyCard, because the app stores the request only once it is
 * signed in.
 */
package com.callevex.wlm.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ui.activity.InvitedUserList;
import com.callevex.wlm.ui.activity.MessengerActivity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.Nick;
import org.junit.Test;

/** J13: a friend request from another account: accepted from its notification, declined from the list. */
public class FriendRequestTest extends ContactsAppTest {

	/**
	 * Dave's user_id in alice's roster table, the value rosterRows matches on.
	 */
	private static final String DAVE_ID = "da4e000000000004";

	@Test
	public void acceptFromTheInvitationNotification() throws Exception {
		final Peer dave = Peer.live(DAVE);
		try {
			startWithMyCard();
			ask(dave);
			final NotificationManager nm = (NotificationManager) WlmApplication.getInstance().getSystemService(
					Context.NOTIFICATION_SERVICE);
			// Waits for both the notification and a roster row with subscription = 2, the state
			// the later "still a request" check expects to disappear.
			assertTrue(Host.runUntil(() -> shadowOf(nm).getNotification(R.id.notification_newInvitation) != null
					&& rosterRows(DAVE_ID, "subscription = 2") == 1, 20000));
			final Notification notification = shadowOf(nm).getNotification(R.id.notification_newInvitation);
			// Sending the content intent does what tapping the notification does and should bring
			// up the accept dialog.
			notification.contentIntent.send();

			final AlertDialog dialog = dialog();
			assertEquals("Dave wants to add you as a contact", shadowOf(dialog).getMessage().toString());
			clickButton(dialog, AlertDialog.BUTTON_POSITIVE);

			assertNotNull("dave got no answer", dave.await(Presence.class, p -> p.getType() == Presence.Type.subscribed
					&& Peer.liveJid(ALICE).equals(p.getFrom()), 20000));
			// The selection "1" is always true, so rosterRows(DAVE_ID, "1") counts dave's rows in
			// any state: exactly one must remain, no longer in state 2.
			assertTrue("still a request", Host.runUntil(() -> rosterRows(DAVE_ID, "subscription = 2") == 0
					&& rosterRows(DAVE_ID, "1") == 1, 10000));
		} finally {
			dave.close();
		}
	}

	@Test
	public void declineFromTheInvitedUserList() throws Exception {
		final Peer dave = Peer.live(DAVE);
		try {
			final MessengerActivity activity = startWithMyCard();
			ask(dave);
			assertTrue(Host.runUntil(() -> rosterRows(DAVE_ID, "subscription = 2") == 1, 20000));
			// the action bar's invitation badge opens the list
			final View badge = activity.findViewById(R.id.menu_invitation);
			assertTrue(Host.runUntil(() -> badge.getVisibility() == View.VISIBLE, 10000));
			click(badge);
			assertTrue(top() instanceof InvitedUserList);

			final ListView list = (ListView) top().findViewById(android.R.id.list);
			final View row = row(list, "Dave");
			// Position and id come from the row view itself, so the click matches what tapping
			// that row would send.
			assertTrue(list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list
					.getPositionForView(row))));
			// The negative button declines the request.
			clickButton(dialog(), AlertDialog.BUTTON_NEGATIVE);

			assertNotNull("dave got no answer", dave.await(Presence.class, p -> p.getType() == Presence.Type.unsubscribed
					&& Peer.liveJid(ALICE).equals(p.getFrom()), 20000));
			// Declining removes every roster row for dave and empties the invited-user list.
			assertTrue(Host.runUntil(() -> rosterRows(DAVE_ID, "1") == 0 && list.getCount() == 0, 10000));
		} finally {
			dave.close();
		}
	}

	/** dave asks to see alice's presence, with his nick. */
	private static void ask(Peer dave) {
		final Presence request = new Presence(Presence.Type.subscribe);
		request.setTo(Peer.liveJid(ALICE));
		request.addExtension(new Nick("Dave"));
		dave.send(request);
	}
}
