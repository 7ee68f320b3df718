package com.callevex.wlm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.ui.widget.ContactDivot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README: {@code mvn -B -q test -Dtest=Start}; the normal test run leaves it out):
 * the stand-in servers, then MessengerActivity launched with the launcher's intent in Robolectric. It runs
 * the app until it has signed in, loaded its data and connected to chat, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Host.startStandIns();
		final Activity activity = Host.launch(Host.launcherIntent());
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		Host.runUntil(() -> StickyStateHelper.XMPPSessionState.valueOf(activity.registerReceiver(null,
				StickyStateHelper.FILTER_XMPP)) == StickyStateHelper.XMPPSessionState.CONNECTED
				&& list.getCount() > 0, 60000);
		Host.run(3000);
		System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		for (int i = 0; i < list.getChildCount(); i++) {
			final StringBuilder row = new StringBuilder();
			describe(list.getChildAt(i), row);
			System.out.println(row);
		}
		Host.shutdown();
	}

	/** The texts and presences a row shows, in screen order. */
	private static void describe(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ContactDivot && view.getBackground() != null) {
			final int res = shadowOf(view.getBackground()).getCreatedFromResId();
			row.append(" [").append(res > 0 ? view.getResources().getResourceEntryName(res) : "?").append(']');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			row.append(' ').append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}
