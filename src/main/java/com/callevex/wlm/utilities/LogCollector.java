package com.callevex.wlm.utilities;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.callevex.wlm.data.provider.ProviderConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Runs logcat once per call and keeps the lines in mLastLogs. It can then mail them with device
 * info, a dump of the session table and a zipped copy. Each collection replaces the lines of the
 * previous one.
 */
public final class LogCollector {
	private static final String LOG_TAG = "LogCollector";
	/** The file provider that lends the zipped logs to the mail app (res/xml/log_paths.xml). */
	private static final String LOGS_AUTHORITY = "com.callevex.wlm.provider.logs";

	/** Regular expression to match entries in /proc/version. */
	private static final String PROC_VERSION_REGEX =
	    "\\w+\\s+" + /* ignore: Linux */
	    "\\w+\\s+" + /* ignore: version */
	    "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
	    "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
	    "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
	    "([^\\s]+)\\s+" + /* group 3: #26 */
	    "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
	    "(.+)"; /* group 4: date */

	private final static String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String[] LOG_BUFFERS = new String[] { "main", "events", "radio" };
	
	private final Context mContext;
	
	private final Pattern mPattern;
	private final SharedPreferences mPrefs;
	
	private final List<String> mLastLogs = new ArrayList<String>();
	
	
	/**
	 * The activity is kept in a static field, so newInstance must run before the dialog is
	 * created, and the last activity passed is the one used. The dialog cannot be cancelled; it
	 * stays until collect dismisses it by tag.
	 */
	public final static class ProgressFragmentDialog extends DialogFragment {
		private static FragmentActivity sActivity;
		
