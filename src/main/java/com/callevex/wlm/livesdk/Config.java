/*
 * Constants shared by the Live sign-in code: the fallback client ID and the scopes requested at
 * login.
 */
package com.callevex.wlm.livesdk;

import java.util.Arrays;
import java.util.List;

final class Config {
	private Config() {
	}

	static final String CLIENT_ID = "YOUR_LIVE_CLIENT_ID";
	static final List<String> SCOPES = Arrays.asList(new String[] {
			"wl.messenger", "wl.basic", "wl.offline_access",
			" wl.contacts_create", "wl.skydrive", "wl.skydrive_update",
			"wl.messenger_delete" });
}
