/*
 * Launches the app from the launcher and checks that `MessengerActivity` shows its splash fragment
 * first, then replaces it with a `RosterFragment` whose list fills.
 */
package com.callevex.wlm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.callevex.wlm.AppTest;
import com.callevex.wlm.Host;
import com.callevex.wlm.R;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.fragment.RosterFragment;

import org.junit.Test;

/** J1: the launcher starts the app: MessengerActivity with its splash, then the contact list. */
public class StartAppTest extends AppTest {

	@Test
	public void launcherShowsSplashThenContactList() {
		final MessengerActivity activity = Host.launch(Host.launcherIntent());
		// Right after launch, before any sign-in, the splash must be visible.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SplashScreenFragment").isVisible());

		startSignedIn();
		// After sign-in the splash fragment must be removed, not merely hidden.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SplashScreenFragment"));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_contactList) instanceof RosterFragment);
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Contacts load asynchronously, so the test polls up to 10 s for at least one row.
		assertTrue(Host.runUntil(() -> list.getCount() > 0, 10000));
		assertEquals(activity, Host.top());
	}
}
