package com.callevex.wlm.contacts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.callevex.wlm.AppTest;
import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.widget.ChatViewPager;

import org.jivesoftware.smack.packet.Message;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Steps the contact and chat screen jobs share: the signed-in account is the stand-in data's first
 * Live account (alice@hotmail.com), whose list holds bob@live.com and carol@outlook.com.
 */
abstract class ContactsAppTest extends AppTest {

	static final String ALICE = "alice@hotmail.com";
	static final String BOB = "bob@live.com";
	static final String DAVE = "dave@hotmail.com";

	/** Starts signed in and waits until the app holds my own card (the nick it sends comes from it). */
	static MessengerActivity startWithMyCard() {
		final MessengerActivity activity = startSignedIn();
		assertTrue("my card not loaded", Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_CONTACT,
				"is_me AND first_name IS NOT NULL") > 0, 30000));
		return activity;
	}

	/** Rows of a table that match a selection. */
	static int count(Uri uri, String selection, String... args) {
		final Cursor c = WlmApplication.getResolver().query(uri, null, selection, args, null);
		try {
			return c == null ? 0 : c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** My roster rows of that contact (user_id = the local part of its JID). */
	static int rosterRows(String userId, String selection) {
		return count(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, "owner = ? AND user_id = ? AND " + selection,
				OAuthSessionManager.getOwner(), userId);
	}

	/** The list's row whose title shows that text, once the list shows it. */
	static View row(ListView list, String title) {
		assertTrue("no row " + title, Host.runUntil(() -> shows(list, title), 20000));
		return find(list, title);
	}

	/** Whether a row of the list shows that title. */
	static boolean shows(ListView list, String title) {
		return find(list, title) != null;
	}

	private static View find(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			final TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
			if (text != null && title.equals(text.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The contact list. */
	static ListView rosterList(MessengerActivity activity) {
		return (ListView) activity.findViewById(R.id.fragment_contactList).findViewById(android.R.id.list);
	}

	/** The contact list's row of that contact. */
	static View rosterRow(MessengerActivity activity, String title) {
		return row(rosterList(activity), title);
	}

	static void click(View view) {
		assertTrue(view.performClick());
		Host.run(200);
	}

	/** The dialog on screen (the latest one shown). */
	@SuppressWarnings("unchecked")
	static <T extends Dialog> T dialog() {
		Host.run(200);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("no dialog on screen", dialog != null && dialog.isShowing());
		return (T) dialog;
	}

	static void clickButton(AlertDialog dialog, int which) {
		click(dialog.getButton(which));
	}

	/** The first view of that class in a view tree, or null. */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				final T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Another account sends alice a chat message; returns once the app has stored it. */
	static void say(Peer from, String body) {
		final int before = count(ProviderConstants.CONTENT_URI_MESSAGES, "incoming");
		final Message message = new Message(Peer.liveJid(ALICE), Message.Type.chat);
		message.setBody(body);
		from.send(message);
		assertTrue("message not stored", Host.runUntil(() -> count(ProviderConstants.CONTENT_URI_MESSAGES, "incoming") > before, 20000));
	}

	/** Opens the chat with that contact from its row in the list, once the app holds its messages. */
	static ChatViewPager openChat(MessengerActivity activity, String name) {
		click(rosterRow(activity, name));
		final ChatViewPager pager = (ChatViewPager) activity.findViewById(R.id.widget_conversationsPager);
		assertTrue("no chat page", Host.runUntil(() -> pager.isShown() && pager.getFocusedPage() != null
				&& pager.getFocusedPage().findViewById(android.R.id.list) != null, 20000));
		return pager;
	}

	/** The focused chat page's message view that shows that text, once it shows it; null if none does. */
	static TextView message(ChatViewPager pager, String text, long ms) {
		final TextView[] found = new TextView[1];
		Host.runUntil(() -> {
			final View page = pager.getFocusedPage();
			final ListView list = page == null ? null : (ListView) page.findViewById(android.R.id.list);
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				final TextView content = (TextView) list.getChildAt(i).findViewById(android.R.id.content);
				if (content != null && content.getText().toString().contains(text)) {
					found[0] = content;
					return true;
				}
			}
			return false;
		}, ms);
		return found[0];
	}

	/** Clicks the action with that title in the quick-action popup on screen. */
	static void quickAction(String title) {
		Host.run(200);
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no popup on screen", popup != null && popup.isShowing());
		final ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			final TextView label = (TextView) tracks.getChildAt(i).findViewById(android.R.id.title);
			if (label != null && title.equals(label.getText().toString())) {
				click(tracks.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	static Activity top() {
		return Host.top();
	}
}
