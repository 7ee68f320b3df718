/*
 * Exposes the app's main SQLite database through a content provider: each URI under
 * CP_AUTHORITY_DB is matched to a dbTables constant, and that constant's name is used as the table
 * name for query, insert, update, delete and bulk inserts. onCreate must run first, because it
 * builds the database helper and URI matcher that every other method reads. Writes that change
 * rows notify observers of the request URI, and query registers its cursor on the request URI so
 * those notifications reach it. Bulk inserts run inside one transaction and either
 * update-or-insert by a unique key plus owner, or insert plainly.
 */
package com.callevex.wlm.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.callevex.wlm.data.provider.WLMTables.dbTables;
import com.callevex.wlm.utilities.Logging;

public class MessengerProvider extends ContentProvider {	
    
    /**
     * Tags passed first to the Logging calls so SQL traces share a common prefix and operation
     * name.
     */
    private static final String mSQL = "SQL";
    private static final String mUPD = "UPDATE";
    private static final String mINS = "INSERT";	
      
    /** The database helper. */
    private MessengerDatabaseHelper mDbHelper;
    /**
     * Maps request URIs to the integer codes registered in onCreate; every entry point turns the
     * code back into a dbTables constant with dbTables.valueOf.
     */
    private UriMatcher mUriMatcher;
    
