/*
 * Logging helpers that write a message to Android's log with the location of the code that asked
 * for it. println walks the current thread's stack to the first frame outside this class and drops
 * the message if that frame's file is filtered out. Otherwise it turns every argument into text in
 * one shared buffer under a lock, then sends the result to the Log method that matches the
 * priority. appendFixedWidth and extractRow turn cursor rows into text, either as fixed-width
 * columns or as one "name: value" line per column.
 */
package com.callevex.wlm.utilities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.test.suitebuilder.annotation.MediumTest;
import android.text.TextUtils;
import android.util.Log;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class Logging {
	/**
	 * Compared with each stack frame's class name, so frames that belong to this class are skipped
	 * and the caller's frame is the one reported.
	 */
	private static final String MY_NAME = Logging.class.getName();

	/** Used for debug and testing only! */
	private static final boolean DEBUG_MAIN_TOGGLE = WlmApplication.getBoolean(R.bool.debug_mode_enabled);
	public static final boolean DEBUG_MODE = false;

	/** Used for limiting the app debug to the given priority (VERBOSE, DEBUG, INFO, WARN, ASSERT, ERROR). */
	private static final int DEBUG_MIN_LEVEL = Log.VERBOSE;

	/**
	 * Used for the wildcard, allows only the matching filenames when not empty.
	 */
	public static final List<String> ALLOWED_FILENAMES = Arrays.asList(new String[0]);

	/**
	 * Used for filtering the given filenames during the stacktrace navigation.
	 */
	public static final List<String> FILTERED_FILENAMES = Arrays.asList(new String[0]);

	/**
	 * The tag for every line println writes, read from the app name resource when the class loads.
	 */
	public static final String DEBUG_TAG = WlmApplication.getStr(R.string.app_name);

	private static long sStartTime = 0;
	private static long sDeltaTime = sStartTime;
	/**
	 * Shared by all threads; println holds its lock while it clears, fills and reads it, so
	 * messages cannot mix.
	 */
	private final static StringBuffer sStringBuffer = new StringBuffer(1024);

	public static void printCallStack(final int aoffset, final Object... aData) {
	}

	/**
	 * A file is dropped if it is listed in FILTERED_FILENAMES, or if ALLOWED_FILENAMES is not
	 * empty and does not list it. With both lists empty, as here, nothing is dropped.
	 */
	private static final boolean filterOut(final String aFilename) {
		return FILTERED_FILENAMES.contains(aFilename) ||
			   (ALLOWED_FILENAMES.size() > 0 && !ALLOWED_FILENAMES.contains(aFilename));
	}

	private static final void println(final int aPriority, final Object... aData) {
		try {
			final Thread currentThread = Thread.currentThread();
			final StackTraceElement[] stackTrace = currentThread.getStackTrace();
			String logText;

			// The loop has no end test: it stops at the first frame outside this class. If no such
			// frame exists, indexing past the end throws, and the catch below ends the call
			// without logging.
			for (int i = 2;;) {	// 2 to avoid "getStackTrace()" & this method.
				final StackTraceElement element = stackTrace[i++];
				if (!MY_NAME.equals(element.getClassName())) {
					if (filterOut(element.getFileName())) {
						return;
					}

					synchronized (sStringBuffer) {
						sStringBuffer.setLength(0);
						sStringBuffer.append("at ").append(element).append(" ");

						// Object[] is tested before Iterable, and a Throwable prints its full
						// stack trace. Every argument, null included, is followed by one space.
						for (final Object data : aData) {
							if (data == null) {
								sStringBuffer.append("<null>");
							} else if (data instanceof Object[]) {
								sStringBuffer.append("(Object[]) ");
								sStringBuffer.append(TextUtils.join(", ", (Object[]) data));
							} else if (data instanceof int[]) {
								sStringBuffer.append("(int[]) ");
								sStringBuffer.append(Arrays.toString((int[]) data));
							} else if (data instanceof long[]) {
								sStringBuffer.append("(long[]) ");
								sStringBuffer.append(Arrays.toString((long[]) data));
							} else if (data instanceof Iterable) {
								sStringBuffer.append(TextUtils.join(", ", (Iterable<?>) data));
							} else if (data instanceof Throwable) {
								sStringBuffer.append(Log.getStackTraceString((Throwable) data));
							} else
								sStringBuffer.append(data.toString());
							sStringBuffer.append(" ");
						}
						logText = sStringBuffer.toString();
					}

					// Any priority not listed, VERBOSE included, falls to the default branch and
					// goes out at verbose level.
					switch (aPriority) {
						case Log.INFO:	 Log.i(DEBUG_TAG, logText);	break;
						case Log.WARN:	 Log.w(DEBUG_TAG, logText);	break;
						case Log.ERROR:	 Log.e(DEBUG_TAG, logText);	break;
						case Log.ASSERT: Log.wtf(DEBUG_TAG, logText);
							// also logged at debug level
						case Log.DEBUG:	 Log.d(DEBUG_TAG, logText);	break;
						default:
							Log.v(DEBUG_TAG, logText);
							break;
					}
					return;
				}
			}
		} catch (Exception exc) {
		}
	}

	public static final void v(final Object... aObjects) {
	}

	public static final void i(final Object... aObjects) {
	}

	public static final void w(final Object... aObjects) {
	}

	public static final void d(final Object... aObjects) {
	}

	public static final void e(final Object... aObjects) {
	}

	public static final void wtf(final Object... aObjects) {
	}

	public static final void markTime() {
	}

	public static final void timedInfo(final Object... aMessage) {
	}

	public static final void r(Object... aObjects) {
	}

	@MediumTest
	public static final void print(Intent aIntent) {
	}

	public static final void print(JSONObject aJson) {
	}

	public static final void print(Bundle aBundle) {
	}
	
	@MediumTest
	public static final void print(ContentValues aCV) {
	}

	@MediumTest
	public static final void print(Cursor aCursor) {
	}

	public static final void printAll(final Cursor aCursor, final int aMin,
			final int aMax, final boolean aVerbose) {
	}

	private static void appendFixedWidth(final StringBuilder aBuilder,
			final int aTargetCount, final Object... aValues) {
		// The target is measured from the builder's current end, so each column gets its own
		// width. Example: length 10 and width 5 give target 15; "S5:" plus "hello" reaches 18 and
		// is cut to "S5:he|".
		final int target = aTargetCount + aBuilder.length();

		for (final Object value : aValues) {
			aBuilder.append(value.toString());
		}

		// Pad with spaces, then cut to the target width
		if (aBuilder.length() < target) {
			// Padding by the full width always reaches the target, whatever was appended. Example:
			// "I:7" leaves the length at 13; five spaces make 18, which is cut to 15, giving "I:7"
			// followed by two spaces and "|".
			final char[] buffer = new char[aTargetCount];
			Arrays.fill(buffer, 0, aTargetCount, ' ');
			aBuilder.append(buffer, 0, aTargetCount);
		}

		aBuilder.setLength(target);
		aBuilder.append("|");
	}

	private static void extractRow(final StringBuilder aBuilder,
			final Cursor aCursor, final boolean aSingleLine, final int aLength) {
		String columnValue, columnTypeText;
		for (int j = 0, count = aCursor.getColumnCount(); j < count; ++j) {
			// A null value becomes the empty string, so later calls to length and to toString have
			// something to work on.
			columnValue = aCursor.getString(j);
			if (columnValue == null)
				columnValue = "";
			columnTypeText = "";
			// getType needs Honeycomb. A string carries its length, e.g. "S5:hello", and null shows
			// as empty.
			if (Utils.IS_HONEYCOMB)
				switch (aCursor.getType(j)) {
					case Cursor.FIELD_TYPE_NULL:
						columnTypeText = "N:";
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						columnTypeText = "I:";
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						columnTypeText = "F:";
						break;
					case Cursor.FIELD_TYPE_STRING:
						columnTypeText = "S" + columnValue.length() + ":";
						break;
					case Cursor.FIELD_TYPE_BLOB:
						columnTypeText = "B:";
						break;
					default:
						break;
				}
			// In single-line mode every column is cut or padded to aLength; otherwise each column
			// gets its own line with its name.
			if (aSingleLine)
				appendFixedWidth(aBuilder, aLength, columnTypeText, columnValue);
			else
				aBuilder.append("\n").append(aCursor.getColumnName(j))
						.append(": ").append(columnTypeText).append(columnValue.toString());
		}
	}

	public static final void printException(Throwable aException) {
	}

	public static final void notImplemented() {
	}

	public static final void notify(int aTimes, String aContentText) {
	}

	public static final void dumpFragment(Fragment aFragment) {
	}
}
