package com.callevex.wlm.net.session;

import com.callevex.wlm.utilities.Pair;

public class AccessToken extends Pair<String, Long> {
	
	/** The time allowed to anticipate the token expiration [millisecond]. */
	private static final long REFRESH_THRESHOLD = 5 * 60 * 1000;
	
	public AccessToken(String token, Long expiry) {
		super(token, expiry);
	}
	
	public String getToken() {
		return first;
	}
	
	/** Get state according to the current time. */
	public boolean isExpired() {
		// Expiry is compared in epoch milliseconds. A null expiry fails here on unboxing.
		return System.currentTimeMillis() > second;
	}
	
	/** Validate is the token will expire soon. */
	public boolean needRefresh() {
		// This turns true five minutes before expiry. With expiry 1,000,000 it is true from
		// 700,001 on, while isExpired stays false until 1,000,001.
		return System.currentTimeMillis() > second - REFRESH_THRESHOLD;
	}
	
	/** Generate a human readable output that describe the current state */
	@Override
	public String toString() {
		return "AccessToken: "+first+", "+second+" (expired: "+isExpired()+", need refresh: "+needRefresh()+")";
	}
}
