package com.callevex.wlm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.callevex.wlm.Host;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.restClient.WlmRestService;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.XmppService;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.nio.charset.StandardCharsets;

/** The rules J2 and J3 rest on: the session owner comes from the base64url authentication token; a token the server doesn't know gets no data. */
public class LiveTokenRulesTest extends RestJobsBase {

	private static final String DAVE_UID = "0d4e5f60718293a4b5c6d7e8f90a1b04";

	@Test
	public void base64urlTokenGivesItsOwnerAndAnUnknownAccessTokenGetsNothing() {
		final String payload = Base64.encodeToString(("{\"uid\":\"" + DAVE_UID + "\",\"ver\":\"~~~???\"}")
				.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		assertTrue(payload.contains("-") && payload.contains("_"));
		// the session as the Live sign-in hands it over, then the data load that TOKEN_READY starts
		assertTrue(OAuthSessionManager.initSession("eyJhbGciOiJIUzI1NiJ9." + payload + ".c2ln", "EwUnknownAccess",
				System.currentTimeMillis() + 3600000L, "MCUnknownRefresh"));
		assertEquals(DAVE_UID, column(ProviderConstants.CONTENT_URI_SESSION, "owner", "access_token = ?", "EwUnknownAccess"));
		WlmRestService.startService(WlmRestService.ACTION_GET_ALL_MY_DATA, null, null);

		// the server refuses the token: my user is not loaded
		final ShadowContentResolver resolver = shadowOf(app().getContentResolver());
		assertTrue(Host.runUntil(() -> resolver.getNotifiedUris().stream()
				.anyMatch(n -> ProviderConstants.CONTENT_URI_USER.equals(n.uri)), 20000));
		Host.run(2000);
		assertNull(column(ProviderConstants.CONTENT_URI_USER, "id", null));
		assertNull(column(ProviderConstants.CONTENT_URI_CONTACT, "user_id", null));
		assertNull(column(ProviderConstants.CONTENT_URI_SESSION, "user_id", "owner = ?", DAVE_UID));
		assertNull(Host.service(XmppService.class));
		assertTrue(StickyStateHelper.ActivityState.getStickyState() != StickyStateHelper.ActivityState.ACTIVITY_READY);
	}

	/** A sign-in whose authentication token names no owner gets no session: it is refused, the state is ERROR. */
	@Test
	public void authenticationTokenWithoutItsOwnerIsRefused() {
		final String payload = Base64.encodeToString("{\"ver\":\"1\"}".getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		assertFalse(OAuthSessionManager.initSession("eyJhbGciOiJIUzI1NiJ9." + payload + ".c2ln", "EwUnknownAccess",
				System.currentTimeMillis() + 3600000L, "MCUnknownRefresh"));
		assertEquals(StickyStateHelper.OAuthSessionState.ERROR, StickyStateHelper.OAuthSessionState.valueOf(
				app().registerReceiver(null, StickyStateHelper.FILTER_OAUTH)));
		assertNull(column(ProviderConstants.CONTENT_URI_SESSION, "owner", null));
	}
}
