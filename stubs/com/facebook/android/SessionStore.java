/*
 * Stand-in for the session helper of the Facebook Android SDK copy bundled with the app
 * (com.facebook.android, app-specific): keeps the Facebook session (access token, expiry and the
 * owner, the local part of the Facebook chat JID, e.g. "-100000000000011") in the single row of the
 * app's FacebookProvider.
 */
package com.facebook.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.callevex.wlm.data.provider.ProviderConstants;

public final class SessionStore {

	private SessionStore() {
	}

	/** Writes the session's token and expiry into the row (made if missing), keeping its owner. */
	public static void save(Facebook session, Context context) {
		final ContentValues values = new ContentValues(2);
		values.put("access_token", session.getAccessToken());
		values.put("access_token_expiry", session.getAccessExpires());
		final ContentResolver resolver = context.getContentResolver();
		if (resolver.update(ProviderConstants.CONTENT_URI_FACEBOOK, values, null, null) == 0) {
			resolver.insert(ProviderConstants.CONTENT_URI_FACEBOOK, values);
		}
	}

	/** Gives the session the stored token and expiry; true when that session is valid. */
	public static boolean restore(Facebook session, Context context) {
		final String[] row = read(context, "access_token", "access_token_expiry");
		session.setAccessToken(row[0]);
		session.setAccessExpires(row[1] == null ? 0 : Long.parseLong(row[1]));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		context.getContentResolver().delete(ProviderConstants.CONTENT_URI_FACEBOOK, null, null);
	}

	public static String getToken(Context context) {
		return read(context, "access_token")[0];
	}

	/** The owner, or null when no one is signed in. */
	public static String getOwner(Context context) {
		return read(context, "owner")[0];
	}

	/** Sets the owner of the stored session; without a session there is nothing to set. */
	public static void setOwner(String owner, Context context) {
		final ContentValues values = new ContentValues(1);
		values.put("owner", owner);
		context.getContentResolver().update(ProviderConstants.CONTENT_URI_FACEBOOK, values, null, null);
	}

	/** The columns of the stored row, nulls when there is none. */
	private static String[] read(Context context, String... columns) {
		final String[] row = new String[columns.length];
		final Cursor cursor = context.getContentResolver().query(ProviderConstants.CONTENT_URI_FACEBOOK, columns, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					for (int i = 0; i < columns.length; i++) {
						row[i] = cursor.getString(i);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return row;
	}
}