		public static final ProgressFragmentDialog newInstance(FragmentActivity aActivity) {
			sActivity = aActivity;
			return new ProgressFragmentDialog();
		}

		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProgressDialog dialog = new ProgressDialog(sActivity);
			dialog.setMessage("Collecting system logs\u00ef\u00bf\u00bd");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return dialog;
		}
	}

	
	public LogCollector(final Context aContext) {
		mContext = aContext;
		// Dots are escaped so the package name matches literally, e.g. "com.callevex.wlm" becomes
		// "com\.callevex\.wlm". Group 1 is everything before the AndroidRuntime tag; with the "time"
		// format that is the timestamp, which keys each crash line.
		final String wordsEnclosedWithDots = aContext.getPackageName().replace(".", "\\.");
		mPattern = Pattern.compile(String.format(
        "(.*)E\\/AndroidRuntime\\(\\s*\\d+\\)\\:\\s*at\\s%s.*", wordsEnclosedWithDots));
		// This private file holds one boolean per crash line prefix already reported, and it gains
		// an entry for every new one.
		mPrefs = mContext.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
	}
	
	/**
	 * Builds "logcat -d -v <format> (-b <buffer>)... <filters>"; -d dumps and exits, so the read
	 * ends. Example: (null, null, {"*:W"}) runs "logcat -d -v time -b main -b events -b radio
	 * *:W".
	 */
	private final void collectLog(String aFormat, String[] aBuffers, String[] aFilterSpecs) {
		// Cleared first so that a failed run leaves the list empty, which callers read as nothing
		// collected.
		mLastLogs.clear();
		
		final List<String> logArguments = new ArrayList<String>();
		
		// Formatting option for printing each message: brief, long...
		if (TextUtils.isEmpty(aFormat)) {
			aFormat = "time";
		}

		logArguments.add("-v");
		logArguments.add(aFormat);

		// Must always specify log buffers to read (default values otherwise)
		if ((aBuffers == null) || (aBuffers.length == 0)) {
			aBuffers = LOG_BUFFERS;
		}

		for (String buffer : aBuffers) {
			logArguments.add("-b");
			logArguments.add(buffer);
		}

		// Append filter specification if present
		if ((aFilterSpecs != null) && (aFilterSpecs.length != 0)) {
			for (String filter : aFilterSpecs) {
				// TODO: Validate spec format (String: "tag[:priority]")
				logArguments.add(filter);
			}
		}

		InputStream logcatStream = null;
		
		try {
			// Build the array expected by logcat
			final List<String> logcatCommands = new ArrayList<String>();
			logcatCommands.add("logcat");
			logcatCommands.add("-d");
			logcatCommands.addAll(logArguments);
			logcatStream = Runtime.getRuntime().exec(logcatCommands.toArray(new String[]{})).getInputStream();
			mLastLogs.addAll(IOUtils.readLines(logcatStream, "UTF-8"));
		} catch (Throwable tw) {
			Log.w(LOG_TAG,
			    String.format("collectAndSendLog failed - format:%s, buffers:%s, filterSpecs:%s", aFormat, aBuffers, aFilterSpecs),
			    tw);
			Utils.getMainThreadHandler().post(
				new DisplayToast("Reading low-level system log has failed.",
				                 Log.getStackTraceString(tw),
				                 mContext));
		} finally {
			clearLog();
			IOUtils.closeQuietly(logcatStream);
		}
	}

	private final void clearLog() {
		// Does nothing.
	}

	/**
	 * Checks the warning logs for force closes of this app that have not been reported yet.
	 * @return True if a new force close has been detected.
	 */
	public final boolean hasForceCloseHappened() {
		final String[] WARNING_LOG_LEVELS = new String[]{"*:W"};
		collectLog(null, null, WARNING_LOG_LEVELS);
		if (!mLastLogs.isEmpty()) {
			boolean eventWritten = false;

			// N counts down while i counts up, so the lines are visited in log order.
			for (int i = 0, N = mLastLogs.size(); --N >= 0;) {
				final Matcher matcher = mPattern.matcher(mLastLogs.get(i++));
				if (matcher.matches()) {
					// Remember each reported line prefix so it is only detected once.
					final String key = matcher.group(1);
					if (!mPrefs.getBoolean(key, false)) {
						eventWritten = true;
						// Committed synchronously, so a repeated call over the same log sees the
						// key and reports false.
						mPrefs.edit().putBoolean(key, true).commit();
					}
				}
			}

			return eventWritten;
		}

		return false;
	}
	
	private final String collectPhoneInfo() {
		return String.format("Carrier:%s\nModel:%s\nFirmware:%s\nKernel version:%s\nApp version:%s\n",
			Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, getFormattedKernelVersion(), getVersionNumber());
	}

	private final String getVersionNumber() {
		String version = "?";
		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			Log.w(LOG_TAG, ex);
		}
		return version;
	}

	private final String getFormattedKernelVersion() {
		final String UNAVAILABLE = "Unavailable";

		try {
			// Only the first line is read. An empty file gives null, and the matcher then throws,
			// which ends in "Unavailable" below.
			final BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/version"), 256);
	
			String procVersionStr;
			try {
				procVersionStr = bufferedReader.readLine();
			} finally {
				IOUtils.closeQuietly(bufferedReader);
			}
	
			final Pattern p = Pattern.compile(PROC_VERSION_REGEX);
			final Matcher m = p.matcher(procVersionStr);
	
			if (!m.matches()) {
				Log.i(LOG_TAG, String.format("Regex did not match on /proc/version: %s", procVersionStr));
				return UNAVAILABLE;
			} else if (m.groupCount() < 4) {
				Log.i(LOG_TAG, String.format("Regex match on /proc/version only returned %d groups", m.groupCount()));
				return UNAVAILABLE;
			}
	
			return new StringBuilder(m.group(1)).append('\n')
				.append(m.group(2)).append(' ').append(m.group(3)).append('\n')
				.append(m.group(4)).toString();
	
		} catch (Exception ex) {
			Log.w(LOG_TAG, "Exception when getting kernel version for Device Info screen", ex);
	
			return UNAVAILABLE;
		}
	}

	/**
	 * Shows the spinner, dumps the default buffers without filters, and always tries to dismiss
	 * the spinner, even when collection throws. It returns true when at least one line was read.
	 */
	public final boolean collect(final FragmentActivity aMyActivity) {
		try {
			mLastLogs.clear();
			if (aMyActivity != null) {
				ProgressFragmentDialog.newInstance(aMyActivity)
				    .show(aMyActivity.getSupportFragmentManager(), "collect_dialog");
				// show only queues the transaction: run it now, so the lookup below finds the dialog
				aMyActivity.getSupportFragmentManager().executePendingTransactions();
			}
			collectLog(null, null, null);
			return (!mLastLogs.isEmpty());
		} finally {
			if (aMyActivity != null) {
				final Fragment frag =
				    aMyActivity.getSupportFragmentManager().findFragmentByTag("collect_dialog");
				if (frag instanceof DialogFragment) {
					((DialogFragment) frag).dismiss();
				}
			}
		}
	}

	public final void sendLog(final String aSubject) {
		sendLog("reports@mail.example", aSubject);
	}

	public final void sendLog(final String aEmail, final String aSubject) {
		// Nothing is sent without a recipient or collected lines, so collect must run first.
		if (TextUtils.isEmpty(aEmail) || mLastLogs.isEmpty()) {
			return;
		}

		// Collect Phone info
		final StringBuffer body = new StringBuffer(collectPhoneInfo());

		// The session dump is optional; any failure, including a null cursor at close, leaves the
		// body without it.
		try {
			final Cursor session =
			    mContext.getContentResolver().query(
					ProviderConstants.CONTENT_URI_SESSION, null, null, null, null);
			body.append("\nData:").append(LINE_SEPARATOR)
				    .append(DatabaseUtils.dumpCursorToString(session))
				    .append(LINE_SEPARATOR);
			session.close();
		} catch (Throwable ign) {
			// No need for logging, this piece of code must not break the app.
		}

		// Append the collected log lines
		for (int i = 0, N = mLastLogs.size(); --N >= 0;) {
			body.append(LINE_SEPARATOR).append(mLastLogs.get(i++));
		}

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { aEmail });
		// NEW_TASK is needed because mContext need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if (!TextUtils.isEmpty(aSubject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
		}

		// Order matters: addZipFile replaces EXTRA_TEXT with the full body whenever no zip is
		// attached, overriding the app list.
		listRunningApps(intent);
		addZipFile(body.toString(), intent);
		
		try {
			mContext.startActivity(intent);
		} catch (Exception exc) {
			Log.w(LOG_TAG, exc);
			Utils.getMainThreadHandler().post(
				new DisplayToast("No email clients installed.",
				                 Log.getStackTraceString(exc),
				                 mContext));
		}
	}
	
	/**
	 * When the process list is null or reading it fails, EXTRA_TEXT is left unset.
	 */
	private final void listRunningApps(final Intent aIntent) {
		try {
			// Collect all running apps
			final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
			if (appProcesses == null) {
				return;
			}

			final StringBuilder sb = new StringBuilder("Running applications:");
			for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcesses) {
				sb.append('\n').append(runningAppProcessInfo.processName);
			}
			aIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		} catch (Throwable tw) {
			Log.w(LOG_TAG, "List all running apps failed", tw);
		}
	}
	
	/**
	 * Writes the body as SystemLog.txt inside a zip in the app's own cache and attaches it through
	 * the logs provider, with a read grant for the mail app. If storage is unmounted or any step
	 * fails, the body goes inline as EXTRA_TEXT instead.
	 */
	private final void addZipFile(String aBody, final Intent aIntent) {
		ZipOutputStream zos = null;

		try {
			// Create a zip with the text file
			if (Utils.isExternalStorageMounted()) {
				final File file = new File(new File(mContext.getCacheDir(), "logs"), Utils
					.createFileNameOnDate(0, "zip"));
				file.getParentFile().mkdirs();
				// This only deletes at VM exit; the timed delete below is the normal cleanup.
				file.deleteOnExit();

				zos = new ZipOutputStream(new FileOutputStream(file));
				final String logFileName = "SystemLog.txt";

				zos.putNextEntry(new ZipEntry(logFileName));
				IOUtils.write(aBody, zos, "UTF-8");
				zos.closeEntry();

				aIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, LOGS_AUTHORITY, file));
				aIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// Automatically delete log after 15 minutes
				Utils.getMainThreadHandler().postDelayed(new Runnable() {
					@Override
					public final void run() {
						try {
							boolean deleted = true;
							if (file.exists()) {
								deleted = file.delete();
							}
							Log.i(LOG_TAG, String.format("File: %s has been deleted: %B", file, deleted));
						} catch (Exception exc) {
							Log.w(LOG_TAG, String.format("Can't automatically delete file: %s", file),exc);
							if ((file != null) && file.exists()) {
								Utils.getMainThreadHandler().post(
									new DisplayToast("You must manually delete file:",
									                 file.toString(),
									                 mContext));
							}
						}
					}
				}, 15 * DateUtils.MINUTE_IN_MILLIS);
			} else {
				// SDCard is not mounted, include the whole body in the email
				aIntent.putExtra(Intent.EXTRA_TEXT, aBody);
			}
		} catch (Exception exc) {
			Log.w(LOG_TAG, "ZIP low-level system log has failed", exc);
			Utils.getMainThreadHandler().post(
				new DisplayToast("ZIP low-level system log has failed.",
				                 Log.getStackTraceString(exc),
				                 mContext));
			aIntent.putExtra(Intent.EXTRA_TEXT, aBody);
		} finally {
			// Closing finishes the zip before sendLog starts the intent. When no stream was
			// opened, zos is still null here.
			IOUtils.closeQuietly(zos);
		}
	}
}
