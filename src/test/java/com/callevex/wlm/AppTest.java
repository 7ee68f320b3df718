package com.callevex.wlm;

import static org.robolectric.Shadows.shadowOf;

import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.ui.activity.MessengerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpsStandIn;
import standin.XmppStandIn;

/**
 * Base of the app's job tests: the stand-in servers run, each test starts from their data file's state,
 * and every activity and service the test started ends with it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startStandIns() {
		Host.startStandIns();
	}

	@Before
	public void resetStandIns() {
		XmppStandIn.reset();
		HttpsStandIn.reset();
		Host.run(0);
	}

	@After
	public void endApp() {
		Host.shutdown();
	}

	/** Launches the app from the launcher and runs it until it has signed in, loaded its data and connected to Live chat. */
	protected static MessengerActivity startSignedIn() {
		final MessengerActivity activity = Host.launch(Host.launcherIntent());
		// CONNECTED is broadcast once the socket is open: the service says when it has logged in
		if (!Host.runUntil(() -> xmppState() == StickyStateHelper.XMPPSessionState.CONNECTED
				&& loggedIn()
				&& StickyStateHelper.ActivityState.getStickyState() == StickyStateHelper.ActivityState.ACTIVITY_READY, 120000)) {
			throw new AssertionError("not signed in: XMPP " + xmppState());
		}
		return activity;
	}

	/** Whether the Live chat service runs and has logged in: authenticated, and done (it sends what is composed). */
	protected static boolean loggedIn() {
		final XmppService service = Host.service(XmppService.class);
		return service != null && service.isConnected()
				&& !shadowOf(service.getContentResolver()).getContentObservers(ProviderConstants.CONTENT_URI_MESSAGES_OUT).isEmpty();
	}

	/** The Live chat state the app last broadcast. */
	protected static StickyStateHelper.XMPPSessionState xmppState() {
		return StickyStateHelper.XMPPSessionState.valueOf(RuntimeEnvironment.getApplication().registerReceiver(null,
				StickyStateHelper.FILTER_XMPP));
	}
}
