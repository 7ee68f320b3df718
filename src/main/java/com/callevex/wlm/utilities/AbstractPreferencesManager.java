/*
 * Wraps the app's default SharedPreferences in static write helpers and keeps the copies held by
 * several app processes in step. initPreferenceManager must run first, because the getter, every
 * write and removeAll use the static sPreferences it sets. A process that is not in the background
 * has Bridge watch its own preference changes and rebroadcast each changed key and value as an
 * intent limited to this package. A background process instead registers Bridge as a receiver and
 * writes the received values into its own preferences. Keys may be given as strings or as integer
 * string resource ids.
 */
package com.callevex.wlm.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.callevex.wlm.Manifest;
import com.callevex.wlm.WlmApplication;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPreferencesManager
{
	
	/**
	 * Stays null until initPreferenceManager runs; calling any write method before that fails on
	 * this reference.
	 */
	protected static SharedPreferences sPreferences = null;
	private static final String ACTION_BC_PREF = "com.callevex.wlm.intent.ACTION_BROADCAST_PREFERENCE";
	private static final Bridge BRIDGE = new Bridge();
	
	public static void initPreferenceManager(final WlmApplication app, boolean isProcessInBackground)
	{
		sPreferences = PreferenceManager.getDefaultSharedPreferences(app);
		
		// register listeners
		if (isProcessInBackground)
		{
			// Receiving requires the app's broadcast permission, so only senders holding it can
			// push values into this process.
			app.registerReceiver(BRIDGE,
							new IntentFilter(ACTION_BC_PREF), Manifest.permission.BROADCAST_PREFERENCE, null);
		}
		else
		{
			// Only the non-background process listens to local changes, so values it writes arrive
			// at the background process through the receiver.
			sPreferences.registerOnSharedPreferenceChangeListener(BRIDGE);
		}
	}
	
	public static SharedPreferences getPreferences()
	{
		return sPreferences;
	}
	
	/**
	 * A String key is used as is and an Integer is resolved through WlmApplication.getStr;
	 * anything else, including null, throws IllegalArgumentException.
	 */
	private static final String getKey(final Object key)
	{
		final String result;
		if(key instanceof String)
		{
			result = (String)key;
		}
		else if(key instanceof Integer)
		{
			result = WlmApplication.getStr((Integer)key);
		}
		else
		{
			throw new IllegalArgumentException(key + " does not correspond to a valid key");
		}
		return result;
	}
	
	protected static final void write(final Object rawkey, final boolean val)
	{
		final Editor editor = sPreferences.edit();
		editor.putBoolean(getKey(rawkey), val);
		// commit writes synchronously on the calling thread; its boolean result is not checked.
		editor.commit();
	}
	
	protected static final void write(final Object rawkey, final long val)
	{
		final Editor editor = sPreferences
						.edit();
		editor.putLong(getKey(rawkey), val);
		editor.commit();
	}
	
	@SuppressWarnings("static-method")
	protected static final void write(final Object rawkey, final String val)
	{
		final Editor editor = sPreferences
						.edit();
		final String key = getKey(rawkey);
		// A null value removes the key rather than storing null; Bridge.onReceive relies on this
		// to carry removals across processes.
		if (val == null)
		{
			editor.remove(key);
		}
		else
		{
			editor.putString(key, val);
		}
		editor.commit();
	}
	
	@SuppressWarnings("deprecation")
	/** Remove all stored prefs. Use with caution. */
	@Deprecated
	public static final void removeAll()
	{
		// Every stored key is removed through one editor and a single commit, and the removed keys
		// are then logged.
		final Set<String> keys = sPreferences.getAll().keySet();
		final Editor editor = sPreferences.edit();
		for (String key : keys)
		{
			editor.remove(key);
		}
		editor.commit();
		Logging.w("deleted", TextUtils.join(", ", keys));
	}
	
	public static class Bridge extends BroadcastReceiver implements OnSharedPreferenceChangeListener
	{
		/* Implement OnSharedPreferenceChangeListener */
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key)
		{
			// get the changed preference value
			final Map<String, ?> map = preferences.getAll();
			
			// A removed key gives null here, which travels as a null extra and is treated as a
			// removal by the receiver; the cast needs every stored value to be Serializable, which
			// String, Boolean, Integer, Long and Float are.
			final Serializable value = (Serializable) map.get(key);
			
			Logging.d("Preference", key, "changed to", value);
			
			// broadcast intent to update other preferencemanager's preference, in this app's processes only
			final Intent bc = new Intent(ACTION_BC_PREF);
			// Restricting the intent to this package keeps the broadcast inside the app's own
			// processes.
			bc.setPackage(WlmApplication.getInstance().getPackageName());
			bc.putExtra(key, value);
			WlmApplication.getInstance().sendBroadcast(bc);
			// The application is told of the change only after the broadcast has been sent.
			WlmApplication.onSharedPreferenceChanged(key);
		}
		
		/* Implement BroadcastReceiver */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// The sender puts one key per intent, but every extra present is applied.
			final Bundle bundle = intent.getExtras();
			final Iterator<String> keysIterator = bundle
							.keySet().iterator();
			
			// The background process registers no change listener, so these writes don't cause
			// another broadcast and no loop forms.
			while (keysIterator.hasNext())
			{
				final String key = keysIterator.next();
				
				final Serializable val = intent.getSerializableExtra(key);
				
				Logging.d("Preference", key, "changed to", val);
				
				// a removed preference comes as null: writing a null string removes it here too
				if (val == null || val instanceof String)
				{
					write(key, (String) val);
				}
				else if (val instanceof Boolean)
				{
					write(key, ((Boolean) val).booleanValue());
				}
				else if (val instanceof Integer)
				{
					// Integer and Float have no write overload here, so they go straight through
					// an editor.
					sPreferences.edit().putInt(key, ((Integer) val).intValue()).commit();
				}
				else if (val instanceof Float)
				{
					sPreferences.edit().putFloat(key, ((Float) val).floatValue()).commit();
				}
				else if (val instanceof Number)
				{
					// Long values, as written by write(Object, long), reach this branch.
					write(key, (Long) val);
				}
			}
		}
	}
}
