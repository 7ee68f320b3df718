/*
 * Exercises the rate-us dialog, the two quit menu items, the tutorial's steps and the toast screen
 * through Host, which launches activities and runs the app in real time until a condition holds.
 * Most tests start signed in, and one logs in a second account as a Peer so that a real chat
 * message arrives. relaunch quits and launches again until the launch counter reaches a given
 * value, which lets the rate-us test step the counter past the launch where the dialog must show.
 */
package com.callevex.wlm.app;

import static com.callevex.wlm.app.Menus.item;
import static com.callevex.wlm.app.Menus.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.callevex.wlm.AppTest;
import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.ui.activity.InvitedUserList;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.QuickAnswerActivity;
import com.callevex.wlm.ui.activity.ToastActivity;
import com.callevex.wlm.ui.activity.TutorialActivity;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.PreferencesManager;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J32 rate-us dialog and quit items, J33 tutorial and toast screens. */
public class RateQuitTutorialToastJobsTest extends AppTest {

	/**
	 * User id the toast intents carry; the toast is expected to show that contact's name as its
	 * title.
	 */
	private static final String BOB = "b0b0000000000002";

	@Test
	public void rateUsShowsOnceAtTheSetLaunchAndOpensTheStore() {
		final Application app = RuntimeEnvironment.getApplication();
		// The launch count at which the dialog must appear.
		final long success = app.getResources().getInteger(R.integer.launch_succeded);
		startSignedIn();
		// Seeds the counter two below that count: the first relaunch reaches one below it (no
		// dialog), the next reaches it exactly. E.g. with a set count of 10, the seed is 8, and
		// relaunch waits for 9, then 10.
		PreferencesManager.write(R.string.preference_rate_us_k, success - 2);
		assertNull(relaunch(success - 1).getSupportFragmentManager().findFragmentByTag("rate_us_dialog"));

		final MessengerActivity main = relaunch(success);
		assertTrue(Host.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("rate_us_dialog") != null, 5000));
		final DialogFragment rate = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rate_us_dialog");
		((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the work the click posted runs and the store intent is started
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

		// One launch past the set count, the dialog must not come back, so it shows only once.
		assertNull(relaunch(success + 1).getSupportFragmentManager().findFragmentByTag("rate_us_dialog"));
	}

	@Test
	public void quitAndDisconnectStopsChatAndCloses() {
		final MessengerActivity main = startSignedIn();
		Host.run(2000);
		// The plain quit item is hidden in this state, so quit-and-disconnect is the only quit
		// item the user sees.
		assertFalse(item(main, R.id.menu_quit).isVisible());
		select(main, R.id.menu_quit_disconnect);
		assertTrue(Host.runUntil(() -> Host.top() == null, 5000));
		// The service's stop is polled first, then checked again after two more seconds so that a
		// restart would be caught.
		assertTrue(Host.runUntil(() -> Host.service(XmppService.class) == null, 5000));
		Host.run(2000);
		assertNull(Host.service(XmppService.class));
		// nothing of the closed screens watches the app's data any more
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getContentObservers(ProviderConstants.CONTENT_URI_IMDB_MESSAGES).isEmpty());
	}

	@Test
	public void quitWithStayOnlineLeavesChatOnline() {
		// Stay-online is on, and push-based connection is off, so staying online can only mean
		// that XmppService keeps running.
		PreferencesManager.write(R.string.preference_connection_stayonlineonexit_k, true);
		PreferencesManager.write(R.string.preference_connection_usec2dm_k, false);
		final MessengerActivity main = startSignedIn();
		select(main, R.id.menu_quit);
		assertTrue(Host.runUntil(() -> Host.top() == null, 5000));
		Host.run(2000);
		assertNotNull(Host.service(XmppService.class));
		// After the quit the session must still reach CONNECTED.
		assertTrue(Host.runUntil(() -> xmppState() == StickyStateHelper.XMPPSessionState.CONNECTED, 10000));
	}

