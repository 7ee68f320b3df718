/*
 * Keeps the FACEBOOK table in the same database.db file and schema version as
 * MessengerDatabaseHelper. SQLiteOpenHelper runs onCreate only for a new file, so whichever helper
 * creates the file first decides which onCreate builds it.
 */
package com.callevex.wlm.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

public final class FacebookDataBaseHelper extends AbstractSQLiteOpenHelper
{
	public FacebookDataBaseHelper( final Context context )
	{
		super( context, MessengerDatabaseHelper.DATABASE_NAME, MessengerDatabaseHelper.DATABASE_VERSION );
	}
	
	@Override
	public final void onCreate( final SQLiteDatabase db )
	{
		createTable( db, WLMTables.dbTables.FACEBOOK );
		if( Utils.IS_HONEYCOMB )
		{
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
	}
	
	@Override
	public final void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion )
	{
		// An upgrade drops only the FACEBOOK table and rebuilds it, losing its rows.
		db.execSQL( "DROP TABLE IF EXISTS " + WLMTables.dbTables.FACEBOOK.name() );
		onCreate( db );
	}
}
