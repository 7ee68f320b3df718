/*
 * Static helpers over the app's content provider for chat rows, contact and roster lookups,
 * display names, session flags and batched inserts. Chat rows hold a ChatState ordinal in
 * chat_state: getOrCreateChatEntry and activateChat raise a chat to TOACTIVATE,
 * toggleActiveFlagFor and removeActiveChatFlag switch chats between foreground and background, and
 * closeChats, closeFbChats and closeChat route through closeChatInDb to delete the row, clear
 * is_chatting and optionally log an exit line. Shared state is a size-bounded display-name cache,
 * plus a per-URI pending-insert map and a flag that one handler thread flushes. Most methods close
 * their cursor; getUnreadCounters and getPendingFriendRequestsCursor hand an open one to the
 * caller.
 */
package com.callevex.wlm.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Helper functions for interacting with the database
 */
public final class DbUtils {

    /**
     * Chat rows are matched on buddy_list, which holds the bare name produced by
     * XmppUtils.parseName in getOrCreateChatEntry.
     */
    private final static String SELECTION_BUDDY = "buddy_list= ?";

    public final static String SELECTION_MSG_TO_SEND = "(NOT incoming) AND (NOT out_sent) AND owner= ?";

    /**
     * Begins with " AND" so it can be appended to an existing selection, as closeChatInDb does to
     * add an owner filter.
     */
    public final static String SELECTION_OWNER = " AND owner= ?";

    /**
     * Column order matters: getInfoFor reads these by index 0 to 3, and the full projection below
     * must keep the same first four columns.
     */
    private final static String[] PROJECTION_SHORT_INFO = {"_id", "avatar_uri", "live_presence", "is_fb_contact"};

    private final static String[] PROJECTION_FULL_INFO = {"_id", "avatar_uri", "live_presence", "is_fb_contact",
        "avatar_url", "is_blocked", "profile_url", "is_favorite"};

    /**
     * Order is the fallback order used by getDisplayName when called with indexes 0, 1, 2.
     */
    private final static String[] PROJECTION_CONTACT_DISPLAY_NAME = {"xmpp_name", "name", "user_id"};

    /**
     * getOrCreateChatEntry and getChatEntryForBuddy read index 0 as the row id and index 1 as the
     * stored state ordinal.
     */
    private final static String[] PROJECTION_CHAT_STATE = {"_id", "chat_state"};

    public final static String[] PROJECTION_MSG_TO_SEND = {"_id", "buddy", "body"};

    /**
     * Every runnable posted here runs in turn on the one looper thread from Utils.startThread,
     * which is what orders the bulk flush before the caller's follow-up runnable.
     */
    private static final Handler HANDLER = new Handler(Utils.startThread().getLooper());

    /**
     * Holder class, so the cache is built only when getDisplayNames first touches it.
     */
    private static class DisplayName {

        /**
         * Keyed by the hashCode of the raw buddy string, not the string itself; the value is the
         * joined display text.
         */
        static final LruCache<Integer, String> CACHE_DISPLAY_NAME;

        static {
            // Capacity 8 << 10 = 8192 is counted in characters, because sizeOf returns the value
            // length; for example, 400 cached strings of 20 characters fill it, and older entries
            // are then evicted.
            CACHE_DISPLAY_NAME
                = new LruCache<Integer, String>(8 << 10) {
                @Override protected final int sizeOf(final Integer key, final String value) {
                    return value.length();
                }
            };
        }
    }

    /** This method check the history table to see if this new chat will be
     * the first ever in our history with this buddy, if so, this method return true,
     * false otherwise.
     * @param chatId Chat ID of new chat
     * @return true if this new chat will be the first ever for this buddy, false otherwise
     */
    public static final boolean isChatClosedInHistory(final ContentResolver resolver, final String chatId) {

        // Only the presence of a row is used; the projection and sort order do not affect the
        // result.
        final Cursor result = resolver.query(ProviderConstants.CONTENT_URI_MESSAGES,
            new String[] {"type", "_id"},
            "chat_id = ?", new String[] {chatId},
            "timestamp DESC");

        // True when the chat has no message rows at all; closeChatInDb writes its exit line only
        // when this is false.
        final boolean res = !result.moveToFirst();
        result.close();

        return res;
    }

    //-------------------------------------------------------------------------
    //- Manage chats
    //-------------------------------------------------------------------------

