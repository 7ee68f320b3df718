package com.callevex.wlm.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.callevex.wlm.Host;
import com.callevex.wlm.Peer;
import com.callevex.wlm.R;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.widget.ChatViewPager;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** J17: the smiley picker inserts a code; messages show smileys and links, MSN-Plus codes stripped. */
public class SmileysTest extends ContactsAppTest {

	@Test
	public void pickerInsertsCodeAndMessagesShowSmileysAndLinks() throws Exception {
		final Peer bob = Peer.live(BOB);
		try {
			final MessengerActivity activity = startWithMyCard();
			say(bob, "[b]Look[/b] \u00B7$4at www.example.com :)");
			final ChatViewPager pager = openChat(activity, "Bob Durand");
			final TextView received = message(pager, "Look at www.example.com :)", 20000);
			assertNotNull("received message not shown as expected", received);
			assertSpan(received, ImageSpan.class, ":)");
			assertEquals("http://www.example.com", assertSpan(received, URLSpan.class, "www.example.com").getURL());

			// the composer's smiley button opens the picker; its second smiley goes in at the caret
			final EditText field = activity.getFocusedComposer().getEditText();
			field.setText("Nice");
			field.setSelection(4);
			tap(field, 1);
			final GridView grid = find(activity.findViewById(R.id.fragment_smileypicker), GridView.class);
			assertTrue(Host.runUntil(() -> grid.isShown() && grid.getChildCount() > 1, 10000));
			grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
			assertEquals("Nice :D", field.getText().toString());

			click(activity.getFocusedComposer().findViewById(R.id.compose_send));
			assertNotNull("bob got no smiley", bob.await(Message.class, m -> "Nice :D".equals(m.getBody()), 20000));
			assertSpan(message(pager, "Nice :D", 20000), ImageSpan.class, ":D");
		} finally {
			bob.close();
		}
	}

	/** The span of that type over that text of the view. */
	private static <T> T assertSpan(TextView view, Class<T> type, String over) {
		final Spanned text = (Spanned) view.getText();
		for (T span : text.getSpans(0, text.length(), type)) {
			if (over.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
				return span;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " over " + over + " in " + text);
	}

	/** A finger down and up at x of the view (the left drawable sits at its start). */
	private static void tap(TextView view, float x) {
		final long now = SystemClock.uptimeMillis();
		final float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.run(200);
	}
}
