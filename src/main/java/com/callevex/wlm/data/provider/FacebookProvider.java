/*
 * Exposes the FACEBOOK table through a ContentProvider with one URI path. Each operation maps the
 * matcher code to a dbTables entry, acts only on FACEBOOK, and otherwise throws
 * IllegalArgumentException. Only update and bulkInsert notify observers: query sets no
 * notification URI, and insert and delete do not notify. bulkInsert turns a batch into per-entry
 * upserts inside one transaction.
 */
package com.callevex.wlm.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public final class FacebookProvider extends ContentProvider
{
	private transient FacebookDataBaseHelper mDbHelper;
	private transient UriMatcher mUriMatcher;
	
	@Override
	public final boolean onCreate( )
	{
		mDbHelper = new FacebookDataBaseHelper( getContext( ) );
		mUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
		mUriMatcher.addURI( ProviderConstants.CP_AUTHORITY_FACEBOOK, WLMTables.dbTables.FACEBOOK.name( ), WLMTables.dbTables.FACEBOOK.ordinal( ) );
		return true;
	}
	
	@Override
	public final Cursor query( final Uri uri, final String[ ] projection, final String selection, final String[ ] selectionArgs, final String sortOrder )
	{
		// The matcher code is an enum ordinal; any entry other than FACEBOOK falls out of the
		// switch into the exception below.
		final WLMTables.dbTables table = WLMTables.dbTables.valueOf( mUriMatcher.match( uri ) );
		switch( table )
		{
			case FACEBOOK:
				final SQLiteDatabase dbReadable = mDbHelper.getReadableDatabase( );
				return dbReadable.query( table.name( ), projection, selection, selectionArgs, null, null, sortOrder );
		}
		throw new IllegalArgumentException( "Unknown URL " + uri );
	}
	
	@Override
	public final String getType( final Uri uri )
	{
		return null;
	}
	
	@Override
	public final Uri insert( final Uri uri, final ContentValues initialValues )
	{
		final WLMTables.dbTables table = WLMTables.dbTables.valueOf( mUriMatcher.match( uri ) );
		switch( table )
		{
			case FACEBOOK:
				final long rowId = mDbHelper.getWritableDatabase( ).insert( table.name( ), null, initialValues );
				// SQLiteDatabase.insert returns -1 on failure, which is raised here as an
				// SQLException instead of being returned as a null URI.
				if( rowId < 0 )
				{
					throw new SQLException( "Failed to insert row into " + uri );
				}
				return ContentUris.withAppendedId( uri, rowId );
		}
		throw new IllegalArgumentException( "Unknown URL " + uri );
	}
	
	@Override
	public final int delete( final Uri uri, final String selection, final String[ ] selectionArgs )
	{
		final WLMTables.dbTables table = WLMTables.dbTables.valueOf( mUriMatcher.match( uri ) );
		switch( table )
		{
			case FACEBOOK:
				final SQLiteDatabase dbWritable = mDbHelper.getWritableDatabase( );
				return dbWritable.delete( table.name( ), selection, selectionArgs );
		}
		throw new IllegalArgumentException( "Unknown URL " + uri );
	}
	
	@Override
	public final int update( final Uri uri, final ContentValues values, final String selection, final String[ ] selectionArgs )
	{
		final WLMTables.dbTables table = WLMTables.dbTables.valueOf( mUriMatcher.match( uri ) );
		switch( table )
		{
			case FACEBOOK:
				final SQLiteDatabase dbWritable = mDbHelper.getWritableDatabase( );
				final int updateCount = dbWritable.update( table.name( ), values, selection, selectionArgs );
				if( updateCount > 0 )
				{
					getContext( ).getContentResolver( ).notifyChange( uri, null );
				}
				return updateCount;
		}
		throw new IllegalArgumentException( "Unknown URL " + uri );
	}
	
	@Override
	public final int bulkInsert( final Uri uri, final ContentValues[ ] values )
	{
		final WLMTables.dbTables table = WLMTables.dbTables.valueOf( mUriMatcher.match( uri ) );
		switch( table )
		{
			case FACEBOOK:
				// A null array is rejected before a transaction opens; null entries inside the
				// array are skipped.
				if( values == null )
				{
					throw new IllegalArgumentException( "Invalid content values param" );
				}
				int count = 0;
				final String name = table.name( );
				final SQLiteDatabase dbWritable = mDbHelper.getWritableDatabase( );
				try
				{
					// One transaction covers the whole batch, so an exception from any entry
					// leaves the transaction unmarked and endTransaction rolls all of it back.
					dbWritable.beginTransaction( );
					for( ContentValues cv : values )
					{
						if( cv != null )
						{
							long updated = 0;
							String where = null;
							String[ ] whereArgs = null;
							// When both owner and access_token are present, the row is matched by
							// access_token, which a following insert stores with the row. Without
							// both, no row is matched and the entry is inserted.
							if( cv.containsKey( "owner" ) && cv.containsKey( "access_token" ) )
							{
								where = "access_token" + " = ?";
								whereArgs = new String[ ] { cv.getAsString( "access_token" ) };
							}
							// Update the existing row first, insert only when nothing was updated
							if( where != null )
							{
								updated = dbWritable.update( name, cv, where, whereArgs );
							}
							// Example: an entry with owner and access_token that matches a row is
							// updated, giving count 1, and an entry lacking owner is then
							// inserted, giving count 2. An entry whose update touches no row falls
							// through to insert.
							if( updated != 0 )
							{
								count++;
								continue;
							}
							else if( 0 < dbWritable.insert( name, null, cv ) )
							{
								count++;
							}
						}
					}
					// With count 0 the transaction is not marked successful, so endTransaction
					// rolls it back and no notification is sent.
					if( count > 0 )
					{
						dbWritable.setTransactionSuccessful( );
						getContext( ).getContentResolver( ).notifyChange( uri, null );
					}
				}
				finally
				{
					dbWritable.endTransaction( );
				}
				// count is the number of entries updated or inserted, not the number of rows each
				// update changed.
				return count;
		}
		throw new IllegalArgumentException( "Unknown URL " + uri );
	}
}
