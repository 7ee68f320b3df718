package com.callevex.wlm.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.callevex.wlm.AppTest;
import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.ui.actions.AbstractAction;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.adapter.RosterItemViewTag;
import com.callevex.wlm.ui.fragment.ChatFragment;
import com.callevex.wlm.ui.widget.ContactDivot;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.robolectric.RuntimeEnvironment;

/** Live chat job tests: the app signed in as Alice, other accounts of the stand-in data as peers. */
abstract class LiveChatTest extends AppTest {

	static final String ALICE = Peer.liveJid("alice@hotmail.com");
	static final String BOB = Peer.liveJid("bob@live.com");
	static final String CAROL = Peer.liveJid("carol@outlook.com");

	/** Starts the app signed in, with that contact logged in, and waits until the contact sees Alice online. */
	static MessengerActivity startOnline(Peer contact) {
		final MessengerActivity activity = startSignedIn();
		if (contact.await(Presence.class, p -> p.getFrom().startsWith(ALICE) && p.isAvailable(), 30000) == null) {
			throw new AssertionError("Alice not online");
		}
		// her presence goes out more than once at login; later awaits see what comes after
		Host.run(1000);
		contact.forget();
		return activity;
	}

	/** The user id (JID local part) the app keys a Live contact by. */
	static String id(String jid) {
		return jid.substring(0, jid.indexOf('@'));
	}

	/** A chat message to Alice. */
	static Message chat(String body) {
		final Message message = new Message(ALICE, Message.Type.chat);
		message.setBody(body);
		return message;
	}

	/** The contact row of that user in the contact list, or null while it is not shown. */
	static View contactRow(Activity activity, String userId) {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			final Object tag = list.getChildAt(i).getTag();
			if (tag instanceof RosterItemViewTag && ((RosterItemViewTag) tag).contactMood != null
					&& userId.equals(((RosterItemViewTag) tag).avatar.getBoundUser())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The presence indicator an avatar shows. */
	static int presenceShown(ContactDivot avatar) {
		return avatar.getBackground() == null ? 0 : shadowOf(avatar.getBackground()).getCreatedFromResId();
	}

	/** The conversation page of that contact, if the pager shows it or keeps it ready beside the one shown. */
	static ChatFragment chatPage(Activity activity, String jid) {
		for (Object fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ChatFragment && jid.equals(((ChatFragment) fragment).mBuddyJid)
					&& ((ChatFragment) fragment).isVisible()) {
				return (ChatFragment) fragment;
			}
		}
		return null;
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The new message notification on screen, or null. */
	static Notification messageNotification() {
		return shadowOf(notifications()).getNotification(R.id.notification_newMessage);
	}

	/** The view under root whose tag is a quick action titled so (a row of a quick action popup), or null. */
	static View quickAction(View root, String title) {
		if (root.getTag() instanceof AbstractAction
				&& title.equals(((AbstractAction) root.getTag()).getTitle())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				final View found = quickAction(((ViewGroup) root).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The unread count of that contact (the unread counters the app keeps). */
	static int unread(String jid) {
		final Cursor c = DbUtils.getUnreadCounters();
		int count = 0;
		while (c.moveToNext()) {
			if (c.getString(c.getColumnIndex("buddy")).startsWith(jid)) {
				count += c.getInt(c.getColumnIndex("count"));
			}
		}
		c.close();
		return count;
	}
}
