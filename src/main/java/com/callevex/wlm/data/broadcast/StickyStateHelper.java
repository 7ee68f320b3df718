/*
 * Publishes app-wide state as sticky broadcasts: the activity stage, the OAuth, REST and XMPP
 * session states, and the signed-in user id. Any component can read the latest value by calling
 * registerReceiver with a null receiver and the matching filter. Each state enum is sent as its
 * ordinal in EXTRA_STATE_VALUE. Its valueOf(Intent) turns that ordinal back into a constant, or
 * into a fallback for that enum. broadcastState compares the new value with the current sticky one
 * and sends only on a change. The clear methods remove the state intents, and the per-contact
 * status intents for every contact id in the provider.
 */
package com.callevex.wlm.data.broadcast;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.provider.ProviderConstants;

public class StickyStateHelper {

    /**
     * Every action string is built from this prefix, and receivers must match these exact strings.
     */
    private static final String PREFIX = "com.callevex.wlm";

    public static final String FORCE_DISCONNECT = PREFIX + ".FORCE_DISCONNECT";
    public static final String MANUAL_DISCONNECT = PREFIX + ".MANUAL_DISCONNECT";

    public static final String STATE_OAUTH = PREFIX + ".STATE_OAUTH";
    public static final IntentFilter FILTER_OAUTH = new IntentFilter(STATE_OAUTH);
    /**
     * The Intent objects are shared statics. Each send overwrites their extra before broadcasting.
     */
    private static final Intent INTENT_OAUTH = new Intent(STATE_OAUTH);

    public static final String STATE_ACTIVITY = PREFIX + ".STATE_ACTIVITY";
    public static final IntentFilter FILTER_ACTIVITY = new IntentFilter(STATE_ACTIVITY);
    private static final Intent INTENT_ACTIVITY = new Intent(STATE_ACTIVITY);

    public static final String STATE_REST = PREFIX + ".STATE_REST";
    public static final IntentFilter FILTER_REST = new IntentFilter(STATE_REST);
    private static final Intent INTENT_REST = new Intent(STATE_REST);

    public static final String STATE_XMPP = PREFIX + ".STATE_XMPP";
    public static final IntentFilter FILTER_XMPP = new IntentFilter(STATE_XMPP);
    private static final Intent INTENT_XMPP = new Intent(STATE_XMPP);

    public static final String ME_RECEIVED = PREFIX + ".ME_RECEIVED";
    public static final IntentFilter FILTER_ME_RECEIVED = new IntentFilter(ME_RECEIVED);
    private static final Intent INTENT_ME_RECEIVED = new Intent(ME_RECEIVED);

    /**
     * Holds the enum ordinal for the state broadcasts, and the user id string for ME_RECEIVED.
     */
    public static final String EXTRA_STATE_VALUE = PREFIX + ".EXTRA_STATE_VALUE";

    /**
     * Matches only MANUAL_DISCONNECT. No filter here matches FORCE_DISCONNECT.
     */
    public static final IntentFilter FILTER_DISCONNECT = new IntentFilter(MANUAL_DISCONNECT);

    /**
     * Guards clearStateBroadcasts. While it is false, every call removes the four state intents.
     */
    private static boolean sClearedBroadcasts = false;

    public enum ActivityState {
        ACTIVITY_NOT_CREATED,
        SPLASHSCREEN,
        ACTIVITY_READY,
        ERROR;

        /**
         * A missing intent, a missing extra or an out-of-range extra all give
         * ACTIVITY_NOT_CREATED. For example, extra 2 gives ACTIVITY_READY and extra 7 gives
         * ACTIVITY_NOT_CREATED.
         */
        public static ActivityState valueOf(Intent intent) {
            ActivityState state;
            if (intent == null) {
                state = ACTIVITY_NOT_CREATED;
            } else {
                final int index = intent.getIntExtra(StickyStateHelper.EXTRA_STATE_VALUE, -1);
                final ActivityState[] values = values();
                // The ordinal is the stored value, so reordering or inserting constants changes
                // what old sticky intents decode to.
                state = index >= 0 && index < values.length ? values[index] : ACTIVITY_NOT_CREATED;
            }
            return state;
        }

        public static ActivityState getStickyState() {
            WlmApplication app = WlmApplication.getInstance();
            // With a null receiver, registerReceiver registers nothing and returns the current
            // sticky intent, or null if none exists.
            Intent intent = app.registerReceiver(null, FILTER_ACTIVITY);
            return valueOf(intent);
        }
    }

    public enum OAuthSessionState {
        TOKEN_MISSING, OAUTH_REQUIRED, TOKEN_READY, TOKEN_EXPIRED, ERROR;

        /**
         * This enum falls back to two different values: no sticky intent gives ERROR, while a bad
         * or missing extra gives TOKEN_MISSING.
         */
        public static OAuthSessionState valueOf(Intent intent) {
            OAuthSessionState state;
            if (intent == null) {
                state = ERROR;
            } else {
                final int index = intent.getIntExtra(StickyStateHelper.EXTRA_STATE_VALUE, -1);
                final OAuthSessionState[] values = values();
                state = index >= 0 && index < values.length ? values[index]
                            : TOKEN_MISSING;
            }
            return state;
        }
    }

