/*
 * Gathers static helpers used across the app: platform version flags, package and provider
 * lookups, crash logging, attachment checks, file and stream helpers, and task and thread
 * utilities. Crash handling is split between two calls that share the private "crash.log" file.
 * dumpExceptionFile formats the throwable with prepareException and writes one separator-delimited
 * record. sendCrashReportIfNeeded later reads that record, splits it into a Bundle for
 * WlmRestService and deletes the file. Attachments go through uploadFile, which fills an
 * UploadInfo via checkUploadInfos and then either shows an alert or starts the send service; the
 * allowed extension set and the main-thread Handler are static fields built lazily on first use.
 */
package com.callevex.wlm.utilities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.net.restClient.WlmRestService;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.widget.ChatComposer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

public final class Utils {
	// //////////////////////
	// Utils: for debugging
	private static final String startExceptionForDebug = "EXCEPTION---START---EXCEPTION\n";
	/**
	 * Together with the start marker, brackets the report when prepareException is called with
	 * application true; dumpExceptionFile passes false, so the crash log holds neither marker.
	 */
	private static final String endExceptionForDebug = "EXCEPTION---END---EXCEPTION";

	//
	// File Media Type
	//
	public static final transient int	MEDIA_TYPE_IMAGE										= 1;
	/**
	 * Type codes read by createFileNameOnDate to pick a file name prefix; any other value falls
	 * back to the generic "messenger_" prefix.
	 */
	public static final transient int	MEDIA_TYPE_VIDEO										= 2;
	public static final transient int	MEDIA_TYPE_AUDIO										= 3;

	// //////////////////////
	// Platform version checks
	//
	public static final boolean			IS_CUPCAKE												= Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE;
	/**
	 * Each flag is evaluated once when the class loads and is true on the named release and every
	 * later one, so IS_GINGERBREAD holds on API 9 and above.
	 */
	public static final boolean			IS_DONUT												= Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT;
	public static final boolean			IS_ECLAIR												= Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	public static final boolean			IS_ECLAIR2												= Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
	public static final boolean			IS_FROYO												= Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	public static final boolean			IS_GINGERBREAD											= Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	public static final boolean			IS_HONEYCOMB											= Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean			IS_ICS													= Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/**
	 * Upload limit in bytes, 5 * 1024 * 1024 = 5,242,880, compared with the content size in
	 * checkUploadInfos and formatted into the "too big" message.
	 */
	public static final int				MAX_ATTACHMENT_UPLOAD_SIZE								= 5 * 1024 * 1024;

	public static final String getManifestPackageName() {
		return WlmApplication.getInstance().getPackageName();
	}

	public static final PackageInfo getPackageInfo(int flags) throws NameNotFoundException {
		final WlmApplication application = WlmApplication.getInstance();

		// Looks up this app's own package; flags choose which extra sections are filled, such as
		// GET_PROVIDERS for the compat provider scan.
		return application.getPackageManager().getPackageInfo(application.getPackageName(), flags);
	}

	/**
	 * @return the content authority of the specified content provider class.
	 */
	public static final String getProviderAuthority(Class<? extends ContentProvider> cls) {
		// Picks the lookup by platform: a direct ComponentName query on API 9 and later, otherwise
		// a scan of the declared providers; both paths throw NoSuchElementException when no
		// authority is found.
		if (Utils.IS_GINGERBREAD) {
			return Utils.getProviderAuthorityModern(cls);
		} else {
			return Utils.getProviderAuthorityCompat(cls);
		}
	}

	// Only works on API 9+
	private static final String getProviderAuthorityModern(Class<? extends ContentProvider> cls) {
		try {
			final WlmApplication application = WlmApplication.getInstance();
			final PackageManager packageManager = application.getPackageManager();
			final ComponentName componentName = new ComponentName(application, cls);
			// The component is resolved against this application's package; a class not declared
			// as a provider raises NameNotFoundException, which falls through to the throw below.
			final ProviderInfo providerInfo = packageManager.getProviderInfo(componentName, 0);

			if (providerInfo.authority != null) {
				return providerInfo.authority;
			}
		} catch (NameNotFoundException e) {
		}

		throw new NoSuchElementException(cls.getName() + " is not defined in your Manifest");

	}

