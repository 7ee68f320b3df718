/*
 * Stand-in for the Live SDK for Android (com.microsoft.live): the session of a signed-in Live
 * account of the stand-in data (stubs/accounts.json), with that account's tokens, an expiry one hour
 * ahead and an authentication token (JWT) whose payload carries the account's "uid".
 */
package com.microsoft.live;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONObject;

public class LiveConnectSession {
	private final String mAccessToken;
	private final String mRefreshToken;
	private final Date mExpiresIn;
	private final String mAuthenticationToken;

	LiveConnectSession(JSONObject account) {
		mAccessToken = account.optString("access_token");
		mRefreshToken = account.optString("refresh_token");
		mExpiresIn = new Date(System.currentTimeMillis() + 3600000L);
		final String unsigned = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + '.'
				+ encode("{\"uid\":\"" + account.optString("uid") + "\",\"exp\":" + mExpiresIn.getTime() / 1000L + "}");
		try {
			mAuthenticationToken = unsigned + '.' + encode(MessageDigest.getInstance("SHA-256")
					.digest(unsigned.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String json) {
		return encode(json.getBytes(StandardCharsets.UTF_8));
	}

	private static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public Date getExpiresIn() {
		return mExpiresIn;
	}

	public String getAuthenticationToken() {
		return mAuthenticationToken;
	}
}