    public enum RESTSessionState {
        WHO_AM_I, CONTACTLIST_REFRESHED, ERROR;

        /**
         * Both no intent and a bad extra give WHO_AM_I.
         */
        public static RESTSessionState valueOf(Intent intent) {
            RESTSessionState state;
            if (intent == null) {
                state = WHO_AM_I;
            } else {
                final int index = intent.getIntExtra(StickyStateHelper.EXTRA_STATE_VALUE, -1);
                final RESTSessionState[] values = values();
                state = index >= 0 && index < values.length ? values[index]
                            : WHO_AM_I;
            }
            return state;
        }
    }

    public enum XMPPSessionState {
        DISCONNECTED, CONNECTING, CONNECTED, ERROR;

        /**
         * Both no intent and a bad extra give DISCONNECTED.
         */
        public static XMPPSessionState valueOf(Intent intent) {
            XMPPSessionState state;
            if (intent == null) {
                state = DISCONNECTED;
            } else {
                final int index = intent.getIntExtra(StickyStateHelper.EXTRA_STATE_VALUE, -1);
                final XMPPSessionState[] values = values();
                state = index >= 0 && index < values.length ? values[index]
                            : DISCONNECTED;
            }
            return state;
        }

    }

    /**
     * These three senders are synchronized on the class, so their read-compare-send steps do not
     * interleave with one another.
     */
    public static synchronized void broadcastActivityState(ActivityState value) {
        broadcastState(INTENT_ACTIVITY, FILTER_ACTIVITY, value);
    }

    public static synchronized void broadcastOAuthState(OAuthSessionState value) {
        broadcastState(INTENT_OAUTH, FILTER_OAUTH, value);
    }

    public static synchronized void broadcastRestState(RESTSessionState value) {
        broadcastState(INTENT_REST, FILTER_REST, value);
    }

    /**
     * Returns true only when the XMPP state differed from the current sticky value and was sent.
     */
    public static boolean broadcastXmppState(XMPPSessionState value) {
        return broadcastState(INTENT_XMPP, FILTER_XMPP, value);
    }

    /**
     * A missing extra reads as -1, which matches no ordinal, so the first call always sends. For
     * example, if the sticky value is CONNECTING (1), sending CONNECTED (2) broadcasts and returns
     * true, while sending CONNECTING again returns false.
     */
    private static boolean broadcastState(Intent intent, IntentFilter filter, Enum<?> value) {
        final WlmApplication context = WlmApplication.getInstance();
        final int newOrdinal = value.ordinal();
        Intent old = context.registerReceiver(null, filter);

        boolean changed = false;
        if (old == null || old.getIntExtra(EXTRA_STATE_VALUE, -1) != newOrdinal) {
            changed = true;
            // This changes the shared static intent, so whatever extra it holds afterwards is the
            // last value sent.
            intent.putExtra(EXTRA_STATE_VALUE, newOrdinal);
            context.sendStickyBroadcast(intent);
        }
        return changed;
    }

    /**
     * userId must be non-null, because equals is called on it. The broadcast goes out only when
     * the id differs from the sticky one.
     */
    public static void broadcastMeReceived(String userId) {
        final WlmApplication context = WlmApplication.getInstance();
        Intent old = context.registerReceiver(null, FILTER_ME_RECEIVED);

        if (old == null || !userId.equals(old.getStringExtra(EXTRA_STATE_VALUE))) {
            INTENT_ME_RECEIVED.putExtra(EXTRA_STATE_VALUE, userId);
            context.sendStickyBroadcast(INTENT_ME_RECEIVED);
        }
    }

    /**
     * After removal, the valueOf and getStickyState lookups fall back to their defaults. The
     * ME_RECEIVED intent is not removed here.
     */
    public static void clearStateBroadcasts() {
        if (!sClearedBroadcasts) {
            WlmApplication instance = WlmApplication.getInstance();
            instance.removeStickyBroadcast(INTENT_ACTIVITY);
            instance.removeStickyBroadcast(INTENT_OAUTH);
            instance.removeStickyBroadcast(INTENT_REST);
            instance.removeStickyBroadcast(INTENT_XMPP);
        }
    }

    /** Removes the sticky avatar status broadcast of every known contact. */
    public static void clearStatusBroadcasts() {
        WlmApplication instance = WlmApplication.getInstance();

        ContentResolver contentResolver = instance.getContentResolver();
        // Asks only for the user_id column of every contact row.
        Cursor cursor = contentResolver.query(ProviderConstants.CONTENT_URI_CONTACT,
                    new String[] {"user_id"}, null, null, null);

        while (cursor.moveToNext()) {
            String userId = cursor.getString(0);
            if (userId != null) {
                // Each contact's action is the fixed status prefix followed by its user id. Rows
                // with a null id are skipped.
                Intent intent = new Intent("com.callevex.wlm.avatar.STATUS_UPDATE.".concat(userId));
                instance.removeStickyBroadcast(intent);
            }
        }
        cursor.close();
    }

}
