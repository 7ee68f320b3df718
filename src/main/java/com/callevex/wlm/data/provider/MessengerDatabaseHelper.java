/*
 * Opens database.db at version 67 and builds one table for each valid WLMTables.dbTables entry,
 * plus unique lookup indexes. Any version change, up or down, goes through resetAll, which drops
 * every table and recreates it, so all stored data is lost.
 */
package com.callevex.wlm.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.callevex.wlm.utilities.Logging;

public final class MessengerDatabaseHelper extends AbstractSQLiteOpenHelper
{
	/**
	 * Shared with FacebookDataBaseHelper, which opens the same file, so raising it triggers the
	 * upgrade path of whichever helper opens the file first.
	 */
	protected static final transient int DATABASE_VERSION = 67;
	public static final transient String DATABASE_NAME = "database.db";
	
	MessengerDatabaseHelper( final Context context )
	{
		super( context, DATABASE_NAME, DATABASE_VERSION );
	}
	
	@Override
	public void onCreate( final SQLiteDatabase db )
	{
		for( final WLMTables.dbTables table : WLMTables.dbTables.values( ) )
		{
			createTable( db, table );
		}
		// Each index is unique, so a second MESSAGE row with the same _id and owner is rejected;
		// all tables are created first because the indexes need them.
		createIndex( db, WLMTables.dbTables.MESSAGE.name(), "_id", "owner" );
		createIndex( db, WLMTables.dbTables.CONTACT.name(), "user_id", "owner" );
		createIndex( db, WLMTables.dbTables.USER.name(), "id", "owner" );
		// Some performance updates
		try
		{
			db.rawQuery( "PRAGMA journal_mode=OFF;PRAGMA temp_store=MEMORY;PRAGMA locking_mode=NORMAL;PRAGMA synchronous=NORMAL;PRAGMA case_sensitive_like=false;" , null).close();
		}
		catch( final Throwable t )
		{
			Logging.w( t );
		}
	}
	
	@Override
	public final void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion )
	{
		Logging.w( "Upgrading database from version", oldVersion, "to", newVersion, "\nAll data will be destroyed..." );
		resetAll( db );
	}
	
	@Override
	public final void onDowngrade( final SQLiteDatabase db, final int oldVersion, final int newVersion )
	{
		onUpgrade( db, oldVersion, newVersion );
	}
	
	public final void resetAll( final SQLiteDatabase db )
	{
		Logging.e( ">>>>>>>>>>>>> DELETING DATABASES <<<<<<<<<<<<" );
		for( final WLMTables.dbTables table : WLMTables.dbTables.values( ) )
		{
			db.execSQL( "DROP TABLE IF EXISTS " + table.name( ) );
			Logging.e( "!>", table, "deleted..." );
		}
		Logging.e( "!> Will now recreate deleted databases." );
		onCreate( db );
	}
	
}
