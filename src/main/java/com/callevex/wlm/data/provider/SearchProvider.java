/*
 * Builds search suggestions for the platform search UI as an in-memory cursor drawn from the app's
 * contact table. query takes the search text from the first selection argument or, failing that,
 * the last URI path segment, and querySearchSuggestion fills a MatrixCursor laid out as
 * PROJECTION_SUGGESTIONS. With no OAuth owner it returns one "unavailable" row; with an owner and
 * non-empty text it returns matching contacts, or a single "add contact" row when none match.
 * Insert, delete and update throw.
 */
package com.callevex.wlm.data.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.widget.ContactDivot;

/**
 * A custom search content provider.
 */
public class SearchProvider extends ContentProvider {

    /**
     * Resource ids are appended to this prefix to make icon URIs, e.g. RES_URI plus
     * R.drawable.avatar_missing gives the package's drawable path ending in that id. It is
     * computed when the class loads, so WlmApplication.getInstance() must already return the
     * application by then.
     */
    private static final String RES_URI = "android.resource://" + WlmApplication.getInstance().getPackageName()
            + "/drawable/";

    /**
     * Custom search suggestion columns, in addition to the defaults
     */
    private static final String SUGGEST_SPINNER_WHILE_REFRESHING = "suggest_spinner_while_refreshing";
    /**
     * Suggestion rows put the contact's display name, or the raw search text, into this column.
     */
    private static final String SUGGEST_INTENT_QUERY = "suggest_intent_query";

    /**
     * The default search suggestion columns
     * 
     * @see SearchManager#SUGGEST_COLUMN_INTENT_EXTRA_DATA
     */
    private static final String[] PROJECTION_SUGGESTIONS = { BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_ICON_2, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SUGGEST_SPINNER_WHILE_REFRESHING, SUGGEST_INTENT_QUERY };

    /**
     * querySearchSuggestion reads these by position: 0 id, 1 xmpp_name, 2 name, 3 user_id, 4
     * xmpp_mood, 5 avatar_uri (read as an int), 6 live_presence, 7 is_fb_contact. Reordering here
     * breaks those reads.
     */
    private static final String[] PROJECTION_CONTACTS = { BaseColumns._ID,
            "xmpp_name", "name",
            "user_id", "xmpp_mood",
            "avatar_uri", "live_presence",
            "is_fb_contact" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Selection arguments take precedence over the URI; the selection string itself is
        // ignored.
        if (selectionArgs == null || selectionArgs.length == 0) {
            return querySearchSuggestion(uri);
        }

        return querySearchSuggestion(selectionArgs[0]);
    }

    private final Cursor querySearchSuggestion(final Uri uri) {
        return querySearchSuggestion(uri.getLastPathSegment());
    }

    /**
     * Contacts are the only thing we can search for
     */
    private final Cursor querySearchSuggestion(final String query) {
        final String myOwnerId = OAuthSessionManager.getOwner();
        final Context context = getContext();

        final MatrixCursor cursor = new MatrixCursor(PROJECTION_SUGGESTIONS);

        // An empty owner means nobody is logged in, so one row with a null id and no spinner is
        // returned regardless of the query text.
        if (TextUtils.isEmpty(myOwnerId)) {
            /**
             * When the user is not logged in, search is unavailable.
             */
            cursor.addRow(new Object[] { null, context.getString(R.string.search_unavail_title),
                    context.getString(R.string.search_unavail_desc), null, null, null,
                    Boolean.valueOf(false), null });
        } else if (!TextUtils.isEmpty(query)) {
            final String fbOwnerId = SessionStore.getOwner(context);
            final String ownerCriterion;
            // Owner ids are formatted straight into the SQL text, while the search text is bound
            // as a parameter.
            if (TextUtils.isEmpty(fbOwnerId)) {
                /**
                 * If the use is not logged in via facebook, we filter only by
                 * the allowed one. Otherwise, both are acceptable.
                 */
                ownerCriterion = String.format("AND %s = '%s'", "owner",
                        myOwnerId);
            } else {
                ownerCriterion = String.format("AND %s IN ('%s', '%s')", "owner",
                        myOwnerId, fbOwnerId);
            }

            // The text is wrapped for a substring match, e.g. "ann" becomes "%ann%". Rows come
            // back sorted by live_presence, then xmpp_name, and the user's own row is excluded.
            final Cursor contacts = context.getContentResolver().query(
                    ProviderConstants.CONTENT_URI_CONTACT,
                    PROJECTION_CONTACTS,
                    "NOT is_me AND xmpp_name LIKE ? " + ownerCriterion,
                    new String[] { new StringBuilder("%").append(query).append("%").toString() },
                    "live_presence ASC, xmpp_name ASC");

            try {
                while (contacts.moveToNext()) {
                    final String userId = contacts.getString(3);
                    final String name = DbUtils.getDisplayName(contacts, 1, 2, 3);

                    // A value of zero or more selects a bundled drawable: fb_no_avatar when
                    // is_fb_contact is non-zero, otherwise avatar_missing.
                    final int avatar = contacts.getInt(5);

                    String path;

                    if (-1 < avatar) {
                        path = new StringBuilder(RES_URI).append(
                                contacts.getInt(7) != 0 ? R.drawable.fb_no_avatar
                                        : R.drawable.avatar_missing).toString();
                    } else {
                        // Negative values go to ContactDivot with the user id; an empty result
                        // falls back to the same bundled drawables.
                        path = ContactDivot.getUriString(avatar, userId);
                        if (TextUtils.isEmpty(path)) {
                            path = new StringBuilder(RES_URI).append(
                                    contacts.getInt(7) != 0 ? R.drawable.fb_no_avatar
                                            : R.drawable.avatar_missing).toString();
                        }
                    }

                    // Columns: contact id, display name, mood as second line, avatar icon,
                    // presence indicator icon, user id as intent extra data, spinner on, and
                    // display name as intent query.
                    cursor.addRow(new Object[] { contacts.getString(0), name, contacts.getString(4),
                            path,
                            Integer.valueOf(UIUtils.getPresenceIndicator(contacts.getInt(6))),
                            userId, Boolean.valueOf(true), name });
                }
            } finally {
                contacts.close();
            }

            // Reached only with an owner and non-empty text; an empty result becomes the "add
            // contact" row.
            if (cursor.getCount() == 0) {
                return addContact(query, cursor);
            }
        }

        return cursor;
    }

    /**
     * Always returns the same thing for all uris.
     * 
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // Returns null for every URI.
        return null;
    }

    /**
     * @see android.content.ContentProvider#insert(android.net.Uri,
     *      android.content.ContentValues)
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see android.content.ContentProvider#delete(android.net.Uri,
     *      java.lang.String, java.lang.String[])
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see android.content.ContentProvider#update(android.net.Uri,
     *      android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Add a row with the generic 'add a contact' option and the query.
     */
    private final Cursor addContact(final String query, final MatrixCursor cursor) {
        // The row has a null id, shows the search text as its second line and passes it as the
        // intent query, with the avatar_missing icon and no spinner.
        cursor.addRow(new Object[] { null, WlmApplication.getStr(R.string.text_add_contact),
                query,
                new StringBuilder(RES_URI).append(R.drawable.avatar_missing).toString(), null, null,
                Boolean.valueOf(false), query });
        return cursor;
    }

}
