/*
 * Each test drives the signed-in app through its screens under Robolectric and checks the result
 * on both ends: what a `Peer` receives, what the content provider tables hold and whether a file
 * link serves the expected bytes. `pickPictureInChatWith` sends a picture the way a user does:
 * roster row, then composer files button, then popup action, then a faked picker result.
 * `shareWithBobAndCarol` does the same for another app's share intent through `ShareActivity`.
 * Peers are closed and the network is restored in `finally` blocks, so a failed assertion does not
 * leave them open or offline for the next test.
 */
package com.callevex.wlm.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.restClient.WlmRestService;
import com.callevex.wlm.ui.activity.FileUploadMonitorActivity;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.ShareActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.nio.charset.StandardCharsets;

import standin.Accounts;
import standin.Pictures;

/** J22 (a file sent into an open chat; the upload monitor) and J23 (sharing text and a file from another app). */
public class SendAndShareFilesJobsTest extends RestJobsBase {

	@Test
	public void fileFromTheComposerReachesTheContactAsALink() throws Exception {
		final MessengerActivity main = startSignedIn();
		final Peer bob = Peer.live("bob@live.com");
		try {
			pickPictureInChatWith(main, BOB_ID, file("holiday.png", picture()));
			// `String.valueOf` turns a null body into "null", so messages without a body fail the
			// predicate instead of throwing; the test then expects a non-null match within 30 s.
			final Message link = bob.await(Message.class, m -> String.valueOf(m.getBody()).startsWith("https://apis.live.net/"), 30000);
			assertNotNull(link);
			// The link is fetched and its bytes are compared with a fresh `picture()`, so the
			// upload must have stored the file unchanged.
			assertArrayEquals(picture(), get(link.getBody()));
			// The sent link must be an outgoing row whose `chat_id` is Bob's one-contact chat, not
			// some other chat.
			assertEquals(chatWith(BOB_ID), column(ProviderConstants.CONTENT_URI_MESSAGES, "chat_id", "body = ? AND NOT incoming",
					link.getBody()));
			// Polls for up to 10 s until the send-file table has no row at all: a finished upload
			// must leave its queue entry deleted.
			assertTrue(Host.runUntil(() -> column(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, "_id", null) == null, 10000));
		} finally {
			bob.close();
		}
	}

	@Test
	public void uploadMonitorShowsAndCancelsAWaitingUpload() throws Exception {
		final MessengerActivity main = startSignedIn();
		// the network goes away: the upload waits
		final ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		final ShadowConnectivityManager network = shadowOf(connectivity);
		// Keeps the current network so the `finally` block can put it back; with null set, the app
		// sees no active network and the upload has to wait.
		final NetworkInfo active = connectivity.getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		try {
			pickPictureInChatWith(main, BOB_ID, file("holiday.png", picture()));
			// The service may not exist yet, so `&&` checks for null before `shadowOf` is called
			// on it.
			assertTrue(Host.runUntil(() -> Host.service(WlmRestService.class) != null
					&& shadowOf(Host.service(WlmRestService.class)).getLastForegroundNotification() != null, 10000));
			final Notification uploads = shadowOf(Host.service(WlmRestService.class)).getLastForegroundNotification();

			// Opens the monitor with the intent saved in the notification's `contentIntent`, as a
			// tap on the notification would.
			final FileUploadMonitorActivity monitor = Host.launch(shadowOf(uploads.contentIntent).getSavedIntent());
			final ListView list = (ListView) monitor.findViewById(android.R.id.list);
			// Exactly one row is expected: the single waiting upload.
			assertTrue(Host.runUntil(() -> list.getChildCount() == 1, 10000));
			assertTrue(text(list.getChildAt(0), android.R.id.title).contains("holiday.png"));
			final View close = list.getChildAt(0).findViewById(android.R.id.closeButton);
			assertEquals(View.VISIBLE, close.getVisibility());
			close.performClick();
			// The close button only asks; the cancel happens when the dialog's positive button is
			// pressed.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(Host.runUntil(monitor::isFinishing, 10000));
			// The cancelled upload must also be gone from the send-file table, not just from the
			// list.
			assertNull(column(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, "_id", null));
		} finally {
			// Restored even when an assertion fails, so later tests run with a network.
			network.setActiveNetworkInfo(active);
		}
	}

