/*
 * Shared base for the app's SQLite helpers, giving subclasses static builders for CREATE TABLE,
 * unique index and DROP INDEX statements. The table overload reads column names and constraints
 * from a WLMTables.dbTables entry and passes them to the string overload, which runs the SQL. SQL
 * errors are logged and not rethrown, so a failed step leaves the schema partly built without
 * stopping onCreate.
 */
package com.callevex.wlm.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.callevex.wlm.utilities.Logging;

public abstract class AbstractSQLiteOpenHelper extends SQLiteOpenHelper
{
	public AbstractSQLiteOpenHelper( final Context context, final String name, final int version )
	{
		// A null factory means the default cursor factory. version is the schema version
		// that decides whether onCreate, onUpgrade or onDowngrade runs.
		super( context, name, null, version );
	}
	
	protected static final	void createTable( final SQLiteDatabase db, final String tableName, final String[] columns, final String[] columnsConstraints )
	{
		final StringBuilder createSqlString = new StringBuilder( 1024 ).append( "CREATE TABLE IF NOT EXISTS " ).append( tableName ).append( " ( " );
		for( int i = 0, n = columns.length; i < n; i++ )
		{
			// columns and columnsConstraints are paired by index; with {"_id","name"} and
			// {"INTEGER PRIMARY KEY","TEXT"} this builds "CREATE TABLE IF NOT EXISTS T ( _id
			// INTEGER PRIMARY KEY, name TEXT );".
			createSqlString.append( columns[ i ] ).append( ' ' ).append( columnsConstraints[ i ] ).append( ", " );
		}
		// Cuts the trailing ", " left by the last column, which assumes at least one column.
		createSqlString.setLength( createSqlString.length( ) - 2 );
		createSqlString.append( " );" );
		Logging.d( "SQL=", createSqlString.toString( ) );
		try
		{
			db.execSQL( createSqlString.toString( ) );
		}
		catch( final Exception e )
		{
			Logging.printException( e );
		}
	}
	
	protected static final	void createTable( final SQLiteDatabase db, final WLMTables.dbTables table )
	{
		if( !table.isValid( ) )
		{
			return;
		}
		final String tableName = table.name( );
		try
		{
			createTable( db, tableName, table.getColumns( ), table.getConstraints( ) );
		}
		catch( final Exception e )
		{
			// The inner overload already swallows SQL errors, so what reaches this block comes
			// from building the statement, such as a null columns array or a constraints array
			// shorter than columns; it is rethrown as an Error.
			throw new NoSuchFieldError( "columns or constraints missing for table " + tableName );
		}
	}
	
	protected static final	void createIndex( final SQLiteDatabase db, final String tableName, final String... tableColumn )
	{
		try
		{
			final String columns = TextUtils.join( ",", tableColumn );
			// Using a Hashcode to make a small name
			final String name = "LOOKUP_KEY" + ( tableName + columns ).hashCode( ) ;
			// Hyphen is an invalid character for an index name
			final String sqlCommand = "CREATE UNIQUE INDEX " + name.replace( '-', '_' ) + " ON " + tableName + "(" + columns + ");";
			// There is no IF NOT EXISTS, so calling this twice for the same table and columns
			// fails with a SQLiteException, which is only logged.
			db.execSQL( sqlCommand );
			Logging.i( "created SQL Index", sqlCommand );
		}
		catch( final SQLiteException e )
		{
			Logging.e( "create SQL Index ex=", e.toString( ) );
		}
	}
	
	protected static final	void dropIndex( final SQLiteDatabase db, final String tableName, final String indexName )
	{
		try
		{
			// SQLite names an index alone: DROP INDEX takes no table.
			db.execSQL( "DROP INDEX " + indexName + ";" );
		}
		catch( final SQLiteException e )
		{
			Logging.d( "create SQL Index ex=", e.toString( ) );
		}
	}
}
