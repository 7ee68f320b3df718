/*
 * Sets up process-wide state at start-up and exposes static shortcuts to resources, the content
 * resolver and backups. The constructor stores the instance in sInstance, so every static getter
 * works only once Android has created the application. onCreate first installs this object as the
 * uncaught exception handler and initializes preferences. It then splits the work by process: a
 * sub-process starts the Live auth client, while the main process runs sound setup in the
 * background. Finally it registers a session content observer. Receivers registered through this
 * object are tracked in a static set, so unregisterAllReceivers can drop them all at once.
 */
package com.callevex.wlm;

import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import com.callevex.wlm.ads.AdsManager;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.livesdk.LiveSdkApplication;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.utilities.AbstractPreferencesManager;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.HashSet;

public final class WlmApplication extends LiveSdkApplication implements Thread.UncaughtExceptionHandler {

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Read when the class is initialized, before onCreate replaces the default handler with this
	 * object. uncaughtException can therefore chain to the previous handler instead of calling
	 * itself.
	 */
	private static final Thread.UncaughtExceptionHandler DEFAULT_UEH = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Holds every receiver registered through this object. Because it is a set, registering the
	 * same receiver twice keeps a single entry.
	 */
	private static final HashSet<BroadcastReceiver> RECEIVERS = new HashSet<BroadcastReceiver>();

	private static WlmApplication sInstance;

	private boolean isProcessInBackground;

	public WlmApplication() {
		// Assigned in the constructor, before onCreate, so static helpers called during
		// super.onCreate already see the instance.
		sInstance = this;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// Set this application as the default handler for uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(this);

		// Enable Strict Mode when configured
		StrictModeWrapper.enableDefaults(this);

		// Does current process is a sub-process?
		isProcessInBackground = Utils.isProcessInBackground(this);
		// The process kind is determined first because preference initialization and the
		// Live/main-process branch below both depend on it.
		Logging.i("New application process launched. Is sub-process?",
				isProcessInBackground);

		// Initialize application preferences before starting any process
		AbstractPreferencesManager.initPreferenceManager(this,
				isProcessInBackground);

		// Force state to unknown at application start up
		StickyStateHelper.clearStateBroadcasts();

		// Update dynamic values
		UIUtils.setDefaultTextSize();

		// Live authentication SDK
		if (isProcessInBackground) {
			// Part to be done in sub-process
			initLiveAuthClient();
		} else {
			// Parts to be done in main process
			FragmentManager.enableDebugLogging(false);
			// Clearing the status broadcasts and setting up sounds run off the main thread, so
			// their completion is not ordered with the rest of onCreate.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected final Void doInBackground(Void... params) {
					// Erase old status broadcast
					StickyStateHelper.clearStatusBroadcasts();

					Utils.setupSounds();
					return null;
				}
			}.execute();
		}

		// Keep synchronization session up to date
		getContentResolver().registerContentObserver(ProviderConstants.CONTENT_URI_SESSION, true,
				new OAuthSessionManager(new Handler()));
	}

	public final boolean isProcessInBackground() {
		return isProcessInBackground;
	}

	public static final WlmApplication getInstance() {
		return sInstance;
	}

	/**
	 * These static getters all dereference sInstance and throw NullPointerException if called
	 * before the application object exists.
	 */
	public static Resources getR() {
		return sInstance.getResources();
	}

	public static final ContentResolver getResolver() {
		return sInstance.getContentResolver();
	}

	public static final String getStr(int key) {
		return sInstance.getString(key);
	}

	public static final String getStr(int key, Object... params) {
		return sInstance.getString(key, params);
	}

	public static final boolean getBoolean(int key) {
		return sInstance.getResources().getBoolean(key);
	}

	public static final int getInteger(int key) {
		return sInstance.getResources().getInteger(key);
	}

	public static final Handler getHandler() {
		return Utils.getMainThreadHandler();
	}

	private static BackupManager sBackupManager;

	public static BackupManager getBackupManager() {
		// Created on the first call with this application and reused afterwards.
		if (null == sBackupManager) {
			sBackupManager = new BackupManager(sInstance);
		}
		return sBackupManager;
	}

	@Override
	public Intent registerReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// The receiver is recorded before delegating, so unregisterAllReceivers can reach it. The
		// platform's return value is passed through unchanged.
		RECEIVERS.add(receiver);
		return super.registerReceiver(receiver, filter);
	}

	@Override
	public final void unregisterReceiver(BroadcastReceiver receiver) {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is swallowed. A repeated call is therefore harmless, and the receiver leaves the set
		// either way.
		if (null != receiver) {
			try {
				super.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
			}
		}
		RECEIVERS.remove(receiver);
	}

	public void unregisterAllReceivers() {
		synchronized (RECEIVERS) {
			Logging.w("unregistering", RECEIVERS.size(), "receivers");
			for (BroadcastReceiver receiver : RECEIVERS) {
				try {
					// This calls super directly rather than this.unregisterReceiver, so the set is
					// not modified while being iterated. The set is cleared once, after the loop.
					super.unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
				}
			}
			RECEIVERS.clear();
		}
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable e) {
		// The crash file is written and the active chat flag cleared before handing off, since the
		// default handler normally ends the process.
		Utils.dumpExceptionFile(thread, e, "ForceClose");

		// remove any active chat flag
		DbUtils.removeActiveChatFlag();

		// call original handler for closing process
		DEFAULT_UEH.uncaughtException(thread, e);
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		// Reports a "low_memory" error event through the Capptain agent with no extra data.
		CapptainAgent.getInstance(this).sendError("low_memory", null);
	}

	/**
	 * Manage action to do when a preference value is changed.
	 * 
	 * @param key
	 *            Preference key.
	 */
	public static void onSharedPreferenceChanged(String key) {
		// The key is compared against the preference key strings from resources. A key matching
		// neither, including null, changes nothing.
		if (getStr(R.string.preference_general_textsize_k).equals(key)) {
			UIUtils.setDefaultTextSize();
		} else if (getStr(R.string.preference_adpush_activated_k).equals(key)) {
			// Enable or disable ad push when this setting is changed
			AdsManager.getInstance().connect();
		}
	}
}
