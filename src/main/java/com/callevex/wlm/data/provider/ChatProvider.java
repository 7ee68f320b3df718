/*
 * Exposes the chat database through a ContentProvider. UriMatcher codes are WLMTables.dbTables
 * ordinals, so query, insert, delete and update turn a matched code back into a table name with
 * dbTables.valueOf. Queries register the cursor for the request URI, and writes call notifyChange
 * when they change rows. This tells open cursors and ContentObservers on those URIs to reload.
 */
package com.callevex.wlm.data.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.callevex.wlm.utilities.Logging;

public class ChatProvider extends ContentProvider
{
	
	/**
	 * The view has no dbTables entry, so it gets its own code one past _INVALID_'s ordinal, and
	 * query checks for that code before calling dbTables.valueOf.
	 */
	private static final int CODE_UNREAD_COUNTERS = WLMTables.dbTables._INVALID_.ordinal( ) + 1;
	private ChatDatabaseHelper mDbHelper;
	private UriMatcher mUriMatcher;
	private ContentResolver mContentResolver;
	
	@Override
	public boolean onCreate( )
	{
		mDbHelper = new ChatDatabaseHelper( );
		final String authority = ProviderConstants.CP_AUTHORITY_IMDB;
		mUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
		
		mUriMatcher.addURI( authority, WLMTables.dbTables.MESSAGE.name(), WLMTables.dbTables.MESSAGE.ordinal( ) );
		mUriMatcher.addURI( authority, WLMTables.dbTables.CHAT.name(), WLMTables.dbTables.CHAT.ordinal( ) );
		mUriMatcher.addURI( authority, WLMTables.dbTables.CHAT.name() + "/*", WLMTables.dbTables.CHAT.subOrdinal( 1 ) );
		mUriMatcher.addURI( authority, WLMTables.dbTables.SEND_FILE.name(), WLMTables.dbTables.SEND_FILE.ordinal( ) );
		
		mUriMatcher.addURI( authority, WLMTables.dbViews.UNREAD_COUNTERS.name(), CODE_UNREAD_COUNTERS );
		
		mContentResolver = getContext( ).getContentResolver( );
		return true;
	}
	
	@Override
	public Cursor query( final Uri uri, final String[ ] projection, final String selection, final String[ ] selectionArgs, final String sortOrder )
	{
		Cursor c = null;
		final int code = mUriMatcher.match( uri );
		// UriMatcher.match returns NO_MATCH (-1) for an unknown URI, which skips the query and
		// returns a null cursor.
		if( code >= 0 )
		{
			final String tableName;
			if( code == CODE_UNREAD_COUNTERS )
			{
				tableName = WLMTables.dbViews.UNREAD_COUNTERS.name( );
			}
			else
			{
				tableName = WLMTables.dbTables.valueOf( code ).name( );
			}
			c = mDbHelper.getReadableDatabase( ).query( tableName, projection, selection, selectionArgs, null, null, sortOrder );
			// Ties the cursor to this URI so a later notifyChange on it marks the cursor's content
			// as changed.
			c.setNotificationUri( mContentResolver, uri );
		}
		return c;
	}
	
	@Override
	public String getType( final Uri uri )
	{
		return null;
	}
	
	@Override
	public Uri insert( final Uri uri, final ContentValues values )
	{
		Logging.markTime( );
		final Uri ret;
		final int code = mUriMatcher.match( uri );
		if( code < 0 )
		{
			Logging.e( "no match for", uri );
			ret = null;
		}
		else
		{
			final String table = WLMTables.dbTables.valueOf( code ).name( );
			long id = mDbHelper.getWritableDatabase( ).insert( table, null, values );
			if( id < 0 )
			{
				Logging.e( "could not insert\n", values.toString( ) , "\nin", uri );
				ret = null;
			}
			else
			{
				ret = ContentUris.withAppendedId( uri, id );
				// Notifies the row URI, for example .../MESSAGE/42 for id 42; observers of the
				// table URI hear it only if they registered with notifyForDescendants.
				mContentResolver.notifyChange( ret, null );
				Logging.timedInfo( "SQL INSERT id", id, "in", table, "& notifying", ret );
			}
		}
		return ret;
	}
	
	@Override
	public int delete( final Uri uri, final String selection, final String[ ] selectionArgs )
	{
		Logging.markTime( );
		final int n;
		final int code = mUriMatcher.match( uri );
		if( code < 0 )
		{
			n = 0;
		}
		else
		{
			final String table  = WLMTables.dbTables.valueOf( code ).name( );
			n = mDbHelper.getWritableDatabase( ).delete( table, selection, selectionArgs );
			// No notification is sent when nothing was deleted, so observers are not woken for a
			// no-op.
			if( n > 0 )
			{
				mContentResolver.notifyChange( uri, null );
				Logging.timedInfo( "deleted", n, "rows in", table , "& notifying", uri );
			}
		}
		return n;
	}
	
	@Override
	public int update( final Uri uri, final ContentValues values, final String selection, final String[ ] selectionArgs )
	{
		Logging.markTime( );
		final int n;
		final int code = mUriMatcher.match( uri );
		if( code < 0 )
		{
			n = 0;
		}
		else
		{
			final String table  = WLMTables.dbTables.valueOf( code ).name( );
			n = mDbHelper.getWritableDatabase( ).update( table, values, selection, selectionArgs );
			if( n > 0 )
			{
				// Notifies only when rows changed, but the update below is logged even when n is
				// 0.
				mContentResolver.notifyChange( uri, null );
			}
			Logging.timedInfo( "SQL has updated :", n, "line(s) in", table, "for", selection, "with", values );
		}
		return n;
	}
	
}
