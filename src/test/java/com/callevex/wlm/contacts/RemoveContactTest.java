/*
 * Removes bob through the delete button on his contact card and checks the results: bob receives
 * an unsubscribe from alice, the card closes, and bob's roster row and list entry disappear and
 * stay gone.
 */
package com.callevex.wlm.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.ProfileActivity;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

/** J14: remove a contact from its card. */
public class RemoveContactTest extends ContactsAppTest {

	@Test
	public void deleteFromTheCardUnsubscribes() throws Exception {
		final Peer bob = Peer.live(BOB);
		try {
			final MessengerActivity activity = startWithMyCard();
			click(rosterRow(activity, "Bob Durand").findViewById(R.id.avatarImage));
			// Tapping the avatar makes the card the top activity.
			final ProfileActivity card = (ProfileActivity) top();
			click(card.findViewById(R.id.vcard_bt_delete));
			clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);

			assertNotNull("bob got no unsubscribe", bob.await(Presence.class, p -> p.getType() == Presence.Type.unsubscribe
					&& Peer.liveJid(ALICE).equals(p.getFrom()), 20000));
			assertTrue(card.isFinishing());
			// gone from the list, and its last presence (unavailable) does not bring it back
			assertTrue(Host.runUntil(() -> rosterRows("b0b0000000000002", "1") == 0 && top() == activity
					&& !shows(rosterList(activity), "Bob Durand"), 10000));
			// The 2 s pause lets any presence that arrives late be handled before the row count is
			// checked again.
			Host.run(2000);
			assertEquals(0, rosterRows("b0b0000000000002", "1"));
		} finally {
			bob.close();
		}
	}
}