	private static final String getProviderAuthorityCompat(Class<? extends ContentProvider> cls) {
		final String className = cls.getName();

		try {
			// Only the providers section is requested; entries are matched by fully qualified
			// class name and the first match with a non-null authority wins.
			final ProviderInfo[] providers = Utils.getPackageInfo(PackageManager.GET_PROVIDERS).providers;
			ProviderInfo provider;
			for (int i = 0, n = providers.length; i < n; i++) {
				provider = providers[i];
				if (className.equals(provider.name) && (provider.authority != null)) { return provider.authority; }
			}
		} catch (NameNotFoundException e) {}

		throw new NoSuchElementException(className + " is not defined in your Manifest");
	}

	public static final boolean isProcessInBackground(Context context) {
		// Starts as true, so a pid missing from the list or any exception while querying reports
		// the process as background.
		boolean isInBackground = true;
		try {
			final int myPid = android.os.Process.myPid();

			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			final List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
			RunningAppProcessInfo runningAppProcessInfo;
			for (Iterator<RunningAppProcessInfo> iterator = runningAppProcesses.iterator(); iterator.hasNext();) {
				runningAppProcessInfo = iterator.next();
				// Only the entry for this process's own pid decides the result, and the loop stops
				// there.
				if (myPid == runningAppProcessInfo.pid) {
					// only the main process (no ':' suffix in its name) counts as foreground
					isInBackground = (runningAppProcessInfo.processName == null)
							|| (runningAppProcessInfo.processName.indexOf(':') >= 0);
					break;
				}
			}
		} catch (Exception e) {
			// on any failure the process is treated as being in background
		}

		return isInBackground;
	}

