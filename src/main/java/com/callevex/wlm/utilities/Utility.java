package com.callevex.wlm.utilities;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.callevex.wlm.WlmApplication;

import java.io.File;

/**
 * Static helpers for the network state and for the name and size of shared content.
 */
public final class Utility {

	private Utility() {
	}

	/**
	 * The network counts as up only when the active network is CONNECTED; no active network
	 * counts as down.
	 */
	public static final boolean hasNetworkConnectivity() {
		final ConnectivityManager cm = (ConnectivityManager) WlmApplication.getInstance().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * The display name the provider gives, else the last path segment (a file:// uri). Empty when
	 * neither is known.
	 */
	public static final String getContentFileName(final Context context, final Uri uri) {
		String name = queryOpenable(context, uri, OpenableColumns.DISPLAY_NAME);
		if (TextUtils.isEmpty(name)) {
			name = uri.getLastPathSegment();
		}
		return name == null ? "" : name;
	}

	/**
	 * The extension with its leading dot: "a.tar.gz" gives ".gz", "a" gives "".
	 */
	public static final String getFilenameExtension(final String fileName) {
		final int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot);
	}

	/**
	 * The size in bytes the provider gives, else the length of a file:// uri's file. 0 or less when
	 * unknown.
	 */
	public static final long getContentFileSize(final Context context, final Uri uri) {
		final String size = queryOpenable(context, uri, OpenableColumns.SIZE);
		if (!TextUtils.isEmpty(size) && TextUtils.isDigitsOnly(size)) {
			return Long.parseLong(size);
		}
		return "file".equals(uri.getScheme()) ? new File(uri.getPath()).length() : -1;
	}

	// Reads one column of the uri's single row; null when the provider has no such row or column.
	private static final String queryOpenable(final Context context, final Uri uri, final String column) {
		String value = null;
		try {
			final Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && !cursor.isNull(0)) {
						value = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			// No provider for this uri (e.g. file://): the caller falls back to the path
			Logging.printException(e);
		}
		return value;
	}
}