	@Test
	public void textThenFileSharedWithTwoCheckedContacts() throws Exception {
		startSignedIn();
		final Peer bob = Peer.live("bob@live.com");
		final Peer carol = Peer.live("carol@outlook.com");
		try {
			// The first share carries only text, which must reach both contacts as plain messages.
			shareWithBobAndCarol(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"));
			assertNotNull(bob.await(Message.class, m -> "Look at this".equals(m.getBody()), 20000));
			assertNotNull(carol.await(Message.class, m -> "Look at this".equals(m.getBody()), 20000));

			final byte[] notes = "Meeting at noon".getBytes(StandardCharsets.UTF_8);
			// The second share passes a file `Uri` in `EXTRA_STREAM`, which must arrive as a link.
			shareWithBobAndCarol(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM,
					file("notes.txt", notes)));
			final Message toBob = bob.await(Message.class, m -> String.valueOf(m.getBody()).startsWith("https://apis.live.net/"), 30000);
			final Message toCarol = carol.await(Message.class, m -> String.valueOf(m.getBody()).startsWith("https://apis.live.net/"), 30000);
			assertNotNull(toBob);
			assertNotNull(toCarol);
			// Both contacts get the same link, so one upload serves both chats.
			assertEquals(toBob.getBody(), toCarol.getBody());
			assertArrayEquals(notes, get(toBob.getBody()));
			// the link is a message of each contact's own chat
			assertEquals(chatWith(BOB_ID), column(ProviderConstants.CONTENT_URI_MESSAGES, "chat_id", "body = ? AND buddy = ?",
					toBob.getBody(), Peer.liveJid("bob@live.com")));
			// The body is `toBob`'s, which equals `toCarol`'s as checked above; each copy must sit
			// in its own contact's chat.
			assertEquals(chatWith(CAROL_ID), column(ProviderConstants.CONTENT_URI_MESSAGES, "chat_id", "body = ? AND buddy = ?",
					toBob.getBody(), Peer.liveJid("carol@outlook.com")));
		} finally {
			bob.close();
			carol.close();
		}
	}

	/** Opens the chat with a contact from the roster, then sends a picture from the composer's files popup. */
	private static void pickPictureInChatWith(MessengerActivity main, String userId, Uri picture) {
		// Roster rows exist only once the list has loaded and laid out its children, so the test
		// waits for them first.
		assertTrue(Host.runUntil(() -> rosterRow(main, userId) != null, 20000));
		rosterRow(main, userId).performClick();
		assertTrue(Host.runUntil(() -> main.findViewById(R.id.compose_files) != null
				&& main.findViewById(R.id.compose_files).isShown(), 20000));
		main.findViewById(R.id.compose_files).performClick();
		tapAction(app().getString(R.string.sendfiles_images));
		// The request intent has to match the picker intent the app started, so that Robolectric
		// can find its request code and deliver the file `Uri` as the picked image.
		shadowOf(main).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
				new Intent().setData(picture));
	}

	/** Another app shares with the intent; Bob and Carol are checked in the list and the share button tapped. */
	private static void shareWithBobAndCarol(Intent send) {
		final ShareActivity share = Host.launch(send);
		// Both rows have to be shown before either is clicked.
		assertTrue(Host.runUntil(() -> rosterRow(share, BOB_ID) != null && rosterRow(share, CAROL_ID) != null, 20000));
		rosterRow(share, BOB_ID).performClick();
		rosterRow(share, CAROL_ID).performClick();
		// Tapping the rows checks them; `button1` then shares with every checked contact.
		share.findViewById(android.R.id.button1).performClick();
		// The share screen finishing shows it has handed the content off.
		assertTrue(Host.runUntil(share::isFinishing, 5000));
	}

	/** The id of the chat with that contact alone, or null. */
	private static String chatWith(String userId) {
		// A one-contact chat stores `DbUtils.joinBuddies` of that single id, so a group chat that
		// includes the contact does not match.
		return column(ProviderConstants.CONTENT_URI_CHAT, "_id", "buddy_list = ?", DbUtils.joinBuddies(new String[] { userId }));
	}

	private static byte[] picture() {
		// The picture is built from Carol's account entry, so the test needs no image file on
		// disk.
		return Pictures.png(Accounts.find(Accounts.LIVE, "id", CAROL_ID));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
