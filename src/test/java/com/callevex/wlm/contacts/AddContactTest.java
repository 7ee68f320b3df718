package com.callevex.wlm.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.ui.activity.MessengerActivity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.Nick;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J12: add a contact by e-mail from the menu (address lookup, then a subscribe with my nick). */
public class AddContactTest extends ContactsAppTest {

	@Test
	public void addByEmailSendsSubscribeWithMyNick() throws Exception {
		final Peer dave = Peer.live(DAVE);
		try {
			final MessengerActivity activity = startWithMyCard();
			final AlertDialog dialog = openAddDialog(activity);
			((EditText) shadowOf(dialog).getView()).setText(DAVE);
			clickButton(dialog, AlertDialog.BUTTON_POSITIVE);

			final Presence request = dave.await(Presence.class, p -> p.getType() == Presence.Type.subscribe, 20000);
			assertNotNull("no subscribe reached dave", request);
			assertEquals(Peer.liveJid(ALICE), request.getFrom());
			assertEquals("Alice", ((Nick) request.getExtension("nick", "http://jabber.org/protocol/nick")).getName());
			assertTrue(Host.runUntil(() -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			dave.close();
		}
	}

	/** An address already in the list: the app knows a contact's addresses once it has loaded the contact's card. */
	@Test
	public void addressAlreadyInListGetsToastAndNoRequest() throws Exception {
		final Peer bob = Peer.live(BOB);
		try {
			final MessengerActivity activity = startWithMyCard();
			// bob's card, opened from his avatar in the list, loads his addresses
			click(rosterRow(activity, "Bob Durand").findViewById(R.id.avatarImage));
			assertTrue(Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_USER,
					"emails_account = ?", BOB) > 0, 20000));
			top().onBackPressed();
			Host.run(500);

			final AlertDialog dialog = openAddDialog(activity);
			((EditText) shadowOf(dialog).getView()).setText(BOB);
			clickButton(dialog, AlertDialog.BUTTON_POSITIVE);

			assertEquals("This contact is already in your list", ShadowToast.getTextOfLatestToast());
			assertNull(bob.await(Presence.class, p -> p.getType() == Presence.Type.subscribe, 3000));
		} finally {
			bob.close();
		}
	}

	/** The address rule of the dialog: its Add button stays off for an empty or malformed address. */
	@Test
	public void addButtonNeedsAWellFormedAddress() {
		final AlertDialog dialog = openAddDialog(startSignedIn());
		final EditText address = (EditText) shadowOf(dialog).getView();
		final View add = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse("empty", add.isEnabled());
		for (String bad : new String[] { "dave", "dave@", "@hotmail.com", "dave@hotmail", "dave@hotmail.", "dave@-x.com",
				"dave@hotmail.c_m", "dave@@hotmail.com", "" }) {
			address.setText(bad);
			assertFalse(bad, add.isEnabled());
		}
		for (String good : new String[] { DAVE, "dave.moreau+im@mail.hotmail.co.uk", "d_1%2@x-y.fr" }) {
			address.setText(good);
			assertTrue(good, add.isEnabled());
		}
	}

	/** The address field asks the keyboard for text of the e-mail kind. */
	@Test
	public void addressFieldAsksForAnEmailKeyboard() {
		final AlertDialog dialog = openAddDialog(startSignedIn());
		final EditorInfo keyboard = new EditorInfo();
		((EditText) shadowOf(dialog).getView()).onCreateInputConnection(keyboard);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				keyboard.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
	}

	private static AlertDialog openAddDialog(MessengerActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_add_contact);
		return dialog();
	}
}