	@Test
	public void tutorialWalksThroughItsStepsThenCloses() {
		startSignedIn();
		final TutorialActivity tutorial = Host.launch(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class));
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.profile_cling).getVisibility());
		// The first step binds its presence view to a fixed account id of the test data.
		assertEquals("a11ce00000000001", ((ContactDivot) tutorial.findViewById(R.id.cling_presence)).getBoundUser());
		// Each tap on next advances one step and must show that step's hand, in this order.
		final int[] hands = { R.id.cling_hand_presence, R.id.cling_hand_facebook, R.id.cling_hand_notification,
				R.id.cling_hand_invitation };
		for (int hand : hands) {
			tutorial.findViewById(R.id.cling_next).performClick();
			assertEquals(View.VISIBLE, tutorial.findViewById(hand).getVisibility());
		}
		// After the last hand, the next button must read OK.
		assertEquals(tutorial.getString(android.R.string.ok),
				((TextView) tutorial.findViewById(R.id.cling_next)).getText().toString());
		// The invitation step opens the invited-user list; it is finished so that the tutorial is
		// back on top before OK is tapped.
		tutorial.findViewById(R.id.cling_invitation).performClick();
		Host.run(100);
		assertTrue(Host.top() instanceof InvitedUserList);
		Host.top().finish();
		Host.run(100);
		tutorial.findViewById(R.id.cling_next).performClick();
		// OK must close the tutorial.
		assertTrue(Host.runUntil(() -> !(Host.top() instanceof TutorialActivity), 5000));
	}

	@Test
	public void tutorialNotificationStepOpensQuickAnswerForTheUnreadContact() throws Exception {
		// The second account logs in over a plain XMPP client; the finally block closes it so its
		// connection never outlives the test.
		final Peer bob = Peer.live("bob@live.com");
		try {
			startSignedIn();
			// Addressed to the account's Live JID, so the app receives it and posts a new-message
			// notification, which gives the tutorial an unread contact.
			final Message hello = new Message(Peer.liveJid("alice@hotmail.com"), Message.Type.chat);
			hello.setBody("Lunch?");
			bob.send(hello);
			assertTrue(Host.runUntil(() -> shadowOf(notifications()).getNotification(R.id.notification_newMessage) != null, 10000));
			final TutorialActivity tutorial = Host.launch(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class));
			// Three taps reach the notification step: the first shows the presence hand, the
			// second the Facebook hand, the third the notification hand.
			for (int i = 0; i < 3; i++) {
				tutorial.findViewById(R.id.cling_next).performClick();
			}
			tutorial.findViewById(R.id.cling_notification).performClick();
			Host.run(100);
			assertTrue(Host.top() instanceof QuickAnswerActivity);
		} finally {
			bob.close();
		}
	}

	@Test
	public void toastShowsMessageAndTapOpensTheChat() {
		final MessengerActivity main = startSignedIn();
		// The description extra is a layout resource, not a text.
		final ToastActivity toast = Host.launch(new Intent(main, ToastActivity.class).putExtra("user_id", BOB)
				.putExtra("description", R.layout.toast_new_message).putExtra("body", "Lunch?"));
		Host.run(100);
		// The toast draws itself in a popup window, which is read from the shadow application.
		final View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(((TextView) popup.findViewById(android.R.id.title)).getText().toString().startsWith("Bob"));
		assertEquals("Lunch?", ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
		popup.performClick();
		// Tapping must bring back the existing main screen with its conversation pager and destroy
		// the toast.
		assertTrue(Host.runUntil(() -> Host.top() == main && toast.isDestroyed(), 5000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.widget_conversationsPager).getVisibility());
	}

	@Test
	public void untouchedToastIgnoresBackAndClosesAfterFiveSeconds() {
		final ToastActivity toast = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ToastActivity.class)
				.putExtra("user_id", BOB).putExtra("body", "Bob is online"));
		Host.run(100);
		// Back must be ignored: after 4 s the toast is not finishing, and it must be destroyed
		// within the next 3 s, around the five-second mark.
		toast.onBackPressed();
		Host.run(4000);
		assertFalse(toast.isFinishing());
		assertTrue(Host.runUntil(toast::isDestroyed, 3000));
	}

	/** Quits the app and launches it again, until its launch counter reads that many launches. */
	private static MessengerActivity relaunch(long launches) {
		// Host.top() must be a screen whose menu shows quit-and-disconnect.
		select(Host.top(), R.id.menu_quit_disconnect);
		assertTrue(Host.runUntil(() -> Host.top() == null, 5000));
		final MessengerActivity main = Host.launch(Host.launcherIntent());
		// Waits for the counter the app raises on this launch to equal the given value exactly; a
		// different value fails the wait.
		assertTrue(Host.runUntil(() -> PreferencesManager.getLong(R.string.preference_rate_us_k, 0) == launches, 10000));
		// signed in again before the next step, as a user would see it
		assertTrue(Host.runUntil(AppTest::loggedIn, 30000));
		return main;
	}

	private static android.app.NotificationManager notifications() {
		return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.NOTIFICATION_SERVICE);
	}
}
