/*
 * Stand-in for the GCM client library (com.google.android.gcm): registration without a GCM server.
 * register makes a registration id, keeps it in the stand-in's own preferences and sends it to the
 * app's GCMBroadcastReceiver in a REGISTRATION broadcast; unregister forgets it and says so the same
 * way.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		final String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		prefs(context).edit().putString(REG_ID, regId).commit();
		send(context, "registration_id", regId);
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	public static void unregister(Context context) {
		final String regId = getRegistrationId(context);
		prefs(context).edit().remove(REG_ID).commit();
		send(context, "unregistered", regId);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("standin_gcm", Context.MODE_PRIVATE);
	}

	private static void send(Context context, String extra, String value) {
		context.sendBroadcast(new Intent(REGISTRATION).setClass(context, GCMBroadcastReceiver.class).putExtra(extra, value));
	}
}
