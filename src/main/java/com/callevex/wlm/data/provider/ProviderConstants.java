package com.callevex.wlm.data.provider;

import android.net.Uri;

import com.callevex.wlm.data.provider.WLMTables.dbTables;
import com.callevex.wlm.data.provider.WLMTables.dbViews;
import com.callevex.wlm.utilities.Utils;

public class ProviderConstants {

    // Separator for groups in a string
    public static final String GROUP_SEPARATOR = ";";
    public static final String SHARED_OWNER = "shared";

    // Database
    public static final String CP_AUTHORITY_DB = Utils.getProviderAuthority(MessengerProvider.class);
    public static final Uri CONTENT_URI_DB = Uri.parse("content://" + CP_AUTHORITY_DB);
    
    // IM Database
    public static final String CP_AUTHORITY_IMDB = Utils.getProviderAuthority(ChatProvider.class);
    public static final Uri CONTENT_URI_IMDB = Uri.parse("content://" + CP_AUTHORITY_IMDB);
    
    // Facebook Database
    public static final String CP_AUTHORITY_FACEBOOK = Utils.getProviderAuthority(FacebookProvider.class);
    /**
     * Unlike the other base URIs, this one already ends in the FACEBOOK table segment.
     */
    public static final Uri CONTENT_URI_FACEBOOK = Uri.withAppendedPath(Uri.parse("content://" 
    																	+ CP_AUTHORITY_FACEBOOK), dbTables.FACEBOOK.name());
    

    // Sessions table
    public static final Uri CONTENT_URI_SESSION = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.SESSION.name());

    // Active chats
    public static final Uri CONTENT_URI_CHAT = Uri.withAppendedPath(CONTENT_URI_IMDB, dbTables.CHAT.name());
    public static final Uri CONTENT_URI_IMDB_SEND_FILE = Uri.withAppendedPath(CONTENT_URI_IMDB, dbTables.SEND_FILE.name());
    public static final Uri CONTENT_URI_CHAT_ACTIVATED = Uri.withAppendedPath(CONTENT_URI_CHAT, "activated");
    public static final Uri CONTENT_URI_CHAT_CLOSED = Uri.withAppendedPath(CONTENT_URI_CHAT, "closed");
    public static final Uri CONTENT_URI_CHAT_NEWSTATE = Uri.withAppendedPath(CONTENT_URI_CHAT, "state");

    // Message table
    public static final Uri CONTENT_URI_MESSAGES = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.MESSAGE.name());
    public static final Uri CONTENT_URI_MESSAGES_IN = Uri.withAppendedPath(CONTENT_URI_MESSAGES, "IN");
    public static final Uri CONTENT_URI_MESSAGES_OUT = Uri.withAppendedPath(CONTENT_URI_MESSAGES, "OUT");
    public static final Uri CONTENT_URI_MESSAGES_OTHER = Uri.withAppendedPath(CONTENT_URI_MESSAGES, "OTHER");
    public static final Uri CONTENT_URI_MESSAGES_HISTORY = Uri.withAppendedPath(CONTENT_URI_MESSAGES, "HISTORY");

    // Contact table
    public static final Uri CONTENT_URI_CONTACT = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.CONTACT.name());
    public static final Uri CONTENT_URI_CONTACT_OTHER = Uri.withAppendedPath(CONTENT_URI_CONTACT, "OTHER");
    public static final Uri CONTENT_URI_CONTACT_ME_OUT = Uri.withAppendedPath(CONTENT_URI_CONTACT, "ME_OUT");
    public static final Uri CONTENT_URI_CONTACT_ROSTER = Uri.withAppendedPath(CONTENT_URI_CONTACT, "ROSTER");

    public static final Uri CONTENT_URI_USER = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.USER.name());
    public static final Uri CONTENT_URI_FOLDER = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.FOLDER.name());
    public static final Uri CONTENT_URI_FILE = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.FILE.name());
    public static final Uri CONTENT_URI_ALBUM = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.ALBUM.name());
    public static final Uri CONTENT_URI_PHOTO = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.PHOTO.name());
    public static final Uri CONTENT_URI_PHOTO_SIZE = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.PHOTO_SIZE.name());
    public static final Uri CONTENT_URI_VIDEO = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.VIDEO.name());
    public static final Uri CONTENT_URI_AUDIO = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.AUDIO.name());
    /**
     * This MESSAGE segment sits under the IM authority, so the URI is distinct from
     * CONTENT_URI_MESSAGES even though the path is the same.
     */
    public static final Uri CONTENT_URI_IMDB_MESSAGES = Uri.withAppendedPath(CONTENT_URI_IMDB, dbTables.MESSAGE.name());

    /**
     * Built from a dbViews name rather than a dbTables name.
     */
    public static final Uri CONTENT_URI_IMDB_UNREAD = Uri.withAppendedPath(CONTENT_URI_IMDB, dbViews.UNREAD_COUNTERS.name());

    // Quick Answer table
    public static final Uri CONTENT_URI_QUICK_ANSWER = Uri.withAppendedPath(CONTENT_URI_DB, dbTables.QUICK_ANSWER.name());
    
    /**
     * The surrounding spaces let it join two conditions directly: "id = ?" + SQL_AND + "owner = ?"
     * gives "id = ? AND owner = ?".
     */
    public static final String SQL_AND = " AND ";
}
