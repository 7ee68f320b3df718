/*
 * Builds an in-memory chat database, because a null name makes SQLiteOpenHelper keep it in memory.
 * The database holds the CHAT, MESSAGE and SEND_FILE tables and an UNREAD_COUNTERS view over
 * MESSAGE.
 */
package com.callevex.wlm.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.utilities.Logging;

public final class ChatDatabaseHelper extends AbstractSQLiteOpenHelper
{
	
	public ChatDatabaseHelper( )
	{
		super( WlmApplication.getInstance( ), null, 67 );
	}
	
	@Override
	public void onCreate( final SQLiteDatabase db )
	{
		createTable( db, WLMTables.dbTables.CHAT );
		createTable( db, WLMTables.dbTables.MESSAGE );
		createTable( db, WLMTables.dbTables.SEND_FILE );
		// The view gives one row per buddy, with a chat_id and the count of that buddy's MESSAGE
		// rows whose incoming is 1.
		db.execSQL( "CREATE VIEW "
		+WLMTables.dbViews.UNREAD_COUNTERS.name()
				+ " AS "
				+ " SELECT DISTINCT "
				+ "buddy"
				+ " , "
				+ "chat_id"
				+ " , "
				+ "COUNT(*) AS count FROM "
				+ WLMTables.dbTables.MESSAGE.name()
				+ " WHERE "
				+ "incoming"
				+ " = " + 1
				+ " "
				+ " GROUP BY " + "buddy" );
		final ContentValues cv = new ContentValues( 1 );
		cv.put( "_id", System.currentTimeMillis( ) );
		db.insert( WLMTables.dbTables.CHAT.name(), null, cv );
		// The where clause "1" matches every row, so CHAT is left empty again after the row
		// inserted above.
		db.delete( WLMTables.dbTables.CHAT.name(), "1", null );
		// Some performance updates
		try
		{
			db.rawQuery( "PRAGMA journal_mode=OFF;PRAGMA temp_store=MEMORY;PRAGMA locking_mode=NORMAL;PRAGMA synchronous=NORMAL;" , null).close();
		}
		catch( final Throwable t )
		{
			Logging.w( t );
		}
	}
	
	@Override
	public final void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion )
	{
	}
	
}