	public static final void setupSounds() {
		/******************************************************/
		/* Write new notification sound URI to preferences */
		/******************************************************/
		if (Utils.IS_FROYO) {
			// Only done once, while no sound is set yet
			if (PreferencesManager.getString(R.string.preference_notification_ringtone_k, 0) == null) {
				// A null preference means this setup has never run; the empty string written first
				// acts as a marker, so later calls skip this block whatever happens to the copy.
				InputStream is = null;
				OutputStream os = null;
				finish: {
					try {
						// No sound set yet, we just put our default sound
						PreferencesManager.write(R.string.preference_notification_ringtone_k, "");

						// The bundled raw sound is copied into the shared notifications directory
						// under a name from resources, overwriting any existing file because
						// openOutputStream opens without append.
						final File wlmNotifFile = new File(Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
								WlmApplication.getStr(R.string.mp3_newMessage));

						is = WlmApplication.getR().openRawResource(R.raw.wlm_sound_message);
						os = Utils.openOutputStream(wlmNotifFile);
						IOUtils.copy(is, os);
						// The scan runs asynchronously, and only its callback replaces the empty
						// marker with the content URI assigned by the media scanner, so the
						// preference stays empty until then.
						MediaScannerConnection.scanFile(WlmApplication.getInstance(),
								new String[] { wlmNotifFile.getPath() }, null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public final void onScanCompleted(String path, Uri uri) {
										Logging.i(path, "\n", uri.toString());
										PreferencesManager.write(R.string.preference_notification_ringtone_k,
												uri.toString());
									}
								});
					} catch (Exception ex) {
						Logging.printException(ex);
						// Leaves the labelled block after logging; the finally clause still closes
						// both streams.
						break finish;
					} finally {
						IOUtils.closeQuietly(is);
						IOUtils.closeQuietly(os);
					}
				}
			}
		}
	}

	/**
	 * Send an Intent to create a home shortcut
	 */
	public static final void setupHomeShortcut() {
		// Runs only while the preference check returns false.
		if (!PreferencesManager.checkHomeShortcut()) {
			final Context context = WlmApplication.getInstance();
			final Intent shortIntent = MessengerActivity.getLaunchIntent();
			final Intent homeIntent = new Intent();

			homeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortIntent);
			homeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_shortcut_name));
			homeIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context,
					R.drawable.ic_launcher));
			homeIntent.putExtra("duplicate", false);
			// The launcher install-shortcut broadcast; the shortcut intent placed in the extras
			// reopens MessengerActivity.
			homeIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			context.sendBroadcast(homeIntent);
		}
	}

	public static final String createFileNameOnDate(int type, String extension) {
		// The timestamp has one-second resolution, so two calls of the same type within one second
		// give the same name; MEDIA_TYPE_IMAGE with "jpg" yields "IMG_" plus the date plus ".jpg".
		final String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		switch (type) {
			case MEDIA_TYPE_IMAGE:
				return String.format("IMG_%s.%s", date, extension);
			case MEDIA_TYPE_VIDEO:
				return String.format("VID_%s.%s", date, extension);
			case MEDIA_TYPE_AUDIO:
				return String.format("SND_%s.%s", date, extension);
			default:
				return String.format("messenger_%s.%s", date, extension);
		}
	}

	public static final void streamToFile(InputStream inStream, File file) throws IOException, FileNotFoundException {
		// available() may be 0 before the first read (network streams), so it is not consulted:
		// the file is always created and the loop reads until end of stream.
		file.getParentFile().mkdirs();
		// The caller keeps ownership of inStream, which is never closed here; only the output
		// stream is closed in finally.
		final FileOutputStream out = new FileOutputStream(file); // throws
		// FileNotFoundException
		try {
			final byte[] buffer = new byte[16384];
			int read;
			// read returns -1 at end of stream, which ends the loop; a 0 return writes nothing and
			// reads again.
			while (0 <= (read = inStream.read(buffer))) {
				out.write(buffer, 0, read);
			}
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * The first line holds the timestamp, message, toString and class name, followed by the full
	 * trace and each cause in turn; with application true the text is wrapped in the debug
	 * markers.
	 */
	public static final StringBuffer prepareException(final Throwable exception, final boolean application) {
		final long localTimeMillis = System.currentTimeMillis();
		final StringBuffer sb = new StringBuffer(4096);

		if (application) {
			sb.append(startExceptionForDebug);
		}

		// Each %t conversion consumes its own argument, hence the same millis passed four times,
		// for date, time, milliseconds and zone offset.
		sb.append(String.format("%tF %tT.%tL %tz : %s", localTimeMillis, localTimeMillis, localTimeMillis,
				localTimeMillis, exception.getMessage()));
		sb.append(" : ").append(exception.toString());
		sb.append(" : ").append(exception.getClass().getName());
		sb.append('\n');
		appendTrace(sb, exception.getStackTrace(), 0, exception.getCause());

		if (application) {
			sb.append(endExceptionForDebug);
		}

		// Drops the unused part of the 4096-character initial capacity before the buffer is
		// returned.
		sb.trimToSize();

		return sb;
	}

	/**
	 * Appends one tab-indented "at" line per non-null frame from firstStackTraceElement on, then
	 * recurses with the cause's own frames, so the whole cause chain is printed until getCause
	 * returns null; a null stackTrace stops output, including any cause.
	 */
	private static final void appendTrace(final StringBuffer sb, final StackTraceElement[] stackTrace,
			final int firstStackTraceElement, final Throwable cause) {
		if (stackTrace != null) {
			final int len = stackTrace.length;
			StackTraceElement element;
			for (int i = firstStackTraceElement; i < len; ++i) {
				element = stackTrace[i];
				if (element != null) {
					final int lineNumber = element.getLineNumber();
					// "at" class "." method "(" file (":" line) or (native)
					// ")"
					sb.append("\t\tat ").append(element.getClassName()).append('.').append(element.getMethodName())
							.append('(');
					// StackTraceElement uses -2 as the line number of a native frame; any other
					// value, including -1 for unknown, is printed as file:line.
					if (-2 == lineNumber) { // NATIVE METHOD
						sb.append("Native Method");
					} else {
						sb.append(element.getFileName()).append(':').append(lineNumber);
					}
					sb.append(")\n");
				}
			}
			if (cause != null)
			{
				// The cause header carries only message and class name, unlike the top line, which
				// also includes toString.
				sb.append("Caused by : ").append(cause.getMessage()).append(" : ")
						.append(cause.getClass().getName()).append('\n');

				appendTrace(sb, cause.getStackTrace(), 0, cause.getCause());
			}
		}
	}

	private static final String	CRASH_LOG_FILE							= "crash.log";
	private static final char	CRASH_LOG_FILE_DATA_SEPARATOR			= '|';
	/**
	 * Regex form of the separator for String.split, where a bare "|" would be alternation between
	 * empty patterns.
	 */
	private static final String	CRASH_LOG_FILE_DATA_SEPARATOR_PATTERN	= "\\|";

	/**
	 * Bundle keys, paired with the split record fields in sendCrashReportIfNeeded rather than in
	 * declaration order.
	 */
	private static final String	KEY_CRASH_TYPE							= "CrashType";
	private static final String	KEY_DATE								= "Timestamp";
	private static final String	KEY_EXCEPTION_NAME						= "ExceptionName";
	private static final String	KEY_REPORT_CONTENT						= "report";
	private static final String	KEY_THREAD_NAME							= "ThreadName";

	/**
	 * Writes the crash details to the private crash log file, to be sent
	 * later by {@link #sendCrashReportIfNeeded()}.
	 * 
	 * @param thread
	 * @param throwable
	 * @param extraInfo
	 */
	public static final void dumpExceptionFile(Thread thread, Throwable throwable, String extraInfo) {
		FileOutputStream fout = null;
		try {
			final String date = String.valueOf(System.currentTimeMillis());
			final String threadName = thread.getName();
			final StringBuffer stringBuffer = prepareException(throwable, false);

			// MODE_PRIVATE without append replaces any earlier file, so only the most recent crash
			// record is kept until it is sent.
			fout = WlmApplication.getInstance().openFileOutput(CRASH_LOG_FILE, Context.MODE_PRIVATE);

			// DATA WRITTEN
			// Indexes
			// fields are separated with SEPARATOR, which is replaced in the
			// free text fields
			fout.write(extraInfo.replace(CRASH_LOG_FILE_DATA_SEPARATOR, '!').getBytes());
			// Record layout is extraInfo|millis|thread name|exception class|trace; free-text
			// fields get "|" replaced by "!", while the trace is written unchanged, which the
			// reader tolerates by splitting into at most five parts.
			fout.write(CRASH_LOG_FILE_DATA_SEPARATOR);
			// 1
			fout.write(date.getBytes());
			fout.write(CRASH_LOG_FILE_DATA_SEPARATOR);
			// 2
			fout.write(threadName.replace(CRASH_LOG_FILE_DATA_SEPARATOR, '!').getBytes());
			fout.write(CRASH_LOG_FILE_DATA_SEPARATOR);
			// 3
			fout.write(throwable.getClass().getName().getBytes());
			fout.write(CRASH_LOG_FILE_DATA_SEPARATOR);
			// 4
			fout.write(stringBuffer.toString().getBytes());
			fout.flush();

		} catch (Throwable t) {
			Logging.printException(t);
		} finally {
			IOUtils.closeQuietly(fout);
			// Placed in finally so the throwable reaches the system log even when writing the file
			// fails.
			Log.e(WlmApplication.getStr(R.string.app_name), "ForceClose", throwable);
		}
	}

	/**
	 * Reads the crash log file, if any, sends it to the server and deletes
	 * the file.
	 */
	public static final void sendCrashReportIfNeeded() {
		InputStream fin = null;
		try {
			// A missing file throws FileNotFoundException, which the empty catch swallows;
			// deleteFile below still runs.
			fin = WlmApplication.getInstance().openFileInput(CRASH_LOG_FILE);
			final String crashReport = IOUtils.toString(fin);

			if (!TextUtils.isEmpty(crashReport)) {
				final String trimReport = crashReport.trim();
				Logging.i(trimReport);

				// Limit 5 keeps any "|" inside the trace in the last field; a record with fewer
				// than five fields makes an index access throw, which is also swallowed.
				final String[] crashReportData = trimReport.split(CRASH_LOG_FILE_DATA_SEPARATOR_PATTERN, 5);
				final Bundle crashReportBundle = new Bundle(5);
				// Field 0 is the extraInfo text passed to dumpExceptionFile, stored under the
				// crash type key.
				crashReportBundle.putString(KEY_CRASH_TYPE, crashReportData[0]);
				crashReportBundle.putString(KEY_DATE, crashReportData[1]);
				crashReportBundle.putString(KEY_THREAD_NAME, crashReportData[2]);
				crashReportBundle.putString(KEY_EXCEPTION_NAME, crashReportData[3]);
				crashReportBundle.putString(KEY_REPORT_CONTENT, crashReportData[4]);
				Logging.print(crashReportBundle);

				WlmRestService.startService(WlmRestService.ACTION_REPORT_CRASH, null, crashReportBundle);
			}
		} catch (Throwable e) {} finally {
			IOUtils.closeQuietly(fin);
		}
		// Runs after every attempt, sent or not, so each record is processed at most once.
		WlmApplication.getInstance().deleteFile(CRASH_LOG_FILE);
	}

	public static final String getLocalIpAddress() {
		try {
			// Returns the first non-loopback address in enumeration order, which may be IPv4 or
			// IPv6, or null when there is none or the interfaces cannot be listed.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				final NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					final InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException e) {}
		return null;
	}

	public static final String getApplicationFullVersion() {
		try {
			final PackageInfo pInfo = getPackageInfo(0);

			if (pInfo != null) {
				final String version = pInfo.versionName;

				if (version != null) {
					// No separator is inserted, so versionName "1.2" with versionCode 15 yields
					// "1.215".
					return version.concat(String.valueOf(pInfo.versionCode));
				}
			}

		} catch (NameNotFoundException e) {}

		return null;
	}

	public static final String longArrayToString(long[] recipientsId) {
		// Joins ids with "|", so {7, 42} gives "7|42"; the array must be non-empty, since the
		// final step drops one character as the trailing separator.
		final StringBuilder stringBuilder = new StringBuilder(recipientsId.length * 16);

		for (int i = 0; i < recipientsId.length; ++i) {
			stringBuilder.append(recipientsId[i]).append('|');
		}

		stringBuilder.setLength(stringBuilder.length() - 1);
		return stringBuilder.toString();
	}

	/**
	 * Built on the first isAllowedExtension call and reused afterwards.
	 */
	private static TreeSet<String>	ALLOWED_SKYDRIVE_EXTENSIONS	= null;

	private static final boolean isAllowedExtension(String extension) {
		if (null == ALLOWED_SKYDRIVE_EXTENSIONS) {
			// Entries keep their leading dot and are compared case-sensitively, so lookups match
			// only in that exact form; entries repeated across groups collapse into one in the
			// TreeSet.
			final String[] extensions = new String[] {
					// videos
					".wmv", ".asf", ".wm", ".m2ts", ".m2t", ".mov", ".qt", ".avi", ".dvr-ms", ".wtv", ".mp4",
					".m4v", ".3gp", ".3g2", ".k3g", ".mpeg", ".mpg", ".mpe", ".m1v", ".mp2", ".mpv2", ".mod",
					".vob", ".mswmm", ".wlmp",
					// pictures
					".jpg", ".jpeg", ".jfif", ".jpe", ".tif", ".tiff", ".gif", ".bmp", ".dib", ".rle", ".ico",
					".icon", ".png", ".wdp",
					// docs
					".doc", ".docm", ".docx", ".dot", ".dotm", ".dotx", ".htm", ".mht", ".mhtml", ".pdf", ".rtf",
					".txt", ".wps", ".xml", ".xps",
					// sheets
					".csv", ".dif", ".pdf", ".prn", ".slk", ".txt", ".wb1", ".wb3 ", ".xla", ".xlam", ".xls",
					".xlsb", ".xlsm", ".xlsx", ".xlt", ".xltx", ".xltxm", ".xml", ".xps",
					// slides
					".emf", ".htm", ".html", ".mht", ".mhtml", ".pdf", ".pot", ".potm", ".potx", ".ppa", ".ppam",
					".pps", ".ppsm", ".ppsx", ".ppt", ".pptm", ".pptx", ".rtf", ".thmx", ".wmf", ".xps",
					// other accepted extensions
					".bmp", ".csv", ".dif", ".doc", ".emf", ".gif", ".htm", ".jpg", ".rtf", ".slk", ".txt",
					".wmf", ".xls", ".xls", };

			ALLOWED_SKYDRIVE_EXTENSIONS = new TreeSet<String>(Arrays.asList(extensions));
		}
		return ALLOWED_SKYDRIVE_EXTENSIONS.contains(extension);
	}

	/**
	 * Result holder for checkUploadInfos; abortUpload starts true, so every path that does not end
	 * with a positive size within the limit aborts, and abortReason stays null where no specific
	 * message applies.
	 */
	private static final class UploadInfo {
		String	fileName			= null;
		int		fileSize			= -1;
		boolean	abortUpload			= true;
		String	abortReason			= null;
	}

	/**
	 * Check if the file is legal and pack all the infos to fire the send intent
	 * 
	 * @param context
	 * @param mediaType
	 * @param uri
	 * @param bundle
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static final void uploadFile(final Context context, final int mediaType, final Uri uri, final Bundle bundle) {
		Logging.i("onGalleryActivityResult uri=", uri);
		final UploadInfo uploadInfo = new UploadInfo();
		checkUploadInfos(context, mediaType, uri, uploadInfo);

		// A null or empty abortReason, as for a null uri or a size of 0, falls back to the generic
		// "another issue" message.
		if (uploadInfo.abortUpload) {
			AlertDialog.Builder builder = null;
			// The themed Builder constructor exists only from API 11, hence the version check.
			if (Utils.IS_HONEYCOMB) {
				builder = new AlertDialog.Builder(context, R.style.DialogAlert_Light);
			} else {
				builder = new AlertDialog.Builder(context);
			}
			builder.setIcon(0);
			builder.setTitle(R.string.sendfiles_cancel_title);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setMessage(TextUtils.isEmpty(uploadInfo.abortReason) ? context
					.getString(R.string.sendfiles_cancel_filehasanotherissue) : uploadInfo.abortReason);
			builder.create().show();
		} else {
			// Size and cleaned file name travel in the caller's bundle to WlmRestService together
			// with the original uri.
			bundle.putInt("size", uploadInfo.fileSize);
			bundle.putString("file_name", uploadInfo.fileName);

			WlmRestService.startService(WlmRestService.ACTION_SEND_FILE, uri, bundle);
			Logging.i("Send Intent", uri, bundle);
		}
	}

	/**
	 * @param context
	 * @param mediaType
	 * @param uri
	 * @param uploadInfo
	 */
	private static final void checkUploadInfos(final Context context, final int mediaType, final Uri uri,
			UploadInfo uploadInfo) {
		if (uri != null) {
			uploadInfo.fileName = Utility.getContentFileName(context, uri);
			Logging.i("onGalleryActivityResult FileName=", uploadInfo.fileName);
			// Removes "/", "<", ">", ":", ";", "|", "*", "?", spaces and commas, so "my
			// photo?.jpg" becomes "myphoto.jpg".
			uploadInfo.fileName = uploadInfo.fileName.replaceAll("[/\\<>:;|*? ,]", "");

			// remove "." prefix (multi ex: (.tar.gz)) (hidden file as well)
			if ('.' == uploadInfo.fileName.charAt(0)) {
				// Only one leading dot is dropped, so ".hidden.txt" becomes "hidden.txt".
				uploadInfo.fileName = uploadInfo.fileName.substring(1); // only first
			}

			// A name ending in "." has an empty extension and is rejected as unsupported.
			if ('.' == uploadInfo.fileName.charAt(uploadInfo.fileName.length() - 1)) {
				uploadInfo.abortReason = context.getString(R.string.sendfiles_cancel_fileextensionnotsupported);
			} else {
				String extension = Utility.getFilenameExtension(uploadInfo.fileName);

				if (!isAllowedExtension(extension)) {
					uploadInfo.abortReason = context.getString(R.string.sendfiles_cancel_fileextensionnotsupported);
				} else {
					// Names of 248 or more characters are cut to 247 and the extension appended
					// again, so a 300-character name ending in ".pdf" becomes 247 characters plus
					// ".pdf", 251 in total.
					if (uploadInfo.fileName.length() >= 248) {
						if (extension.length() < 1) {
							extension = ChatComposer.getDefaultExtension(mediaType);
						}
						uploadInfo.fileName = uploadInfo.fileName.substring(0, 247) + extension;
					} else if (extension.length() < 1) {
						uploadInfo.fileName = uploadInfo.fileName + ChatComposer.getDefaultExtension(mediaType);
					}

					// Only a positive size no larger than the limit clears abortUpload; a size of
					// 0 or less aborts with the generic message.
					uploadInfo.fileSize = (int) Utility.getContentFileSize(context, uri);
					if (uploadInfo.fileSize > MAX_ATTACHMENT_UPLOAD_SIZE) {
						uploadInfo.abortReason = context.getString(R.string.sendfiles_cancel_fileistoobig,
								Formatter.formatFileSize(context, uploadInfo.fileSize),
								Formatter.formatFileSize(context, MAX_ATTACHMENT_UPLOAD_SIZE));
					} else if (uploadInfo.fileSize > 0) {
						uploadInfo.abortUpload = false;
					}
				}
			}
		}
	}

	// Lazily created handler bound to the main looper
	private static Handler	sMainThreadHandler	= null;

	public static final Handler getMainThreadHandler() {
		// Created on the first call and reused; the Handler posts to the main looper whatever
		// thread calls it.
		if (sMainThreadHandler == null) {
			sMainThreadHandler = new Handler(Looper.getMainLooper());
		}
		return sMainThreadHandler;
	}

	// ///////////////////////////////////////////////
	// IOUtils
	// ///////////////////////////////

	public static final FileInputStream openInputStream(final File file) throws IOException {
		// A missing path raises FileNotFoundException, and a directory or unreadable file raises
		// IOException, each before any stream is opened.
		if (file.exists()) {
			if (file.isDirectory()) { throw new IOException("File '" + file + "' exists but is a directory"); }
			if (file.canRead() == false) { throw new IOException("File '" + file + "' cannot be read"); }
		} else {
			throw new FileNotFoundException("File '" + file + "' does not exist");
		}
		return new FileInputStream(file);
	}

	public static final FileOutputStream openOutputStream(final File file) throws IOException {
		// Truncates an existing file rather than appending.
		return openOutputStream(file, false);
	}

	public static final FileOutputStream openOutputStream(final File file, final boolean append) throws IOException {
		if (file.exists()) {
			if (file.isDirectory()) { throw new IOException("File '" + file + "' exists but is a directory"); }
			if (file.canWrite() == false) { throw new IOException("File '" + file + "' cannot be written to"); }
		} else {
			final File parent = file.getParentFile();
			if (parent != null) {
				// mkdirs also returns false when the directory already exists, so isDirectory
				// decides whether that counts as a failure.
				if (!parent.mkdirs() && !parent.isDirectory()) { throw new IOException("Directory '" + parent
						+ "' could not be created"); }
			}
		}
		return new FileOutputStream(file, append);
	}

	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * @param directory
	 * @param filename
	 * @return The unique file or null if it could not be created.
	 * @throws IOException
	 */
	public static final File createUniqueFile(File directory, String filename) throws IOException {
		// DEFAULT uses File.createNewFile, which creates the file only when no file of that name
		// exists and reports the outcome.
		return createUniqueFileInternal(NewFileCreator.DEFAULT, directory, filename);
	}

	/**
	 * Lets createUniqueFileInternal run with another creator; DEFAULT delegates to
	 * File.createNewFile.
	 */
	static interface NewFileCreator {
		static final NewFileCreator	DEFAULT	= new NewFileCreator() {
												public final boolean createNewFile(final File file) throws IOException {
													return file.createNewFile();
												}
											};

		boolean createNewFile(File file) throws IOException;
	}

	/**
	 * @param creator
	 * @param directory
	 * @param filename
	 * @return The unique file or null if it could not be created.
	 * @throws IOException
	 */
	static final File createUniqueFileInternal(NewFileCreator creator, File directory, String filename)
			throws IOException {
		File file = new File(directory, filename);

		// If the plain name is taken, numbered names from 2 upward are tried with the counter
		// before the last dot: "photo.jpg" gives "photo-2.jpg", "photo-3.jpg", and "a.tar.gz"
		// gives "a.tar-2.gz"; a name without a dot gets the suffix at the end.
		if (false == creator.createNewFile(file)) {
			String format;
			final int index = filename.lastIndexOf('.');

			if (index != -1) {
				final String name = filename.substring(0, index);
				final String extension = filename.substring(index);
				format = name + "-%d" + extension;
			} else {
				format = filename + "-%d";
			}

			for (int i = 2; i < Integer.MAX_VALUE; ++i) {
				file = new File(directory, String.format(format, i));
				if (creator.createNewFile(file)) { return file; }
			}

			// Reached only after every counter below Integer.MAX_VALUE failed.
			return null;
		}

		return file;
	}

	// /////////////////////////
	public static final void cancelTaskInterrupt(final AsyncTask<?, ?, ?> task) {
		cancelTask(task, true);
	}

	public static final void cancelTask(final AsyncTask<?, ?, ?> task, final boolean interrupt) {
		if (task != null) {
			final AsyncTask.Status status = task.getStatus();
			// A finished task is left untouched; otherwise cancel is requested, interrupting the
			// running thread when interrupt is true.
			if (status != AsyncTask.Status.FINISHED) {
				task.cancel(interrupt);
			}
		}
	}

	public static HandlerThread startThread() {
		// The name is made distinct with the current millis; the thread has already started on
		// return, so its looper can be used, and the caller must quit it to end the thread.
		final HandlerThread thread = new HandlerThread("looperThread" + System.currentTimeMillis());
		thread.start();
		return thread;
	}

}
