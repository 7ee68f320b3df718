package com.callevex.wlm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.callevex.wlm.Host;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.XmppService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Accounts;
import standin.HttpsStandIn;

/** J2 (Live sign-in on first run, and again with the stored client id) and J3 (my data after TOKEN_READY). */
public class LiveSignInAndMyDataTest extends RestJobsBase {

	private static final String ALICE_UID = "5e1f0c2a9b7d4e83a6c1f2b3d4e5f601";
	private static final String FOLDER = "{\"name\":\"MessengerPlay\"}";

	@Test
	public void firstStartSignsInWithTheGateClientIdThenLoadsMyData() throws Exception {
		Host.launch(Host.launcherIntent());
		assertTrue(Host.runUntil(() -> StickyStateHelper.OAuthSessionState.valueOf(app().registerReceiver(null,
				StickyStateHelper.FILTER_OAUTH)) == StickyStateHelper.OAuthSessionState.TOKEN_READY, 30000));
		// the sign-in screen waited for the gate's client id, then logged in
		final AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.waiting_to_load1), shadowOf(wait).getMessage().toString());
		assertEquals(app().getString(R.string.waiting_to_load3), ShadowToast.getTextOfLatestToast());
		assertEquals(Accounts.data().getJSONObject("gate").getString("CID"), PreferenceManager
				.getDefaultSharedPreferences(app()).getString("Config.PREF_CLIENT_ID", null));
		assertEquals(ALICE_UID, column(ProviderConstants.CONTENT_URI_SESSION, "owner", "access_token = ?", ALICE_TOKEN));

		// J3: me, my contacts and my drive folders (the upload folder created), then Live chat
		assertTrue(Host.runUntil(() -> Host.service(XmppService.class) != null
				&& column(ProviderConstants.CONTENT_URI_FOLDER, "id", "name = ?", "MessengerPlay") != null
				&& column(ProviderConstants.CONTENT_URI_USER, "first_name", "id = ? AND is_me", ALICE_ID) != null, 30000));
		assertEquals("Alice", column(ProviderConstants.CONTENT_URI_USER, "first_name", "id = ? AND is_me", ALICE_ID));
		assertEquals(ALICE_ID, column(ProviderConstants.CONTENT_URI_SESSION, "user_id", "owner = ?", ALICE_UID));
		assertEquals("Bob Durand", column(ProviderConstants.CONTENT_URI_CONTACT, "name", "user_id = ?", BOB_ID));
		assertEquals("Carol Petit", column(ProviderConstants.CONTENT_URI_CONTACT, "name", "user_id = ?", CAROL_ID));
		assertEquals(StickyStateHelper.RESTSessionState.CONTACTLIST_REFRESHED, StickyStateHelper.RESTSessionState.valueOf(
				app().registerReceiver(null, StickyStateHelper.FILTER_REST)));
		assertEquals(Arrays.asList(FOLDER), HttpsStandIn.received("/v5.0/me/skydrive"));

		// signed out (as the presence menu's log out does) and closed, the next start signs in with the stored
		// client id, without the gate and its wait
		Host.shutdown();
		WlmApplication.getInstance().logout();
		OAuthSessionManager.deleteSession();
		Host.launch(Host.launcherIntent());
		assertTrue(Host.runUntil(() -> ALICE_ID.equals(column(ProviderConstants.CONTENT_URI_SESSION, "user_id", "owner = ?",
				ALICE_UID)) && Host.service(XmppService.class) != null, 30000));
		assertSame(wait, ShadowAlertDialog.getLatestAlertDialog());
		// the upload folder is found now, not created again
		assertEquals(Arrays.asList(FOLDER), HttpsStandIn.received("/v5.0/me/skydrive"));
		// and nothing crashed on the way (a crash is reported at sign-in)
		assertEquals(Arrays.asList(), HttpsStandIn.received("/log/"));
		assertFalse(Arrays.asList(app().fileList()).contains("crash.log"));
	}
}
