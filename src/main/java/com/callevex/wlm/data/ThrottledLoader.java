/*
 * CursorLoader that delivers at most one reload per 330 ms and can also reload when an extra URI,
 * set through setMonitoringUri, changes. The extra observer is registered while loading is started
 * and removed when it stops.
 */
package com.callevex.wlm.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.CursorLoader;

// CursorLoader with an update throttle that can also watch an extra URI for changes
public class ThrottledLoader extends CursorLoader {

	private static final int DEFAULT_THROTTLE = 330;

	/**
	 * The Handler is bound to the thread that constructs the loader; each change calls
	 * onContentChanged, which the loader treats as a reload request.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	private ContentResolver mResolver;
	private Uri mUri;

	public ThrottledLoader(Context context) {
		super(context);
		setUpdateThrottle(DEFAULT_THROTTLE);
	}

	public ThrottledLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		setUpdateThrottle(DEFAULT_THROTTLE);
	}

	/**
	 * Call before loading starts: the observer is registered only in onStartLoading, not here.
	 */
	public void setMonitoringUri(Uri uri) {
		mUri = uri;
		mResolver = getContext().getContentResolver();
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		if (mUri != null) {
			// true also reports changes to URIs below mUri.
			mResolver.registerContentObserver(mUri, true, mObserver);
		}
	}

	@Override
	protected void onStopLoading() {
		// stopLoading clears the started flag before it calls this, so the flag is not asked here.
		if (mUri != null) {
			mResolver.unregisterContentObserver(mObserver);
		}
		super.onStopLoading();
	}

	@Override
	public void deliverResult(Cursor cursor) {
		// Exceptions from delivery are printed and dropped, so they do not reach the caller.
		try {
			super.deliverResult(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