    /**
     * @see android.content.ContentProvider#onCreate()
     */
	@Override
	public boolean onCreate() {		
		Logging.i("On Create of WLMProvider");		
        mDbHelper = new MessengerDatabaseHelper(getContext());
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.SESSION.name(), dbTables.SESSION.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.CONTACT.name(), dbTables.CONTACT.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.CONTACT.name()+"/*", dbTables.CONTACT.subOrdinal(1));
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.CONTACT.name()+"/ME/*", dbTables.CONTACT.subOrdinal(2));
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.CONTACT.name()+"/GROUP", dbTables.CONTACT.subOrdinal(3));
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.USER.name(), dbTables.USER.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.FOLDER.name(), dbTables.FOLDER.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.FILE.name(), dbTables.FILE.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.ALBUM.name(), dbTables.ALBUM.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.PHOTO.name(), dbTables.PHOTO.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.AUDIO.name(), dbTables.AUDIO.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.PHOTO_SIZE.name(), dbTables.PHOTO_SIZE.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.VIDEO.name(), dbTables.VIDEO.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.CHAT.name(), dbTables.CHAT.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.CHAT.name()+"/*", dbTables.CHAT.subOrdinal(1));
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.MESSAGE.name(), dbTables.MESSAGE.ordinal());
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.MESSAGE.name()+"/#", dbTables.MESSAGE.subOrdinal(1));
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.MESSAGE.name()+"/*", dbTables.MESSAGE.subOrdinal(2));
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.MESSAGE.name()+"/*/#", dbTables.MESSAGE.subOrdinal(3));
        mUriMatcher.addURI(ProviderConstants.CP_AUTHORITY_DB, dbTables.QUICK_ANSWER.name(), dbTables.QUICK_ANSWER.ordinal());
        // Reset is_chatting for all contacts
        ContentValues cv = new ContentValues(1);
        // The where clause "1" is true for every row in SQLite, so this update clears is_chatting
        // on all contacts each time the provider is created.
        cv.put("is_chatting", false);
        mDbHelper.getWritableDatabase().update(dbTables.CONTACT.name(), cv, "1", null);
        
        return true;
	}

	/**
     * @see android.content.ContentProvider#query(Uri, String[], String,
     *      String[], String)
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {

        final SQLiteQueryBuilder lQueryBuilder = new SQLiteQueryBuilder();
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Only the table is taken from the URI. Extra segments, such as the one after CONTACT/,
        // add no filter, so callers pass any restriction through selection.
        final dbTables table = dbTables.valueOf(mUriMatcher.match(uri));
        
        switch (table) {
        case MESSAGE :
        case USER :
        case AUDIO :
        case ALBUM :
        case VIDEO :        
        case FOLDER :
        case FILE :
        case PHOTO :
        case CONTACT :
        case PHOTO_SIZE :
        case CHAT :
       	case SESSION :
       	case QUICK_ANSWER :
       		// setTables takes the enum name verbatim, so each dbTables constant listed here must
       		// be spelled exactly like its SQLite table.
       		lQueryBuilder.setTables(table.name());
       		break;

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Grouping and having are null. The caller's projection, selection, arguments and sort
        // order go to SQLite unchanged.
        final Cursor lCursor = lQueryBuilder.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);
        // Registering the request URI lets this cursor hear later notifyChange calls on that URI
        // or its descendants, such as the row URIs that insert notifies.
        lCursor.setNotificationUri(getContext().getContentResolver(), uri);
        
        return lCursor;

    }

    /**
     * @see android.content.ContentProvider#insert(Uri, ContentValues)
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues initialValues) {
    	Logging.markTime();
        final dbTables table = dbTables.valueOf(mUriMatcher.match(uri));
        switch (table) {
        case ACTIVITY :
        case ALBUM :
        case FOLDER :
        case FILE :
        case PHOTO :
        case PHOTO_SIZE :
        case AUDIO :
        case VIDEO :
        case CHAT :
        case MESSAGE :
        case QUICK_ANSWER :
        // USER and CONTACT are not accepted by this method; bulkInsert writes them, keyed on id or
        // user_id.
        case SESSION : {
        	final SQLiteDatabase db = mDbHelper.getWritableDatabase();
            final long rowID = db.insert(table.name(), null, initialValues);            
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the negative id
            // is turned into an SQLException for the caller.
            if (rowID < 0) {
                throw new SQLException("Failed to insert row into " + table.name() + " for " + uri);
            }            
            // Notifying on specific uri (that contain link & id)
            final Uri newUri = ContentUris.withAppendedId(uri, rowID);
            // Example: inserting through .../MESSAGE/IN with a new row id of 42 notifies
            // .../MESSAGE/IN/42, and that URI is returned.
            getContext().getContentResolver().notifyChange(newUri, null);
            Logging.timedInfo(mSQL, mINS, "id", rowID, "in",table.name(), "& notifying", newUri);
            return newUri;
        }
        default:
            // If we were passed an unknown URI, throw an exception
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * @see android.content.ContentProvider#update(Uri, ContentValues, String,
     *      String[])
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
    	Logging.markTime();
        final dbTables table = dbTables.valueOf(mUriMatcher.match(uri));
        switch(table){
        case ACTIVITY :
        case USER :
        case AUDIO :
        case ALBUM :
        case VIDEO :        
        case FOLDER :
        case FILE :
        case PHOTO :
        case CONTACT :
        case PHOTO_SIZE :
        case CHAT :
       	case SESSION :
       	case QUICK_ANSWER :
       	case MESSAGE : {
       		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
       		// selection and selectionArgs go straight to SQLite; a null selection updates every
       		// row of the table.
       		final int modifiedLines = db.update(table.name(), values, selection, selectionArgs);
	        // Observers are notified only when at least one row changed. A zero count is logged as
	        // a warning and returned as 0.
	        if (modifiedLines > 0){
	        	Logging.timedInfo(mSQL, mUPD, "OK", modifiedLines,"line(s) in", table.name(),
	        			"with", values.toString(), "for", 
	        			selection,":",
	        			(selectionArgs == null?"<null>":TextUtils.join(",", selectionArgs)));
	        	getContext().getContentResolver().notifyChange(uri, null);
	        } else {
	        	Logging.w(mSQL, mUPD, "NOK in", table.name(), "for", selection, "with", values.toString());
	        }
	        return modifiedLines;
       	}
        default:
            throw new IllegalArgumentException("Unknown URL " + uri  + " for UPDATE");
        }        
    }

    /**
     * @see android.content.ContentProvider#delete(Uri, String, String[])
     */
    @Override
    public int delete(final Uri uri, final String where, final String[] whereArgs) {
    	Logging.markTime();
    	final dbTables table = dbTables.valueOf(mUriMatcher.match(uri));
        switch (table) {
        case ACTIVITY :
        case USER :
        case AUDIO :
        case ALBUM :
        case VIDEO :        
        case FOLDER :
        case FILE :
        case PHOTO :
        case CONTACT :
        case PHOTO_SIZE :
        case CHAT :
    	case SESSION :
       	case QUICK_ANSWER :
    	case MESSAGE : {
    		int count;
    		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
    		final String tableName = table.name();
    		// Returns the deleted row count. Observers are notified only when a row was deleted.
    		count = db.delete(tableName, where, whereArgs);	        
    		Logging.timedInfo(mSQL, "DELETE", "OK", count, "line(s) in", tableName);
    		if (count > 0) {
    			getContext().getContentResolver().notifyChange(uri, null);
    		}
    		return count;
    	}
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values){
    	Logging.markTime();
        final int code = mUriMatcher.match(uri); 
        String tableName = dbTables.valueOf(code).name();
        String uniqueKey;
    	// The match code picks both the table name and the key strategy: id for USER and the media
    	// tables, user_id for CONTACT, and plain inserts for QUICK_ANSWER. Any other table throws
    	// UnsupportedOperationException.
    	switch (dbTables.valueOf(code)) {
    	case USER :
    	case ALBUM : 
    	case FOLDER :
    	case FILE :
    	case PHOTO :
    	case AUDIO :
    	case VIDEO :
    		uniqueKey = "id";
    		break;
    	case CONTACT :
    		uniqueKey = "user_id";
    		break;
    	case QUICK_ANSWER:
    		return bulkInsert(uri, tableName, values);

    	default :
    		throw new UnsupportedOperationException("bulkInsertOrUpdate not supported for" + tableName);
    	}
    	// Every keyed table is also scoped by its owner column, so the same id under two owners
    	// stays two rows.
    	return bulkUpdateOrInsert(uri, tableName, values, "owner", uniqueKey);
    }
    
    /**
     * Writes each ContentValues by first updating the row whose unique key and owner match it, and
     * inserting it only when no row matched, all in one transaction. Returns the number of input
     * entries that updated or inserted something, not the number of rows. Null entries and entries
     * missing either key are skipped and not counted. Any exception rolls the whole batch back and
     * returns 0.
     */
    private int bulkUpdateOrInsert(Uri uri, String tableName, ContentValues[] values, String ownerKey, String uniqueKey){
		int operationsProcessed = 0;
		int debugTotalInsert = 0;
		int debugtotalUpdate = 0;
		// One argument array is reused for every entry; each update call reads it before the next
		// pass overwrites it.
		final String[] args = new String[2];
		// Example: uniqueKey id and ownerKey owner give "id = ? AND owner = ?", which args fills
		// in below.
		final String where = uniqueKey + " = ?" + ProviderConstants.SQL_AND + ownerKey+ " = ?";
		final SQLiteDatabase writableDB = mDbHelper.getWritableDatabase();
		int modifiedLines;
		long rowID;
		writableDB.beginTransaction();
		try{
			for (ContentValues cv : values){
				// Resetting both results on each pass keeps a skipped entry from being counted
				// with the previous entry's outcome.
				modifiedLines = 0; rowID = -1;
				if (cv != null){
					args[0] = cv.getAsString(uniqueKey);
					args[1] = cv.getAsString(ownerKey);
					if (args[0] == null || args[1] == null){
						Logging.e(mSQL, "bulkInsert SKIPPED in", tableName, "because no UniqueKey or Owner provided :", cv);
					} else {

					// Example: an entry with id 7 and owner shared first updates the matching row.
					// If none exists, 0 comes back and the entry is inserted. Either way
					// operationsProcessed rises by one, while debugtotalUpdate adds every row the
					// update touched.
					modifiedLines = writableDB.update(tableName, cv, where, args);
					if (modifiedLines == 0){
						rowID = writableDB.insert(tableName, null, cv);
						if (-1 != rowID ){
							debugTotalInsert++;
						} else {
							Logging.w(mSQL, "INSERT", "NOK", "id=", rowID, "in", tableName, "for", args[0], "with", cv);
						}
					} else {
						debugtotalUpdate += modifiedLines;
					}
					}

					if (modifiedLines > 0 || rowID >= 0){
						operationsProcessed++;
					}
				}
			}
			
			// The transaction is marked successful only when something was written. Otherwise
			// endTransaction in finally rolls it back and no notification is sent.
			if (operationsProcessed > 0){
				writableDB.setTransactionSuccessful();
				getContext().getContentResolver().notifyChange(uri, null);
				Logging.timedInfo("bulkInsert on", uri, "with", operationsProcessed, 
						"operations (inserts:", debugTotalInsert, ", updates:", debugtotalUpdate, ")");
			} else {
				Logging.timedInfo("bulkInsert on", uri, "with", operationsProcessed, " : 0 operations !!!");
			}
		} catch (Exception e){
			// The batch is rolled back, so nothing of it was saved.
			operationsProcessed = 0;
			Logging.w("SQL Exception during bulkInsertOrUpdate", e.toString(), "in", tableName);			
		} finally {
			// Closes the transaction begun above whether the loop finished or threw.
			writableDB.endTransaction();
		}
		return operationsProcessed;
    }
    
    /**
     * Inserts each non-null entry as a new row, with no check for existing rows, in one
     * transaction, and returns how many inserts succeeded. A failed insert is logged and skipped
     * rather than aborting the batch. An exception rolls everything back and returns 0.
     */
    private int bulkInsert(Uri uri, String tableName, ContentValues[] values){
		int debugTotalInsert = 0;
		final SQLiteDatabase writableDB = mDbHelper.getWritableDatabase();

		try{
			writableDB.beginTransaction();
			long rowID;
			for (ContentValues cv : values){
				if (cv != null){
					rowID = writableDB.insert(tableName, null, cv);
					if (-1 != rowID ){
						debugTotalInsert++;
					} else {
						Logging.w(mSQL, "INSERT", "NOK", "id=", rowID, "in", tableName, "with", cv);
					}
				}
			}
			// With zero successful inserts the transaction is left unmarked, so endTransaction
			// rolls it back and observers are not notified.
			if (debugTotalInsert > 0){
					writableDB.setTransactionSuccessful();
					getContext().getContentResolver().notifyChange(uri, null);
					Logging.timedInfo("bulkInsert on", uri, "with", debugTotalInsert, "inserts");
				} else {
					Logging.timedInfo("bulkInsert on", uri, " : 0 operations !!!");
				}
			} catch (Exception e){
				// The batch is rolled back, so nothing of it was saved.
				debugTotalInsert = 0;
				Logging.w("SQL Exception during bulkInsertOrUpdate", e.toString(), "in", tableName);			
			} finally {
				writableDB.endTransaction();
			}
		return debugTotalInsert;
    }

    @Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
    
    // Helper Methods for accessing Messages
    public static Uri getUriForIncomingMessage (String id) {
    	// A null id yields the bare .../MESSAGE/IN URI. Otherwise the id becomes one more path
    	// segment, so "5" gives .../MESSAGE/IN/5.
    	return id != null ? Uri.withAppendedPath(ProviderConstants.CONTENT_URI_MESSAGES_IN, id) : ProviderConstants.CONTENT_URI_MESSAGES_IN;
    }
    
    public static Uri getUriForOutgoingMessage (long chatId) {
    	return ContentUris.withAppendedId(ProviderConstants.CONTENT_URI_MESSAGES_OUT, chatId);    	
    }
    
    public static Uri getUriForOutgoingMessage (String chatId) {
    	// Appends chatId as text, which gives the same path as the long overload when the string
    	// holds the number's digits.
    	return Uri.withAppendedPath(ProviderConstants.CONTENT_URI_MESSAGES_OUT, chatId);    	
    }
}