    public final static ChatPageInfo getOrCreateChatEntry(final ContentResolver resolver, final String buddy, final ChatState defaultState) {

        // The incoming address is reduced to its name part, so lookups and inserts both use the
        // bare form stored in buddy_list.
        final String buddyName = XmppUtils.parseName(buddy);

        final String[] buddyArgs = new String[] {buddyName};

        final Cursor c = resolver.query(
            ProviderConstants.CONTENT_URI_CHAT, PROJECTION_CHAT_STATE, SELECTION_BUDDY, buddyArgs, null);

        String id;
        int value;
        final boolean newChat;
        final Uri resolverUri;
        // TOACTIVATE writes go through the activated URI; every other default state goes through
        // the new-state URI. The choice applies to both the update and the insert below.
        if (defaultState == ChatState.TOACTIVATE) {
            resolverUri = ProviderConstants.CONTENT_URI_CHAT_ACTIVATED;
        } else {
            resolverUri = ProviderConstants.CONTENT_URI_CHAT_NEWSTATE;
        }
        final ContentValues values = new ContentValues();
        if (c.moveToFirst()) {
            id = c.getString(0);

            // An existing row is forced to TOACTIVATE when that is requested; for any other
            // default the stored state is kept and returned unchanged.
            if (defaultState == ChatState.TOACTIVATE) {
                value = defaultState.ordinal();
                values.put("chat_state", value);
                // Updates every row for this buddy, not just the first one read.
                resolver.update(resolverUri, values, SELECTION_BUDDY, buddyArgs);
            } else {
                value = c.getInt(1);
            }
            newChat = false;
        } else {
            // create  new
            value = defaultState.ordinal();
            values.put("buddy_list", buddyName);
            values.put("chat_state", value);

            final Uri res = resolver.insert(resolverUri, values);
            // The new row id is taken from the last segment of the URI the provider returns, so a
            // return such as ".../chat/17" gives id "17".
            id = res.getLastPathSegment();
            newChat = true;
        }
        c.close();

        // newChat is true only when this call inserted the row.
        final ChatPageInfo chatInfo = new ChatPageInfo(id, buddyName, value, newChat);

        Logging.i(buddy, defaultState, chatInfo);

        return chatInfo;
    }

    /**
     * Targets one chat by _id, unlike getOrCreateChatEntry, which matches on buddy_list.
     */
    public final static void activateChat(final String chatId) {

        final ContentValues values = new ContentValues(1);
        values.put("chat_state", ChatState.TOACTIVATE.ordinal());

        final ContentResolver resolver = WlmApplication.getResolver();
        resolver.update(ProviderConstants.CONTENT_URI_CHAT_ACTIVATED, values, "_id = ?", new String[] {chatId});
    }

    /**
     * Returns the chat entry for the given buddy, or null if there is none.
     */
    public static final ChatPageInfo getChatEntryForBuddy(final ContentResolver resolver, final String buddy) {

        // The buddy is used as given, without parseName, so callers must pass the bare name as
        // stored in buddy_list.
        final String[] buddyArgs = new String[] {buddy};

        final Cursor c = resolver.query(ProviderConstants.CONTENT_URI_CHAT, PROJECTION_CHAT_STATE, SELECTION_BUDDY, buddyArgs, null);

        final ChatPageInfo chatInfo;
        if (c.moveToFirst()) {
            final String id =  c.getString(0);
            final int value = c.getInt(1);
            // Entries built here always report newChat as false.
            chatInfo = new ChatPageInfo(id, buddy, value, false);
        } else {
            chatInfo = null;
        }
        c.close();

        return chatInfo;
    }

    /**
     * Also used by the close methods to learn whether a chat belongs to Facebook before choosing
     * its owner and JID form.
     */
    public static final ChatPageInfo getChat(final ContentResolver resolver, final String chatId) {

        final Cursor c = resolver.query(ProviderConstants.CONTENT_URI_CHAT,
            new String[] {"buddy_list", "chat_state"},
            "_id= ?", new String[] {chatId}, null);

        final ChatPageInfo chatInfo;
        if (c.moveToFirst()) {
            final String buddy = c.getString(0);
            final int value = c.getInt(1);
            chatInfo = new ChatPageInfo(chatId, buddy, value, false);
        } else {
            chatInfo = null;
        }
        c.close();

        return chatInfo;
    }

