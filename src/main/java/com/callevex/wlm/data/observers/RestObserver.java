/*
 * Turns change notifications on two connection URIs into a state for the messenger screen's "rest"
 * spinner. A change on the active URI shows the spinner as busy, and a change on the inactive URI
 * shows it as idle. Both observers are registered when the object is built and stay registered
 * until unregister is called.
 */
package com.callevex.wlm.data.observers;

import android.content.ContentResolver;
import android.database.ContentObserver;

import com.callevex.wlm.net.restClient.ConnectionManager;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.utilities.Utils;

public final class RestObserver
{
	private final ContentObserver mActiveObserver = new ContentObserver( Utils.getMainThreadHandler( ) )
		{
			@Override
			public final void onChange( final boolean selfChange )
			{
				mActivity.updateSpinner( "rest", true );
			}
		};
	
	private final ContentObserver mInactiveObserver = new ContentObserver( Utils.getMainThreadHandler( ) )
		{
			@Override
			public final void onChange( final boolean selfChange )
			{
				mActivity.updateSpinner( "rest", false );
			}
		};
	
	private final MessengerActivity mActivity;
	private final ContentResolver mResolver;
	
	public RestObserver( final MessengerActivity activity )
	{
		mActivity = activity;
		mResolver = activity.getContentResolver( );
		// notifyForDescendants is false, so only a change on exactly these URIs triggers a
		// callback.
		mResolver.registerContentObserver( ConnectionManager.NOTIF_URI_ACTIVE, false, mActiveObserver );
		mResolver.registerContentObserver( ConnectionManager.NOTIF_URI_INACTIVE, false, mInactiveObserver );
	}
	
	public final void unregister( )
	{
		mResolver.unregisterContentObserver( mActiveObserver );
		mResolver.unregisterContentObserver( mInactiveObserver );
	}
}