    //-------------------------------------------------------------------------
    //- Display names
    //-------------------------------------------------------------------------

    /**
     * Return display name out of the projection with flattened social network column
     * If the name is empty, next column is accessed, etc.
     * @param c cursor over the table
     * @param colXmppName column for xmpp preferred name
     * @param colRestName column for display name
     * @param colUserId column for the user id
     * @return the display name
     */

    public static final String getDisplayName(final Cursor c, final int colXmppName, final int colRestName, final int colUserId) {

        // Falls back column by column: for example, an empty xmpp_name with name "Ann" returns
        // "Ann"; if all three columns are empty, the platform's unknown-name string is returned.
        String displayname = c.getString(colXmppName);

        if (TextUtils.isEmpty(displayname)) {
            displayname = c.getString(colRestName);

            if (TextUtils.isEmpty(displayname)) {
                displayname = c.getString(colUserId);

                if (TextUtils.isEmpty(displayname)) {
                    displayname = WlmApplication.getStr(android.R.string.unknownName);
                }
            }
        }

        return displayname;
    }

/**
     * Create displayable buddy's string to show to user out of buddy list, like "user 1, user 2, me"
     * WARNING: Only use this method for displaying to UI, not for address. Also it doesn't escape
     * commas in names, so be sure to strip those out before passing in
     */
    public static final String getDisplayNames(final String buddy) {

        // Only the hash is stored, so two strings with equal hashCode share one cached entry.
        final int code = buddy.hashCode();
        String res = DisplayName.CACHE_DISPLAY_NAME.get(code);
        if (res == null) {
            // On a miss the string is split on ';' and the names are resolved through the database
            // query in the array overload.
            res = getDisplayNames(parseBuddies(buddy));
            Logging.i("caching", buddy, ": ", code, ">", res);
            DisplayName.CACHE_DISPLAY_NAME.put(code, res);
        }

        return res;
    }

    public final static String[] parseBuddies(final String buddy) {

        // A null input gives null, which the array overload of getDisplayNames treats like an
        // empty list and turns into "".
        return buddy == null ? null : buddy.split(";");
    }

    public final static String joinBuddies(final String[] list) {
        // Inverse of parseBuddies: {"a", "b"} becomes "a;b", and a single element is returned as
        // is.
        return 1 == list.length ? list[0] : TextUtils.join(";", list);
    }

    public final static String joinBuddies(final Iterable<String> list) {
        return TextUtils.join(";", list);
    }

    /**
     * Construct displayable buddy's string to show to user out of buddy array, like "user 1, user 2, me"
     */
    public static final String getDisplayNames(final String[] buddies) {

        // Stays "" for a null or empty array.
        String buddyList = "";

        if (!(buddies == null || buddies.length == 0)) {

            // Shift binds after addition, so this is (48 + length) << 6; for example, 3 buddies
            // reserve 51 * 64 = 3264 chars.
            final StringBuilder sb = new StringBuilder(48 + buddies.length << 6);
            if (buddies.length > 1) {
                sb.append("user_id").append(" IN (");
                // For 3 buddies this appends " ? ," three times, and the trim below drops the
                // final comma, giving "user_id IN ( ? , ? , ? )"; the placeholder count equals the
                // array length, so the array can be passed straight in as selection args.
                for (int i = buddies.length; i > 0; --i) {
                    sb.append(" ? ,");
                }
                sb.setLength(sb.length() - 1);
                sb.append(")");
            } else {
                sb.append("user_id").append(" = ?");
            }

            final String fbOwner = SessionStore.getOwner(WlmApplication.getInstance());
            // Contacts are looked up under the Live owner alone, or also under the Facebook owner
            // when a Facebook session exists.
            if (TextUtils.isEmpty(fbOwner)) {
                sb.append(" AND ").append("owner").append(" = '").append(OAuthSessionManager.getOwner()).append("'");
            } else {
                sb.append(" AND ").append("owner").append(" IN ('").append(OAuthSessionManager.getOwner()).append("', '").append(fbOwner).append("')");
            }

            final Cursor c = WlmApplication.getResolver().query(
                ProviderConstants.CONTENT_URI_CONTACT, PROJECTION_CONTACT_DISPLAY_NAME, sb.toString(), buddies, null);

            final int count = c.getCount();

            if (count != 0) {
                final ArrayList<String> names = new ArrayList<String>(count);

                // Names come out in cursor order, and ids with no matching contact are dropped, so
                // the result can be shorter than the input when only some ids match.
                while (c.moveToNext()) {
                    final String displayName = getDisplayName(c, 0, 1, 2);
                    names.add(displayName);
                }
                c.close();

                buddyList = TextUtils.join(", ", names);
            } else {
                c.close();
                // When no contact matches, the raw ids are shown, joined the same way.
                buddyList = TextUtils.join(", ", buddies);
            }
        }

        return buddyList;
    }

    public final static String getMyDisplayName() {

        String name = null;
        // The two placeholders bind to myIds[0] as id and myIds[1] as owner, in that order; the
        // query runs only when the first id is present.
        final String[] myIds = OAuthSessionManager.getMyCurrentIds();

        if (myIds[0] != null) {
            final ContentResolver resolver = WlmApplication.getResolver();
            final Cursor c = resolver.query(
                ProviderConstants.CONTENT_URI_USER, new String[] {"name"},
                "id = ? AND ? = owner", myIds, null);

            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }

        return name;
    }

    public static final void closeChats() {

        final Context ctx = WlmApplication.getInstance();
        final ContentResolver resolver = ctx.getContentResolver();
        final String owner = OAuthSessionManager.getOwner();

        // Closes every Live chat under the Live owner, then Facebook chats under the Facebook
        // owner, then clears is_chatting on every roster row.
        final Cursor c = resolver.query(ProviderConstants.CONTENT_URI_CHAT_CLOSED, new String[] {"_id", "buddy_list"}, null, null, null);
        while (c.moveToNext()) {
            // The chat is reread by id only to learn its Facebook flag.
            final ChatPageInfo chat = DbUtils.getChat(resolver, c.getString(0));
            // Facebook chats are left to closeFbChats, with the Facebook owner and JID form.
            if (chat != null && !chat.isFbChat()) {
                closeChatInDb(resolver, c.getString(0), c.getString(1), owner);
            }
        }
        c.close();

        // Runs after the loop, so Facebook chats are handled here with the Facebook owner and the
        // Facebook JID form.
        closeFbChats(SessionStore.getOwner(ctx));

        final ContentValues values = new ContentValues(1);
        values.put("is_chatting", false);
        // No selection is passed, so is_chatting is cleared on every roster row of every owner.
        resolver.update(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, values, null, null);
    }

    public static final void closeFbChats(final String fbOwner) {

        final ContentResolver resolver = WlmApplication.getInstance().getContentResolver();

        final Cursor c = resolver.query(ProviderConstants.CONTENT_URI_CHAT_CLOSED, new String[] {"_id", "buddy_list"}, null, null, null);
        while (c.moveToNext()) {
            // Same scan as closeChats but keeps only Facebook chats, passing true so JIDs are
            // built in the Facebook form.
            final ChatPageInfo chat = DbUtils.getChat(resolver, c.getString(0));
            if (chat != null && chat.isFbChat()) {
                closeChatInDb(resolver, c.getString(0), c.getString(1), fbOwner, true);
            }
        }
        c.close();

        final ContentValues values = new ContentValues(1);
        values.put("is_chatting", false);
    }

    private final static void closeChatInDb(
        final ContentResolver resolver, final String chatId, final String buddy, final String owner) {

        closeChatInDb(resolver, chatId, buddy, owner, false);
    }

    /**
     * Steps: delete the chat row, clear is_chatting for the buddy, delete the buddy's incoming
     * presence updates, then optionally append a chat_exited history line.
     */
    private final static void closeChatInDb(
        final ContentResolver resolver, final String chatId, final String buddy, final String owner, final boolean isFacebook) {

        // remove the closed chat entry
        final boolean hasDeletedItems = resolver.delete(ProviderConstants.CONTENT_URI_CHAT_CLOSED, "_id = ?", new String[] {chatId}) != 0;

        // Chat observers on the new-state URI are told only when a row was actually removed.
        if (hasDeletedItems) {
            resolver.notifyChange(ProviderConstants.CONTENT_URI_CHAT_NEWSTATE, null);
        }

        String selection = "user_id= ?";
        final String[] selArg;
        // A null owner clears is_chatting for the buddy under every owner.
        if (owner != null) {
            selection += SELECTION_OWNER;
            selArg = new String[] {buddy, owner};
        } else {
            selArg = new String[] {buddy};
        }

        final ContentValues values = new ContentValues(1);
        values.put("is_chatting", false);
        resolver.update(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, values, selection, selArg);

        final String xmppBuddy;
        if (isFacebook) {
            // The JID form must match how messages were stored for this buddy, or the delete and
            // the history line below miss them.
            xmppBuddy = XmppUtils.makeXmppFbJid(buddy);
        } else {
            xmppBuddy = XmppUtils.makeXmppJid(buddy);
        }

        // drop the incoming presence updates of this buddy
        final String type = String.valueOf(XMPPLiveClient.MessageType.presence_update.ordinal());
        // The message type is bound as its ordinal in string form, alongside "1" for incoming.
        resolver.delete(ProviderConstants.CONTENT_URI_MESSAGES,
            "incoming= ? AND buddy= ? AND type = ? AND ? = owner",
            new String[] {"1", xmppBuddy, type, owner});

        // if enabled, leave a line in the history telling that conversation was closed
        if (owner != null
            && PreferencesManager.getBoolean(R.string.preference_general_history_k, R.bool.preference_general_history)
            && !isChatClosedInHistory(resolver, chatId)) {

            // The exit line needs three conditions: a non-null owner, history enabled in
            // preferences, and at least one message already stored for this chat.
            final ContentValues messageValues = new ContentValues(8);

            messageValues.put("chat_id", chatId);
            messageValues.put("buddy", xmppBuddy);
            messageValues.put("incoming", false);
            // Stored as outgoing with out_sent left null and in_read true.
            messageValues.putNull("out_sent");
            messageValues.put("in_read", true);
            messageValues.put("timestamp", System.currentTimeMillis());
            messageValues.put("type", Integer.valueOf(XMPPLiveClient.MessageType.chat_exited.ordinal()));
            messageValues.put("owner", owner);

            resolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OTHER, messageValues);
        }
    }

    /**
     * Container class for user information.
     */
    public static class UserInfo {

        /**
         * Fields keep Java defaults (0, false, null) when no contact row matches.
         */
        public long rowId;
        public int avatar;
        public String avatar_url;
        public int presence;
        public boolean is_fb_contact;
        public boolean is_blocked;
        public String profile_url;
        public boolean is_favorite;

        @Override
        public String toString() {
            return "rowId=" + rowId + ", avatar=" + avatar + ", presence=" + presence
                + ", is_fb_contact=" + is_fb_contact + ", is_blocked=" + is_blocked
                + ", profile_url=" + profile_url + ", is_favorite=" + is_favorite
                + ", avatar_url=" + avatar_url;
        }
    }

    /**
     * Collect basic information for a user associated with a given user id. Not guaranteed to
     * be complete: if any of the fields cannot be loaded, the corresponding fields in the UserInfo
     * will be left null (or false, the default value for boolean fields).
     * @param userId the id of the user whose information is being loaded
     * @param getAllFields whether to load the full set of fields
     * @return the collected information within a UserInfo object
     */
    public static final UserInfo getInfoFor(final String userId, final boolean getAllFields) {

        final ContentResolver resolver = WlmApplication.getResolver();
        final Cursor c = resolver.query(
            ProviderConstants.CONTENT_URI_CONTACT,
            getAllFields ? PROJECTION_FULL_INFO : PROJECTION_SHORT_INFO,
            "user_id = ?",
            new String[] { userId },
            null);

        // A missing contact or a null cursor still returns an object, with every field at its
        // default.
        final UserInfo out = new UserInfo();
        if (c != null) {
            try {
                if (c.moveToFirst()) {

                    out.rowId = c.getLong(0);
                    out.avatar = c.getInt(1);
                    out.presence = c.getInt(2);
                    out.is_fb_contact = c.getInt(3) != 0;

                    // Indexes 4 to 7 exist only in the full projection, so they are read only when
                    // it was requested.
                    if (getAllFields) {
                        out.avatar_url = c.getString(4);
                        out.is_blocked = c.getInt(5) != 0;
                        out.profile_url = c.getString(6);
                        out.is_favorite = c.getInt(7) != 0;
                    }
                }
            } finally {
                // Always close the cursor.
                c.close();
            }
        }

        return out;
    }

    /**
     * Marks the given chat as active on foreground and the other open chats as active on background
     */
    public static final void toggleActiveFlagFor(final String chatId) {

        final String[] wargs = new String[] {chatId};

        // set the chat active on foreground
        final ContentValues values = new ContentValues(1);
        values.put("chat_state", ChatState.ACTIVEONFG.ordinal());


        final ContentResolver resolver = WlmApplication.getResolver();

        // The target chat is matched by _id alone, whatever its current state.
        final int affected = resolver.update(ProviderConstants.CONTENT_URI_CHAT_NEWSTATE, values, "_id = ?", wargs);

        // rest of them
        if (1 == affected) {
            values.clear();
            values.put("chat_state", ChatState.ACTIVEONBG.ordinal());

            // set the other open chats to ACTIVEONBG
            resolver.update(
                ProviderConstants.CONTENT_URI_CHAT_NEWSTATE,
                values,
                "chat_state != " +  ChatState.CLOSEDONUI.ordinal() + " AND _id != ?",
                wargs);

            Logging.v("activated chat", chatId);
        }
    }

    /**
     * Sets every contact of the given owner offline
     */
    public static final void resetOldestPresence(final String owner) {

        // An empty or null owner does nothing; otherwise every roster row of that owner gets the
        // OFFLINE ordinal.
        if (!TextUtils.isEmpty(owner)) {
            final ContentValues values = new ContentValues(1);
            values.put("live_presence", LivePresence.VALUES.OFFLINE.ordinal());

            WlmApplication.getResolver().update(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, values,
                "owner = ?", new String[] {owner});
        }
    }

    /**
     * when the user backgrounds the app, set ACTIVEONFG to ACTIVEONBG state
     */
    public static final void removeActiveChatFlag() {

        // simply toggle *previous* ACTIVEONFG to ACTIVEONBG
        final ContentValues values = new ContentValues(1);
        // Only chats matched by the selection below are switched to background; other states are
        // left as they are.
        values.put("chat_state", ChatState.ACTIVEONBG.ordinal());

        final ContentResolver resolver = WlmApplication.getResolver();

        resolver.update(
            ProviderConstants.CONTENT_URI_CHAT_NEWSTATE,
            values,
            "chat_state = ?",
            new String[] {ChatState.ACTIVEONFG.toString()});
    }

    //-------------------------------------------------------------------------
    //- Delayed operations
    //-------------------------------------------------------------------------

    private final static long BULK_PENDING_THROTTLE = 250L;

    /**
     * Pending rows per target URI, appended to by delayedBulkInsert and drained by
     * executePendingBulkInsert.
     */
    private final static ConcurrentHashMap<Uri, List<ContentValues>> BULK_PENDING_OPERATIONS =
        new ConcurrentHashMap<Uri, List<ContentValues>>();

    /**
     * True from the moment a flush is posted until that flush starts.
     */
    private static AtomicBoolean sPendingBulkScheduled = new AtomicBoolean(false);

    /**
     * Schedule inserts to be performed together after
     * milliseconds ({@link #BULK_PENDING_THROTTLE}).
     */
    public final static void delayedBulkInsert(final Uri uri, final ContentValues values) {

        // A fresh mutable list is needed because it may become the pending list that later batches
        // are appended to.
        final List<ContentValues> list = new ArrayList<ContentValues>(1);
        list.add(values);

        synchronized (BULK_PENDING_OPERATIONS) {
            delayedBulkInsert(uri, list, null);
        }
    }

    /**
     * Schedule inserts to be performed together after
     * milliseconds ({@link #BULK_PENDING_THROTTLE}).
     */
    public final static void delayedBulkInsert(final Uri uri, final List<ContentValues> valueList, final Runnable runnable) {

        // The given list itself becomes the pending list when none exists, and later batches are
        // added onto it, so callers must pass a mutable list they no longer use.
        final List<ContentValues> pendingContentValues = BULK_PENDING_OPERATIONS.get(uri);
        if (pendingContentValues == null) {
            BULK_PENDING_OPERATIONS.put(uri, valueList);
        } else {
            pendingContentValues.addAll(valueList);
        }

        // Only one flush is pending at a time: the call that flips the flag posts it, and later
        // calls just add to the map until it runs.
        if (sPendingBulkScheduled.compareAndSet(false, true)) {
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    executePendingBulkInsert();
                }
            }
            , BULK_PENDING_THROTTLE);
        }

        if (runnable != null) {
            // Posted 5 ms after a flush posted now, so on the same handler thread it runs after
            // the pending flush that takes this batch (250 ms then 255 ms at the latest).
            HANDLER.postDelayed(runnable, BULK_PENDING_THROTTLE + 5);
        }
    }

    /**
     * Dispatch any pending {@link #BULK_PENDING_OPERATIONS} immediately.
     */
    private final static void executePendingBulkInsert() {

        // Cleared before draining, so inserts that arrive while this flush runs schedule a new
        // flush rather than being stranded.
        sPendingBulkScheduled.set(false);

        synchronized (BULK_PENDING_OPERATIONS) {

            // Iterating the concurrent map's key set while removing entries is allowed, and each
            // URI gets one bulkInsert holding every row queued for it.
            for (Uri uri : BULK_PENDING_OPERATIONS.keySet()) {
                // Pull out all pending operations for this uri
                List<ContentValues> contentValues = BULK_PENDING_OPERATIONS.remove(uri);

                WlmApplication.getResolver().bulkInsert(uri, contentValues.toArray(new ContentValues[contentValues.size()]));
            }
        }
    }

    /**
     * Returns whether there is any chat in the activated state.
     */
    public final static boolean isAvailableChats() {

        final ContentResolver resolver = WlmApplication.getResolver();
        boolean res;
        // Only the row count matters; a null cursor counts as no chats.
        final Cursor c = resolver.query(ProviderConstants.CONTENT_URI_CHAT_ACTIVATED, new String[] {"chat_state"}, null, null, null);
        if (c != null) {
            try {
                res = c.getCount() > 0;
            } finally {
                c.close();
            }
        } else {
            res = false;
        }

        return res;
    }

    public final static void closeChat(final ContentResolver resolver, final String chatId, final String owner) {

        final ChatPageInfo chatInfo = getChat(resolver, chatId);

        if (chatInfo != null) {
            Logging.w("Clicked on close chat", chatInfo);

            // Buddy and Facebook flag are read from the stored chat row, so the caller only needs
            // to supply the id and owner.
            closeChatInDb(resolver, chatInfo.getChatIdString(), chatInfo.getBuddy(), owner, chatInfo.isFbChat());
        } else {
            Logging.w("didn't close", chatId, "because chatInfo was null");
        }
    }

    public final static void clearChat(final ContentResolver resolver, final ChatPageInfo chatInfo) {

        final String buddy = chatInfo != null ? chatInfo.getBuddy() : null;
        // Does nothing when chatInfo is null or its buddy is empty.
        if (chatInfo != null && !TextUtils.isEmpty(buddy)) {

            final String xmppBuddy;
            if (chatInfo.isFbChat()) {
                xmppBuddy = XmppUtils.makeXmppFbJid(buddy);
            } else {
                xmppBuddy = XmppUtils.makeXmppJid(buddy);
            }

            Logging.w("Clear chat for buddy", xmppBuddy);

            // A prefix match, so rows whose buddy continues after the JID, such as a resource
            // suffix, are deleted too.
            resolver.delete(ProviderConstants.CONTENT_URI_MESSAGES, "buddy LIKE ?", new String[] {xmppBuddy + "%"});
            resolver.notifyChange(ProviderConstants.CONTENT_URI_MESSAGES, null);
        }
    }

    public final static void displayTableIntoLogCat(final ContentResolver resolver, final Uri uri) {

        final Cursor c = resolver.query(uri, null, null, null, null);

        // Dumps every row and column of the URI through the logging helper.
        Logging.printAll(c, 50, 150, true);

        c.close();
    }

    public final static Cursor getUnreadCounters() {

        final ContentResolver resolver = WlmApplication.getResolver();
        // The cursor is returned open and the caller must close it; it can be null if the provider
        // returns none.
        return resolver.query(ProviderConstants.CONTENT_URI_IMDB_UNREAD, null, null, null, null);
    }

    //-------------------------------------------------------------------------

    public final static boolean isUserInRosterList(final String userId) {

        boolean res;
        Cursor c = null;
        final ContentResolver resolver = WlmApplication.getResolver();
        final String owner = OAuthSessionManager.getOwner();

        // With no owner no query runs and the result is false.
        if (!TextUtils.isEmpty(owner)) {
            c = resolver.query(
                ProviderConstants.CONTENT_URI_CONTACT_ROSTER, new String[] {"user_id"},
                "owner = ? AND user_id IN (SELECT id FROM USER WHERE ? IN (emails_preferred, emails_account, emails_personal, emails_business))",
                new String[] {owner, userId}, null);
        }

        if (c != null) {
            try {
                res = c.getCount() > 0;
            } finally {
                c.close();
            }
        } else {
            res = false;
        }

        return res;
    }

    public final static int getPendingFriendRequests() {

        int res = 0;
        try {
            final ContentResolver resolver = WlmApplication.getResolver();
            final String owner = OAuthSessionManager.getOwner();

            if (!TextUtils.isEmpty(owner)) {
                final Cursor c = resolver.query(
                    ProviderConstants.CONTENT_URI_CONTACT_ROSTER, new String[] {"user_id"},
                    "owner = ? AND ? = subscription",
                    new String[] {owner, String.valueOf(Presence.Type.subscribe.ordinal())}, null);

                if (c != null) {
                    try {
                        res = c.getCount();
                    } finally {
                        c.close();
                    }
                }
            }
        } catch (final Exception e) {}

        return res;
    }

    public final static Cursor getPendingFriendRequestsCursor() {

        Cursor c = null;

        final String owner = OAuthSessionManager.getOwner();

        if (!TextUtils.isEmpty(owner)) {
            final ContentResolver resolver = WlmApplication.getResolver();
            // Returns null when there is no owner; otherwise an open cursor over all roster
            // columns that the caller must close.
            c = resolver.query(
                ProviderConstants.CONTENT_URI_CONTACT_ROSTER, null,
                "owner = ? AND ? = subscription",
                new String[] {owner, String.valueOf(Presence.Type.subscribe.ordinal())},
                "xmpp_name ASC, xmpp_updated_time ASC");
        }

        return c;
    }

    public final static boolean isPendingFriendRequest(final String jabberId) {

        boolean res = false;

        final String owner = OAuthSessionManager.getOwner();

        if (!TextUtils.isEmpty(owner) && !TextUtils.isEmpty(jabberId)) {

            // Smack's parseName keeps the part before '@', so "alice@host/res" is compared as
            // "alice".
            final String userId = StringUtils.parseName(jabberId);
            if (!TextUtils.isEmpty(userId)) {
                final Cursor c = WlmApplication.getResolver().query(
                    ProviderConstants.CONTENT_URI_CONTACT_ROSTER, new String[] {"user_id"},
                    "owner = ? AND ? = subscription AND ? = user_id",
                    new String[] {owner, String.valueOf(Presence.Type.subscribe.ordinal()), userId}, null);


                if (c != null) {
                    try {
                        res = c.getCount() > 0;
                    } finally {
                        c.close();
                    }
                }
            }
        }

        return res;
    }

    public final static boolean isFirstXMPPConnection() {

        // Defaults to true: with no owner, no session row, a null cursor or an exception, the call
        // reports a first connection.
        boolean res = true;

        try {

            final String owner = OAuthSessionManager.getOwner();

            if (!TextUtils.isEmpty(owner)) {

                final Cursor c = WlmApplication.getResolver().query(ProviderConstants.CONTENT_URI_SESSION, new String[] {"xmpp_first_connection"},
                    "owner = ?", new String[] {owner}, null);

                if (c != null) {

                    try {

                        if (c.moveToFirst()) {

                            // Only a stored 1 counts as true.
                            res = 1 == c.getInt(0);
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        } catch (final Exception e) {}

        return res;
    }

    public final static void setFirstXmppConnection(final boolean value, final String owner) {

        final ContentValues values = new ContentValues(1);

        values.put("xmpp_first_connection", value);

        // Only updates an existing session row for the owner; if none exists, nothing is inserted.
        WlmApplication.getResolver().update(ProviderConstants.CONTENT_URI_SESSION, values, "owner = ?", new String[] {owner});
    }

    //-------------------------------------------------------------------------

    public final static void rosterChatOpenOrClose(final boolean isChatting, final String userId, final String owner) {

        final ContentValues contentValuesDB = new ContentValues(1);
        contentValuesDB.put("is_chatting", isChatting);

        // Both user_id and owner must match, so the same user under another owner is left
        // unchanged.
        WlmApplication.getResolver().update(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, contentValuesDB,
            "user_id = ? AND owner = ?",
            new String[] {userId, owner});
        Logging.v("update for", userId, ". Is chatting?", isChatting);
    }
}
