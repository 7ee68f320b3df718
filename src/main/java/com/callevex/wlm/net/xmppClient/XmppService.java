/*
 * Runs the messenger's XMPP session as an Android service. Each instance owns one XMPPLiveClient,
 * and a dedicated HandlerThread runs connection attempts, content observers and disconnects. The
 * nested Reconnector drives attempts: it posts initConnection with a growing delay, counts
 * retries, and runs a 60-second watchdog that restarts the service when the connection stays dead
 * while the worker is idle. Broadcast receivers turn connectivity, activity-state, OAuth, contact
 * and chat-state intents into reconnects, presence changes or packets. Incoming messages and
 * presences are written to the content provider and may raise status-bar notifications or
 * throttled toasts. Outgoing rows queued in the provider are sent once login succeeds. The static
 * host and port, together with sIsAloneOnBackground, survive restartService, so the next instance
 * reuses them.
 */
package com.callevex.wlm.net.xmppClient;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.MessengerProvider;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.restClient.WlmRestService;
import com.callevex.wlm.net.session.AccessToken;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.activity.ContactManagementDialogFragment;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.DisplayToast;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utility;
import com.callevex.wlm.utilities.Utils;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Background service holding the XMPP connection to the messenger server.<br>
 * <ul>
 * <li>connects, reconnects and redirects the xmpp session</li>
 * <li>stores incoming messages and presences, sends pending outgoing messages</li>
 * </ul>
 */
@SuppressLint("HandlerLeak")
public final class XmppService extends Service implements //
        Runnable, ConnectionCreationListener, ConnectionListener {

    /**
     * Action handled by mContactSubscriptionReceiver, which reads the contact in
     * "extra_contact_address" and the operation code in "extra_contact_subscription".
     */
    public static final String CONTACT_SUBSCRIPTION_ACTION = "com.callevex.wlm.intent.action.CONTACT_SUBSCRIPTION";

    /**
     * Action handled by mChatComposingReceiver, which reads a ChatStateNotification.Type ordinal
     * from "chat_state" and the recipient from "chat_to".
     */
    public static final String WLM_CHAT_STATE_NOTIFICATIONS_ACTION = "com.callevex.wlm.intent.action.WLM_CHAT_STATE_NOTIFICATIONS";

    /**
     * Default Smack packet reply timeout.
     */
    protected static final int DEFAULT_PACKET_REPLY_TIMEOUT = 5000;
    
    /**
     * Our xmpp packet reply timeout, applied once a connection is created.
     */
    private static final int PACKET_REPLY_TIMEOUT = 15000;

    /**
     * Host for the next client, shared by all instances because it is static; onRedirect writes it
     * before restartService, and the new instance's onServiceCreated passes it to the
     * XMPPLiveClient constructor, null included.
     */
    private static String sXmppHost = null;

    /**
     * Port paired with sXmppHost; onRedirect resets it to XMPPLiveClient.XMPP_PORT on every
     * redirect shown here.
     */
    private static int sXmppPort = XMPPLiveClient.XMPP_PORT;

    /**
     * Filter for the system connectivity broadcast consumed by mConnectivityReceiver.
     */
    private static final IntentFilter CONNECTIVITY_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /** true while the service keeps running without the activity. */
    private static boolean sIsAloneOnBackground = false;

    /** user which got a notification on screen. */
    public static String sNotificationOnScreenForUser;

    /**
     * Filter registered with mContactSubscriptionReceiver in onCreate.
     */
    private static final IntentFilter CONTACT_SUBSCRIPTION_FILTER = new IntentFilter(CONTACT_SUBSCRIPTION_ACTION);

    /**
     * Filter registered with mChatComposingReceiver in onCreate.
     */
    private static final IntentFilter CHAT_STATE_NOTIFICATION_FILTER = new IntentFilter(WLM_CHAT_STATE_NOTIFICATIONS_ACTION);

    /** Listens for connectivity status changes. */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        // Only reacts when the network comes up; a loss of connectivity is not acted on here.
        @Override
        public final void onReceive(Context context, Intent connStateIntent) {
            try {
                // A missing extra reads as false, so a broadcast without it counts as "network
                // up".
                boolean networkIsdown = connStateIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // When the network goes down nothing happens in this receiver; reconnects then
                // come from the connection listener callbacks and from the Reconnector.
                if (!networkIsdown) {
                    // network is up
                    if (!isConnected()) {
                        Logging.i("network available and not connected - connecting xmpp");
                        // Zeroing the retry counter gives the fresh network the full back-off
                        // budget before arm(2000) posts an attempt two seconds later; arm does
                        // nothing if a previous attempt is still pending and not yet expired.
                        mReconnector.mCurrentRetryCount.set(0);
                        mReconnector.arm(2000l);
                    } else {
                        Logging.i("network available and connected - staying idle");
                        // Connected already, so the keep-alive manager is only told the link is
                        // up.
                        mKeepAliveManager.onConnectionStateChanged(true);
                    }

                }
            } catch (Exception e) {
                Logging.printException(e);
            }
        }

        // True when there is no network info, when it is not connected, or when a network type was
        // recorded at login and the current type differs; for example, logged in on type 1 and now
        // on type 0 gives true, while -1 means nothing was recorded, so a type change alone does
        // not count.
        private final boolean checkNetworkSwitchedOff(NetworkInfo info) {
            return info == null || !info.isConnected() || (mConnectedOnNetwork > -1 && mConnectedOnNetwork != info.getType());
        }
    };

    /**
     * Last activity state received by mActivityReceiver; processMessageChat reads it to decide
     * whether a message in the chat shown on screen still notifies.
     */
    protected StickyStateHelper.ActivityState mAppState = StickyStateHelper.ActivityState.ACTIVITY_NOT_CREATED;
    private final BroadcastReceiver mActivityReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context ctxt, Intent intent) {
            // Decodes the ActivityState carried by the broadcast intent.
            StickyStateHelper.ActivityState currentState = StickyStateHelper.ActivityState.valueOf(intent);
            mAppState = currentState;
            switch (currentState) {
                case ACTIVITY_NOT_CREATED:
                    // The activity has gone away: the service keeps running only if the user chose
                    // to stay online on exit and the C2DM preference is off; in every other case
                    // it stops.
                    if (PreferencesManager.isStayOnlineOnExit()) {
                        // user wants us to run in background:
                        if (PreferencesManager.getBoolean(R.string.preference_connection_usec2dm_k, R.bool.preference_connection_usec2dm)) {
                            // won't stay online if C2DM is used...
                            stopSelf();
                        } else {
                            sIsAloneOnBackground = true;
                            // With sIsAloneOnBackground set, getCurrentPresence returns
                            // mDormantPresence, so this sends the background presence.
                            sendMyPresence();
                        }
                    } else {
                        stopSelf();
                    }
                    break;

                // Both branches do the same thing: they leave background mode and resend the
                // active presence.
                case SPLASHSCREEN:
                case ACTIVITY_READY:
                    if (sIsAloneOnBackground) {
                        // bring back in touch gracefully:
                        sIsAloneOnBackground = false;
                        sendMyPresence();
                    } else {
                        sIsAloneOnBackground = false;
                        sendMyPresence();
                    }
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Stops the service on a disconnect broadcast.
     */
    private final BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            Logging.i("Will stop Service");
            // Clearing the flag before stopSelf makes maybeStartReconnect and initConnection
            // refuse new attempts while the service shuts down.
            mServiceRunning = false;
            stopSelf();
        }
    };

    /**
     * Uptime in wall-clock milliseconds of the last shown toast; notifyNewMessageInToast refuses
     * new toasts for 2000 ms after it.
     */
    private long mLastToast;
    /**
     * Holds {from, user, displayName, text} between notifyNewMessageInToast and run on the main
     * thread; null means no toast is pending, and only one can be pending at a time.
     */
    private Object[] mPendingToast;
    private final BroadcastReceiver mContactSubscriptionReceiver = new BroadcastReceiver() {
        @SuppressWarnings("synthetic-access")
        @Override
        public final void onReceive(Context ctx, Intent intent) {
            // Acts only with a live connection and a non-empty address; other cases are dropped
            // silently.
            String address = intent.getStringExtra("extra_contact_address");
            if (mConnection != null && !TextUtils.isEmpty(address) && mConnection.isConnected()) {
                // A missing order reads as UNKNOWN and falls through to the default branch, so
                // nothing is sent.
                int order = intent.getIntExtra("extra_contact_subscription", ContactManagementDialogFragment.UNKNOWN);
                switch (order) {
                    case ContactManagementDialogFragment.ADD:
                        mConnection.addContact(address);
                        break;
                    case ContactManagementDialogFragment.REMOVE:
                        mConnection.removeContact(address);
                        break;
                    case ContactManagementDialogFragment.SUBSCRIBE:
                        mConnection.acceptSubscription(address);
                        break;
                    case ContactManagementDialogFragment.UNSUBSCRIBE:
                        mConnection.rejectSubscription(address);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Turns local chat-state broadcasts into outgoing XEP-0085 packets.
     */
    private transient final BroadcastReceiver mChatComposingReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                Logging.i("Receive intent", intent);
                if (intent != null && WLM_CHAT_STATE_NOTIFICATIONS_ACTION.equals(intent.getAction()) && mConnection != null) {
                    // The extra is an ordinal of ChatStateNotification.Type and defaults to
                    // active.
                    int state = intent.getIntExtra("chat_state", ChatStateNotification.Type.active.ordinal());
                    ChatStateNotification notif = new ChatStateNotification(state);
                    // The sender is the connection's own user, so the packet is addressed from
                    // this session.
                    notif.setFrom(mConnection.getUser());
                    notif.setTo(intent.getStringExtra("chat_to"));
                    mConnection.sendPacket(notif);
                }
            } catch (Exception e) {
                Logging.printException(e);
            }
        }

    };

    /** worker thread of this service; its name identifies the instance. */
    final HandlerThread mLooperThread = Utils.startThread();

    /** enqueue all xmpp process on this handler (ease concurrency issues) of this dedicated looper. */
    private final Handler mHandler = new Handler(mLooperThread.getLooper());

    /** listens to messages inserted to the outgoing queue. */
    private final ContentObserver mOutgoingMessageObserver = new ContentObserver(mHandler) {

        // Runs on the worker looper because the observer was built with mHandler, so the flush
        // happens off the main thread.
        @Override
        public void onChange(boolean selfChange) {
            Logging.d("got notified of a new outgoing message");
            // Sends every unsent outgoing row, not only the new one.
            sendPendingMessages();
        }
    };


    /** listens to unread msgs and clears the new message notification when there are none left. */
    private final ContentObserver mUnreadCountObserver = new ContentObserver(mHandler) {

        // Registered on CONTENT_URI_IMDB_MESSAGES in onCreate; processMessageChat inserts there
        // only for chats not on screen.
        @Override
        public void onChange(boolean selfChange) {
            Cursor c = DbUtils.getUnreadCounters();
            try {
                Logging.i("unread?", c.getCount());
                // Zero unread rows means nothing remains to announce, so the new-message
                // notification is removed and the remembered user is forgotten.
                if (c.getCount() == 0) {
                    sNotificationOnScreenForUser = null;
                    // clear the notification screen
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nm.cancel(R.id.notification_newMessage);
                }
            } finally {
                // Closed in finally so the cursor is released even if cancel throws.
                c.close();
            }
        }
    };

    /**
     * Cached in onCreate; every provider read and write of this service goes through it.
     */
    private ContentResolver mContentResolver;

    /**
     * Created in onCreate and set to null in onDestroy after it is told the connection is down.
     */
    private KeepAliveManager mKeepAliveManager;

    /**
     * false once the service is going down. Because <code>DISCONNECTED</code> broadcasts could still occur after it.<br>
     * This field allows to keep updating and reacting to other progress that is happenning on other threads (xmpp worker, main
     * thread or such).
     */
    boolean mServiceRunning = true;

    /** schedules the connection attempts. */
    private final Reconnector mReconnector = new Reconnector(this);

    /**
     * clearConnection removes it from the client when it is non-null and then drops it.
     */
    private PacketListener mPacketListener = null;

    /**
     * Created once per instance by onServiceCreated on the worker thread and set to null in
     * onDestroy, which is why callers check it for null.
     */
    private XMPPLiveClient mConnection;
    /**
     * Last state published through updateStatus, which acts only when the state changes.
     */
    private StickyStateHelper.XMPPSessionState mXmppState = StickyStateHelper.XMPPSessionState.DISCONNECTED;
    /**
     * Own user id returned by the login; sendPendingMessages stamps it into the user_id of sent
     * rows.
     */
    private String mMyUserId;

    /** true while a connection attempt is running. Access on mLooperThread (except when stopping the service) */
    boolean mIsInitingConnection = false;

    /**
     * Ensures the outgoing-message observer is registered once per login and unregistered once.
     */
    private final AtomicBoolean mIsReceiversRegistered = new AtomicBoolean(false);

    /**
     * Presence used while the activity is present.
     */
    private final LivePresence mActivePresence = new LivePresence(true);
    /**
     * Presence used while the service runs alone in the background.
     */
    private final LivePresence mDormantPresence = new LivePresence(false);

    /**
     * Type of the active network recorded after login; -1 when disconnected or not yet logged in.
     */
    private int mConnectedOnNetwork = -1;

    /**
     * Set by onRedirect so onDestroy leaves roster presences and open chats alone, since a new
     * instance follows immediately.
     */
    private boolean mIsRedirected = false;

    // -- SERVICE BIND callbacks (binder, creation, destruction)


    @Override
    public void onCreate() {
        // Receivers registered here are all unregistered in onDestroy through the tolerant
        // unregisterReceiver override.
        super.onCreate();

        mContentResolver = getContentResolver();
        registerReceiver(mConnectivityReceiver, CONNECTIVITY_FILTER);
        registerReceiver(mContactSubscriptionReceiver, CONTACT_SUBSCRIPTION_FILTER);
        registerReceiver(mActivityReceiver, StickyStateHelper.FILTER_ACTIVITY);
        registerReceiver(mDisconnectReceiver, StickyStateHelper.FILTER_DISCONNECT);
        registerReceiver(mChatComposingReceiver, CHAT_STATE_NOTIFICATION_FILTER);

        // notifyForDescendants is false, so only changes reported on exactly this URI reach the
        // unread observer.
        mContentResolver.registerContentObserver(ProviderConstants.CONTENT_URI_IMDB_MESSAGES, false, mUnreadCountObserver);

        mKeepAliveManager = new KeepAliveManager(this);
        // Smack calls connectionCreated for every connection it creates, which raises the reply
        // timeout and republishes the state.
        Connection.addConnectionCreationListener(this);

        // postAtFrontOfQueue places client creation ahead of anything already queued on the
        // worker, so mConnection exists before a queued attempt reaches initConnection.
        mHandler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                onServiceCreated();
            }
        });
        // Lets OAuth state changes suspend or resume retries.
        registerReceiver(mReconnector.mOauthReceiver, StickyStateHelper.FILTER_OAUTH);
        // Puts the service in the foreground at once with the initial DISCONNECTED notification.
        startForeground(mXmppState);
    }

    @SuppressWarnings("boxing")
    private void onServiceCreated() {
        // Runs on the worker thread, posted from onCreate.
        Logging.i("xmpp service starting up!");

        // Uses the static host and port, which may have been set by a redirect before the previous
        // instance restarted the service.
        mConnection = new XMPPLiveClient(this, sXmppHost, sXmppPort);
        try {

            // With the counter at 0, maybeStartReconnect computes ((1 << 0) - 1) * 1000 = 0 ms, so
            // the first login attempt is posted without delay.
            mReconnector.reset();
            mReconnector.maybeStartReconnect();
        } catch (Exception e) {
            Logging.printException(e);
            Logging.w("An error occurs while initializing XMPP connection -> Force to restart the service if network connectivity is OK");
            // If setup throws, the service restarts only while a network exists; otherwise a "no
            // network" toast is shown on the main thread.
            if (Utility.hasNetworkConnectivity()) {
                // we cannot establish XMPP connection => restart the service
                restartService();
            } else {
                Utils.getMainThreadHandler().post(new DisplayToast(getString(R.string.no_network), null, this));
            }
        }
    }

    /**
     * The legacy start callback and onStartCommand both funnel into onStart(Intent).
     */
    @Override
    public void onStart(Intent intent, int startId) {
        onStart(intent);
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the base class result, so restart behaviour is the platform default for Service.
        onStart(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles every start request: it applies the requested presence, then either resends the
     * presence or kicks off a connection.
     */
    private void onStart(Intent _intent) {
        Intent intent = _intent;
        // The system can restart the service with a null intent; an empty intent then gives
        // default extras.
        if (intent == null) {
            intent = new Intent();
        }
        // A start request revives the service even after a disconnect broadcast cleared this flag.
        mServiceRunning = true;
        // -1 means no presence was requested.
        int pres = intent.getIntExtra("live_presence", -1);
        boolean fromActivity = intent.getBooleanExtra("from_activity", false);

        Logging.i("onStartCommand XMPP SERVICE", intent, intent.getExtras(), "| fromActivity=", fromActivity, "& pres=",
                pres);

        // A start from the activity means the user is back, so the dormant presence stops being
        // used.
        if (fromActivity) {
            sIsAloneOnBackground = false;
        }

        // An explicit presence is stored in the active presence, which getCurrentPresence now
        // returns.
        if (pres > -1) {
            sIsAloneOnBackground = false;
            mActivePresence.updatePresence(pres);
        }

        // When already authenticated, only the presence needs refreshing.
        if (mConnection != null && mConnection.isAuthenticated()) {
            Logging.i("onStartCommand: XMPP SERVICE is connected. Updating presence", getCurrentPresence());
            sendMyPresence();
        } else {
            // A fresh attempt starts only from DISCONNECTED or ERROR; while CONNECTING, or
            // CONNECTED but not yet authenticated, the running attempt is left alone.
            if (mXmppState == StickyStateHelper.XMPPSessionState.DISCONNECTED
                    || mXmppState == StickyStateHelper.XMPPSessionState.ERROR) {

                // not connecting and no socket - try starting connection now
                Logging.e("onStartCommand: XMPP SERVICE is not connected/connecting. Try connecting now...");
                // Zeroing the counter makes the first retry immediate (delay 0 ms).
                mReconnector.reset();
                mReconnector.maybeStartReconnect();
            } else {
                // Logs why no attempt was started.
                Logging.i("mIsInitingConnection:", mIsInitingConnection, "mConnection.isAuthenticated()",
                        mConnection == null ? false : mConnection.isAuthenticated());
            }
        }

    }

    /**
     * @return xmpp connection of this process instance.
     */
    XMPPLiveClient getConnection() {
        // Package-visible accessor; null before onServiceCreated and after onDestroy.
        return mConnection;
    }

    /**
     * Stops and starts the service through the application context, so a new instance with a new
     * worker thread and client replaces this one; the static host, port and background flag carry
     * over.
     */
    static final void restartService() {
        // Logs the six callers that led to the restart.
        Logging.printCallStack(6, "detroying service");
        WlmApplication context = WlmApplication.getInstance();
        Intent serviceIntent = new Intent(context, XmppService.class);
        context.stopService(serviceIntent);
        context.startService(serviceIntent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service does not support binding; clients talk to it through start intents and
        // broadcasts.
        return null;
    }

    // --- service shutdown callbacks

    @Override
    public final void onDestroy() {
        // Teardown order matters: flags first, then the connection, then receivers, and finally
        // the worker thread is quit after its queued work.
        Logging.i("xmpp service going down...", this);

        // cancel all notifications
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification of this app, including the foreground and new-message ones.
        nm.cancelAll();

        // Tells the keep-alive manager the link is down before dropping it.
        if (mKeepAliveManager != null) {
            mKeepAliveManager.onConnectionStateChanged(false);
            Connection.removeConnectionCreationListener(mKeepAliveManager);
            mKeepAliveManager = null;
        }

        // Together with mServiceRunning these flags make initConnection return early if a retry
        // still runs before the worker quits.
        mIsInitingConnection = true; // prevents from new connections
        mServiceRunning = false; // as precautionary measure clear first this flag

        // clearConnection posts the disconnect onto the worker, so it must come before
        // mReconnector.removeCallbacks, whose quit runnable is posted after it and lets the
        // disconnect run first.
        clearConnection();
        Connection.removeConnectionCreationListener(this);
        Connection.removeConnectionCreationListener(mKeepAliveManager);

        // Detaches this service and the keep-alive manager from the client before dropping the
        // reference.
        if (mConnection != null) {
            mConnection.removeConnectionListener(this);
            mConnection.removeConnectionListener(mKeepAliveManager);
            mConnection = null;
        }

        // Each call tolerates receivers that were never registered, thanks to the override below.
        unregisterReceiver(mActivityReceiver);
        unregisterReceiver(mDisconnectReceiver);
        unregisterReceiver(mConnectivityReceiver);
        unregisterReceiver(mChatComposingReceiver);
        unregisterReceiver(mReconnector.mOauthReceiver);
        unregisterReceiver(mContactSubscriptionReceiver);
        mContentResolver.unregisterContentObserver(mUnreadCountObserver);

        // clear all posted tasks synchronously:
        mReconnector.removeCallbacks();
        // A plain shutdown marks every contact that is not yet OFFLINE as offline and closes the
        // chats; a redirect skips both because a new instance takes over.
        if (!mIsRedirected) {
            // don't clear if followed by service redirection
            ContentValues values = new ContentValues(1);
            values.put("live_presence", LivePresence.VALUES.OFFLINE.ordinal());

            // The where clause is "live_presence != " followed by the OFFLINE ordinal, so rows
            // already offline are left untouched.
            mContentResolver.update(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, values, "live_presence" + " != "
                    + LivePresence.VALUES.OFFLINE.ordinal(), null);
            DbUtils.closeChats();
        }
    }

    @Override
    public String toString() {
        // The worker thread name identifies the instance in log lines that pass this service.
        return mLooperThread.getName();
    }

    /** ensure we reliably unregister without unnecessary boiler plate code of duplicating implementation of this contract */
    @Override
    public final void unregisterReceiver(BroadcastReceiver receiver) {
        // Swallowing IllegalArgumentException lets onDestroy unregister every receiver without
        // tracking which ones were registered.
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // silent: receiver was not registered
        }
    }


    /**
     * Called after a successful login; the compare-and-set registers the outgoing observer only
     * once and then flushes the messages queued while offline.
     */
    private final void registerReceivers() {
        synchronized (mIsReceiversRegistered) {
            if (mIsReceiversRegistered.compareAndSet(false, true)) {
                // notifyForDescendants is true, so inserts on child URIs of the outgoing queue
                // also trigger a flush.
                mContentResolver.registerContentObserver(ProviderConstants.CONTENT_URI_MESSAGES_OUT, true, mOutgoingMessageObserver);
                sendPendingMessages();
            } else {
                Logging.w("FIXME: bogus attempt to register twice!");
            }
        }
    }

    /**
     * Called from clearConnection; the compare-and-set makes repeated calls harmless and re-arms
     * registerReceivers for the next login.
     */
    private final void unregisterReceivers() {
        if (mIsReceiversRegistered.compareAndSet(true, false)) {
            mContentResolver.unregisterContentObserver(mOutgoingMessageObserver);
        }
    }

    public final String getMyUserId() {
        return mMyUserId;
    }


    /**
     * Publishes a new session state: it is a no-op when the state is unchanged, and otherwise
     * broadcasts the state and refreshes the foreground notification.
     */
    private final void updateStatus(StickyStateHelper.XMPPSessionState newState) {
        if (!mXmppState.equals(newState)) {
            mXmppState = newState;
            // On DISCONNECTED the recorded network type is cleared and the user's own presence is
            // broadcast as OFFLINE to the UI.
            if (newState == StickyStateHelper.XMPPSessionState.DISCONNECTED) {
                // clear connection related flags:
                mConnectedOnNetwork = -1;
                ContactDivot.broadcast(true, null, "live_presence", LivePresence.VALUES.OFFLINE.ordinal());
            }
            StickyStateHelper.broadcastXmppState(newState);
            startForeground(newState);
            Logging.printCallStack(4, "updated status", newState, "on", this);
        }
    }

    /**
     * Builds the ongoing notification for a session state and posts it as the foreground
     * notification.
     */
    private void startForeground(StickyStateHelper.XMPPSessionState state) {
        String title = DbUtils.getMyDisplayName();
        // Without a stored display name the ticker and text are empty.
        if (title == null) {
            title = "";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Only CONNECTED, CONNECTING and DISCONNECTED build a notification; any other state, such
        // as ERROR, returns and keeps the one already shown.
        switch (state) {
            case CONNECTED:
                builder.setSmallIcon(R.drawable.ic_stat_notify_connected);
                break;
            case CONNECTING:
                builder.setSmallIcon(R.drawable.ic_stat_notify_disconnected); // TODO: loading animation
                break;
            case DISCONNECTED:
                builder.setSmallIcon(R.drawable.ic_stat_notify_disconnected);
                break;
            default:
                return;
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setUsesChronometer(true);

        builder.setTicker(title);

        // Tapping the notification opens the messenger activity.
        PendingIntent intent = PendingIntent.getActivity(this, 0, MessengerActivity.getLaunchIntent(), 0);
        builder.setContentIntent(intent);

        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(false);

        // Posted only from Eclair on; Honeycomb and later use the custom layout, while older
        // versions use the standard title and text.
        if (Utils.IS_ECLAIR) {
            if (Utils.IS_HONEYCOMB) {
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.status_bar_latest_event_content);
                contentView.setViewVisibility(R.id.overlay, View.GONE);

                contentView.setTextViewText(android.R.id.message, title);
                contentView.setImageViewResource(android.R.id.icon, R.drawable.ic_launcher);
                contentView.setTextViewText(android.R.id.title, getString(R.string.app_short_name));

                builder.setContent(contentView);
            } else {
                builder.setContentTitle(getString(R.string.app_short_name)).setContentText(title);
            }
            Notification notification = builder.build();
            // A fixed id is used for every state, so each update replaces the same notification
            // instead of stacking another.
            startForeground(StickyStateHelper.XMPPSessionState.CONNECTED.ordinal(), notification); // one notification, whatever the state
        }
    }

    /**
     * Drops the current session: it zeroes the retry counter, detaches listeners, posts the
     * disconnect onto the worker, stops the outgoing flush and restores Smack's default reply
     * timeout.
     */
    public final void clearConnection() {
        mConnectedOnNetwork = -1;
        mReconnector.reset();

        // A local copy keeps the posted disconnect aimed at this client even though onDestroy sets
        // mConnection to null right afterwards.
        final XMPPLiveClient connection = mConnection;
        if (connection != null) {

            // Sets the client's isRedirected flag before it is disconnected.
            connection.isRedirected = true;

            // remove current listeners before disconnect():
            connection.removeConnectionListener(this);
            if (mPacketListener != null) {
                connection.removePacketListener(mPacketListener);
            }

            // The disconnect runs on the worker, so the calling thread, often the main thread,
            // does not wait on the socket.
            if (connection.isConnected()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                            Logging.printException(e);
                        }
                    }

                });
            }
            // Without this, the outgoing observer would keep trying to send over the dropped
            // connection.
            unregisterReceivers(); // stop sending outgoing messages and listening for new ones
        }
        // The timeout goes back to 5000 ms until connectionCreated raises it to 15000 again.
        mPacketListener = null;
        // restore base value for chat connections...
        SmackConfiguration.setPacketReplyTimeout(DEFAULT_PACKET_REPLY_TIMEOUT);
    }

    /**
     * True when there is no active network or it is not available.
     */
    @SuppressWarnings({ "boxing" })
    private final boolean checkNetworkIsDown() {

        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean isDown = info == null || !info.isAvailable();
        if (!isDown) {
            Logging.i(info);
        }
        return isDown;
    }

    /**
     * Entry point of every scheduled attempt, called by Reconnector.run on the worker thread; the
     * guards run in order: service stopped, client missing, attempt in progress, already
     * authenticated.
     */
    public final void initConnection() {
        if (!mServiceRunning) {
            Logging.w("this instance is terminated", this);
            return;
        }

        if (mConnection == null) {
            Logging.w("Can't connect: connection is <null>");
            return; // even not started yet
        }

        // An attempt past the Reconnector's expiry counts as stale, so a new one may start despite
        // the flag.
        if (mIsInitingConnection && !mReconnector.isExpired()) {
            Logging.w("already connecting");
            return;
        }

        // Already authenticated, so the state is only republished.
        if (mConnection.isAuthenticated()) {
            Logging.v("already connected");
            updateStatus(StickyStateHelper.XMPPSessionState.CONNECTED);
            return; /* success */
        }

        // else connection closed or error has occurred
        mIsInitingConnection = true;
        // Performs the login synchronously on this thread.
        StickyStateHelper.XMPPSessionState initState = _initConnection();

        {
            // CONNECTED clears any earlier failure notification; DISCONNECTED schedules the next
            // back-off retry; CONNECTING and ERROR schedule nothing here, because the ERROR paths
            // have already redirected, scheduled a retry or stopped the service.
            switch (initState) {
                case CONNECTING:
                    break;
                case CONNECTED:
                    clearConnectionFailed();
                    updateStatus(StickyStateHelper.XMPPSessionState.CONNECTED);
                    break;
                case DISCONNECTED:
                    mReconnector.maybeStartReconnect();
                    break;
                default:
                    break;
            }
            // The flag is cleared whatever the outcome, so the next attempt is not blocked.
            mIsInitingConnection = false;
        }
    }

    /**
     * Logs in to the xmpp server with the current access token.
     * 
     * @return the resulting session state
     */
    private final StickyStateHelper.XMPPSessionState _initConnection() {
        // Returns CONNECTED, DISCONNECTED or ERROR; the cause decides which one, and the caller
        // decides whether to retry.
        Logging.i("init connection on", Thread.currentThread().getName());

        final XMPPLiveClient connection = mConnection;
        StickyStateHelper.XMPPSessionState result = StickyStateHelper.XMPPSessionState.DISCONNECTED;
        // Already authenticated: it refreshes the user id and presence only.
        if (connection.isAuthenticated()) {
            mMyUserId = connection.getMyUserIDFromXMPP();
            LivePresence.VALUES sent = sendMyPresence();
            Logging.v("Already connected: update connection with activePresence", sent);
            result = StickyStateHelper.XMPPSessionState.CONNECTED;
        } else {
            // Reads the stored token without forcing a refresh.
            AccessToken tokens = OAuthSessionManager.getAccessToken(false);

            // A missing or expired token starts a new login through the application and returns
            // DISCONNECTED, so initConnection schedules a retry; OAuth broadcasts may then zero or
            // suspend the retries.
            boolean error = tokens == null || tokens.isExpired();
            if (error) {
                Logging.w("connection failure: token missing", tokens);
                // ask relogin:
                result = StickyStateHelper.XMPPSessionState.DISCONNECTED;
                WlmApplication.getInstance().liveAuthLogin();
                tokens = OAuthSessionManager.getAccessToken(true);
                // Clears the in-progress flag early, since no login started.
                mIsInitingConnection = false;

            } else if (Utility.hasNetworkConnectivity()) {
                // Resets the oldest-presence date, registers the listener, then logs in with the
                // token.
                try {
                    // reset to now as oldest presence date
                    DbUtils.resetOldestPresence(OAuthSessionManager.getOwner());

                    connection.addConnectionListener(this);

                    // do login:
                    mMyUserId = connection.logIn(tokens.getToken());

                } catch (XMPPException ex) {
                    // XMPP failures go through connectionClosedOnError, which either restarts on
                    // the default host or schedules a retry; returning ERROR keeps initConnection
                    // from scheduling a second one.
                    connectionClosedOnError(ex);
                    return StickyStateHelper.XMPPSessionState.ERROR;
                } catch (Exception ex) {
                    Logging.e("xmpp login failed");
                    Logging.printException(ex);
                    // Any other failure requests a new OAuth login and returns DISCONNECTED, so a
                    // retry is scheduled as well.
                    WlmApplication.getInstance().liveAuthLogin();
                    return StickyStateHelper.XMPPSessionState.DISCONNECTED;
                }

                // A login that returns no user id stops the service.
                if (mMyUserId == null) {
                    stopSelf();
                    return StickyStateHelper.XMPPSessionState.ERROR;
                }

                // signify success
                Logging.i("initConnection: logged in succesfully", mMyUserId);
                // Records the network type so a later network switch can be detected.
                mConnectedOnNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType();
                // A successful login restores the full retry budget.
                mReconnector.reset();
                result = StickyStateHelper.XMPPSessionState.CONNECTED;
                // Must follow the login: sendChatMessage sends only while authenticated, and the
                // flush stops at the first row it cannot send.
                registerReceivers(); // execute queued messages and subscribe for new outgoing messages
                // Announces the current presence on the new session.
                sendMyPresence();

            } else {
                Logging.e("connection failure: network down");
                // No network: it returns DISCONNECTED and initConnection schedules a retry with
                // back-off.
                result = StickyStateHelper.XMPPSessionState.DISCONNECTED;
            }
        }
        return result;
    }

    // external query the state of connection on this service.
    public final boolean isConnected() {
        // Connected here means authenticated, not merely a connected socket.
        return mConnection == null ? false : mConnection.isAuthenticated();
    }

    /**
     * Send a chat message over current connection
     * 
     * @param to
     * @param message
     * @return true if the message was handed to the connection
     */
    public final boolean sendChatMessage(String to, String message) {
        // Returns true once the message is handed to the client while authenticated; it confirms
        // nothing about delivery.
        boolean isSent = false;
        if (isConnected()) {
            mConnection.sendMessage(to, message);
            isSent = true;
        }
        return isSent;
    }

    /**
     * Send messages that are sitting on the outgoing messages queue and mark the sent ones.
     */
    public final void sendPendingMessages() {
        // Flushes the outgoing queue of the current owner oldest first, then marks the sent rows
        // in a single update; nothing happens without an owner.
        String owner = OAuthSessionManager.getOwner();
        if (owner != null) {
            HashSet<Long> ids = null;

            String[] args = { owner };
            // Columns are read by index: 0 is the row id, 1 the recipient, 2 the body.
            Cursor msgs = mContentResolver.query(ProviderConstants.CONTENT_URI_MESSAGES, DbUtils.PROJECTION_MSG_TO_SEND,
                    "(NOT incoming) AND (NOT out_sent) AND owner= ?", args, "timestamp ASC");

            int count = msgs.getCount();
            if (count != 0) {
                Logging.i("attempt to send", count, "pending messages");
                ids = new HashSet<Long>();
                // Stops at the first row that cannot be sent, so later messages never overtake
                // earlier ones; unsent rows stay queued for the next flush.
                while (msgs.moveToNext()) {
                    boolean sendOK = sendChatMessage(msgs.getString(1), msgs.getString(2));
                    if (sendOK) {
                        ids.add(msgs.getLong(0));
                    } else {
                        break;
                    }
                }
                msgs.close();
                // The ids become a where clause such as "_id IN (4, 7, 9)", in the set's iteration
                // order.
                if (!ids.isEmpty()) {
                    String where = "_id IN (" + TextUtils.join(", ", ids) + ")";
                    ContentValues cv = new ContentValues(3);
                    cv.put("out_sent", Boolean.TRUE);
                    cv.put("user_id", mMyUserId);
                    cv.put("timestamp", System.currentTimeMillis());
                    // Marks the rows sent, stamps the own user id and replaces the timestamp with
                    // the send time.
                    mContentResolver.update(ProviderConstants.CONTENT_URI_MESSAGES_OTHER, cv, where, null);
                }

            } else {
                msgs.close();
            }
        }
    }

    // --- xmpp events callbacks

    /**
     * {@inheritDoc}
     */
    @Override
    public final void connectionCreated(Connection connection) {
    
        // A non-XMPPConnection always counts as valid; an XMPPConnection counts only while
        // connected.
        boolean isStillValid = !(connection instanceof XMPPConnection) || ((XMPPConnection) connection).isConnected();
        if (isStillValid) {
            // update only whith valid connectionCreated
            SmackConfiguration.setPacketReplyTimeout(PACKET_REPLY_TIMEOUT);
            // Raises the reply timeout to 15000 ms; clearConnection sets it back to 5000 ms.
            Logging.notify(R.drawable.ic_stat_notify_connected, "connectionCreated:\nConnection created");

            // re-register idempotently:
            connection.removeConnectionListener(this);
            connection.addConnectionListener(this);
            updateStatus(StickyStateHelper.XMPPSessionState.CONNECTED);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void connectionClosed() {
        // When the service is stopping, the state is forced to DISCONNECTED; maybeStartReconnect
        // then returns at once because mServiceRunning is false.
        Logging.notify(R.drawable.ic_stat_notify_disconnected,
                "connectionClosed:\nThe connection was closed normally or the reconnection process has been aborted.");
        if (!mServiceRunning) {
            // not listening any more: force disconnected state:
            updateStatus(StickyStateHelper.XMPPSessionState.DISCONNECTED);
        }
        Logging.i("init new connection?", mServiceRunning);
        // While running, this schedules the next attempt with back-off and publishes CONNECTING.
        mReconnector.maybeStartReconnect();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void connectionClosedOnError(Exception e) {
        // connection abnormal (socket level failures) or protocol level failures
        if (e instanceof IllegalArgumentException && sXmppHost != null) {
            // An IllegalArgumentException while a custom host is set resets to the default host
            // and restarts the service; with the default host already in use it falls through to a
            // normal retry.
            onRedirect(null);
            return;
        } else if (e instanceof XMPPException) {
            XMPPException xmppEx = (XMPPException) e;
            StreamError error = xmppEx.getStreamError();
            if (error != null) {
                String errMessage = error.getCode();
                // A see-other-host stream error restarts on the default host.
                if ("see-other-host".equals(errMessage)) {
                    // redirect: Smack 3.2.1 keeps only the condition, not the host[:port] text, so back to the default host
                    onRedirect(null);
                    return;
                }
            }
            Throwable ex = xmppEx.getWrappedThrowable();
            // An unresolvable host restarts on the default host, even if that host is already the
            // default.
            if (ex instanceof UnknownHostException) {
                onRedirect(null); // no-host
                return;
            }
            final String msg = e.getMessage();
            if (msg != null) {
                // An OAuth SASL failure requests a new login and still falls through to the retry
                // below.
                if (msg.contains("SASL authentication failed using mechanism X-MESSENGER-OAUTH2")) {
                    WlmApplication.getInstance().liveAuthLogin();
                } else if ("No response from the server.".equals(msg) && sXmppHost != null) {
                    // a chance that host is down
                    onRedirect(null);
                    return;
                }
            }
        }

        // Every other error is retried with back-off.
        mReconnector.maybeStartReconnect();
    }

    /**
     * called when unable to resolve current xmpp host.<br>
     * xmpp host is current redirected to the new host (new or regular host).
     */
    final void onRedirect(String actualHost) {
        // Redirects to the given host with the default port.
        onRedirect(actualHost, XMPPLiveClient.XMPP_PORT);
    }

    /**
     * Stores the target in the static fields read by the next instance's onServiceCreated, marks
     * this instance as redirected so onDestroy keeps the roster state, then restarts the service.
     */
    private final void onRedirect(String actualHost, int port) {
        Logging.w("XMPP redirect to:", actualHost, port);
        mIsRedirected = true;
        XmppService.sXmppHost = actualHost;
        XmppService.sXmppPort = port;

        // trivial implementation: restart whole service.
        restartService();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void reconnectingIn(final int seconds) {
        // ConnectionListener callback announcing a pending reconnect; it only publishes
        // CONNECTING.
        Logging.notify(R.drawable.ic_stat_notify_disconnected, "reconnectingIn:\nThe connection will retry to reconnect in" + seconds
                + "seconds.");
        updateStatus(StickyStateHelper.XMPPSessionState.CONNECTING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void reconnectionSuccessful() {
        // Only republishes the state; it does not resend the presence or flush the queue.
        Logging.d("reconnectionSuccessful:\nThe connection has reconnected successfully to the server");
        updateStatus(StickyStateHelper.XMPPSessionState.CONNECTED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void reconnectionFailed(Exception e) {
        // Publishes DISCONNECTED and schedules one of this service's own back-off retries.
        Logging.notify(R.drawable.ic_stat_notify_disconnected,
                "reconnectionFailed: An attempt to connect to the server has failed.\nThe connection will keep trying reconnecting to the server in a moment.");
        Logging.printException(e);
        updateStatus(StickyStateHelper.XMPPSessionState.DISCONNECTED);
        mReconnector.maybeStartReconnect();
    }

    /**
     * Stores an incoming chat message and notifies the user, or handles a composing notification.
     * 
     * @param inMsg
     *            The INCOMING chat message
     */
    public final void processMessageChat(Message inMsg) {
        // A message without a body can only be a chat-state notification; among those, only
        // composing is handled and the rest are logged and ignored.
        String text = inMsg.getBody();
        if (text == null) {
            Logging.i(inMsg.toXML());

            // Looks only for the composing element in the XEP-0085 namespace, so paused or active
            // states are ignored.
            PacketExtension pe = inMsg.getExtension("composing", "http://jabber.org/protocol/chatstates");

            if (pe != null) {
                // http://xmpp.org/extensions/xep-0085.html
                processCompose(inMsg);
            } else {
            	Logging.e("IGNORED", inMsg.toXML());            	          
            }

        } else {

            // Stored only when both the sender and the owner are known.
            String owner = OAuthSessionManager.getOwner();

            String from = inMsg.getFrom();
            if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(owner)) {

                // The chat is keyed by the sender's name part, not the full address.
                String user = XmppUtils.parseName(from);

                // Creates the chat in state ACTIVEONBG when none exists.
                ChatPageInfo info = DbUtils.getOrCreateChatEntry(mContentResolver, user, ChatState.ACTIVEONBG);
                String chat_id = info.getChatIdString();
                int chatState = info.getState();
                // Sends the per-chat broadcast without the COMPOSING extra that processCompose
                // adds for the same action.
                Intent notif = new Intent("com.callevex.wlm.avatar.CHAT_COMPOSING.".concat(chat_id));
                sendBroadcast(notif);

                Logging.i("new message in chat", chat_id, "(state", chatState, ") from", from, " parsedFrom", user, ":", text);

                // ACTIVEONFG means the chat is on screen.
                boolean isInForeground = (ChatState.ACTIVEONFG.ordinal() == chatState); // chat is shown on screen

                ContentValues values = new ContentValues(10);

                values.put("incoming", true);
                values.putNull("out_sent");

                // Stored as unread.
                values.put("in_read", "0");

                values.put("chat_id", chat_id);
                values.put("user_id", XmppUtils.parseName(inMsg.getTo()));
                values.put("buddy", from);
                values.put("timestamp", System.currentTimeMillis());
                values.put("owner", owner);

                // For a chat created by this message, the chat info adds its buddy-entered values
                // to the row.
                if (info.isNewlyCreated()) {
                    info.markBuddyEntered(values);
                }

                values.put("type", inMsg.getType().ordinal());
                values.put("body", text);

                // Every message goes into its chat.
                mContentResolver.insert(MessengerProvider.getUriForIncomingMessage(chat_id), values);

                // Messages for a chat not on screen are also counted in the unread table that
                // mUnreadCountObserver watches.
                if (!isInForeground) {
                    mContentResolver.insert(ProviderConstants.CONTENT_URI_IMDB_MESSAGES, values);
                }

                // Notifies when the chat is off screen, or when it is on screen, the activity is
                // ready and the current-chat notification preference is on.
                if (!isInForeground || (StickyStateHelper.ActivityState.ACTIVITY_READY.equals(mAppState) && PreferencesManager
                        .getBoolean(R.string.preference_notification_currentchat_k, R.bool.preference_notification_currentchat))) {

                    String displayName = DbUtils.getDisplayNames(user);

                    UIUtils.notifyNewMessageInStatusBar(user, displayName, text);
                    // The toast is still subject to its own preference and the 2-second throttle.
                    notifyNewMessageInToast(true, from, user, displayName, text);
                }

            }
        }

    }
    
    /**
     * Turns the row of an incoming message into an outgoing one and queues canned replies chosen
     * by the text's prefix: "count N", "time", "smile", or "ping N"/"pong N"; any exception is
     * swallowed.
     */
    @Deprecated
    private final void debugAutoAnswerMachine(final ContentValues values, final String text) {
        // AUTO reply machine
        try {
            // The same ContentValues are reused as an outgoing, read, unsent row for every reply
            // below.
            values.put("in_read", true);
            values.put("out_sent", false);
            values.put("incoming", false);
            // "count 3" inserts "counting... 1" to "counting... 3" on a background task, one
            // second apart.
            if (text.startsWith("count ")) {
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {

                            // substring(6) skips "count "; a non-numeric count ends the task
                            // silently.
                            int cpt = Integer.parseInt(text.substring(6));
                            for (int i = 1; i <= cpt; i++) {
                                values.put("body", "counting... " + i);
                                values.put("timestamp", System.currentTimeMillis());
                                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);
                                SystemClock.sleep(1000);
                            }
                        } catch (Exception e) {
                            // NumberFormatException e,
                        }
                        return null;
                    }
                }.execute();
            } else if (text.startsWith("time")) {
                long now = System.currentTimeMillis();
                // Milliseconds left in the current hour: with now % 3600000 = 600000, next is
                // 3000000 ms, about 50 min.
                long next = 3600000 - (now % 3600000);
                values.put("body", "Hello! Now, it is " + new Date(now).toLocaleString()
                        + " and we'll change to the next hour in " + next + "ms, that is approx. " + (next / 60000) + "min.");
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);
            } else if (text.startsWith("smile")) {

                // Lists every configured smiley code with its index in one message.
                String[] smileys = WlmApplication.getR().getStringArray(R.array.smiley_codes);

                values.put("body", "I'm Happy! :) :-) :):) :-)::):-) :)happy:-):)hap:)py\nLol :d :D :-d :-D");
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);

                values.put("body", "Tongue :p :-p :P :-P\nHOT 8-)\nMixed feelings :D:):p(h)");
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);

                StringBuilder b = new StringBuilder(500);
                b.append("All my moods ");
                for (int i = 0; i < smileys.length; i++) {
                    b.append(i).append(": ").append(smileys[i]);
                }
                String allSmileys = b.toString();
                values.put("body", allSmileys);
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);

                // android known prebuilt smileys
                values.put("body", "Android smileys:\n:-D :-\\ :-[ O:-) :'( :-! B-) :-* :O :-$ =-O ;-) :-) :-( :-P");
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);

                values.put("body",
                        "WLM web version::):D;):-O:P(H):@:$:S:(:'(:|(6)(A)(L)(U)(M)(@)(&)(S)(*)(~)(8)(E)(F)(W)(O)(K)(G)(^)(P)(I)(C)(T)({)(})(B)(D)(Z)(X)(Y)(N)");
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);

                values.put("body",
                        "WLM client base:(N)(Y)(X)(Z)(D)(B)(})({)(T)(C)(I)(P)(^)(G)(K)(W)(F)(E)(8)(~)(*)(S)(&)(@)(M)(U)(L)(A)(6):|:'(:(:S:$:@(H):):D;):O:P:[");
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);

                values.put(
                        "body",
                        "WLM client plus::) :D ;) :O :P (H) :@ :$ :S :( :'( :| (6) (A) :[ :-# 8o| 8-| ^o) :-* +o( (brb) :^) *-) <o) 8-) |-) ;-\\ :-\\ (jk) (J) (V) (lol) (rotfl) :8) (ff) (fm) :'| :] :} (BOO) *| *\\ ;@ (wm) (xo) (L) (U) (@) (&) (S) (*) (~) (8) (E) (F) (W) (O) (K) (G) (^) (P) (I) (C) (T) ({) (}) (B) (D) (Z) (X) (Y) (N) (nnh) (#) (R) (sn) (tu) (pl) (||) (pi) (so) (au) (ap) (um) (ip) (co) (mp) (st) (pu) (yn) (h5) (mo) (bah) (li) (wo) ('.') (bus) *p* *s* (M) (xx)");
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);
            } else if (text.startsWith("ping ") || text.startsWith("pong ")) {
                // The counter goes down by one on each bounce: "ping 3" answers "Pong 2", and
                // "ping 1" gives 0 and answers "Pouf...".
                int cpt = Integer.parseInt(text.substring(5)) - 1;
                if (cpt > 0) {
                    values.put("body", (text.startsWith("ping") ? "Pong " : "Ping ") + cpt);
                } else {
                    values.put("body", "Pouf...");
                }
                mContentResolver.insert(ProviderConstants.CONTENT_URI_MESSAGES_OUT, values);
            }
        } catch (Exception e) {
            // nope:
        }
    }

    /**
     * Schedules one custom toast on the main thread, after checking the preference for messages or
     * for presences.
     */
    private final void notifyNewMessageInToast(boolean isMessage, String from, String user, String displayName, CharSequence text) {

        if (isMessage ? PreferencesManager.getBoolean(R.string.preference_notification_toast_msg_k,
                R.bool.preference_notification_toast_msg) : PreferencesManager.getBoolean(R.string.preference_notification_toast_pres_k,
                R.bool.preference_notification_toast_pres)) {
            // Refused while one is pending or within 2000 ms of the last shown toast, and dropped
            // rather than queued: with a toast shown at 10000 ms, a call at 11500 is dropped and
            // one at 12100 is accepted.
            if (mPendingToast == null && System.currentTimeMillis() - mLastToast > 2000) {
                mPendingToastIsMessage = isMessage;
                mPendingToast = new Object[] { from, user, displayName, text };
                // Runs this service's run() on the main thread 100 ms later.
                Utils.getMainThreadHandler().postDelayed(this, 100);
            }
        }
    }

    /**
     * Picks the message layout or the presence layout in run.
     */
    private boolean mPendingToastIsMessage;

    /**
     * Shows the pending toast.
     */
    @Override
    public final void run() {
        // Builds and shows the pending toast on the main thread, or does nothing if the connection
        // is gone or nothing is pending.
        if (mConnection == null || mPendingToast == null) {
            return;
        }

        final String user = (String) mPendingToast[1];
        final String displayName = (String) mPendingToast[2];
        CharSequence text = (CharSequence) mPendingToast[3];

        // The contact's avatar id and name give the icon's URI.
        int avatarId = DbUtils.getInfoFor(user, false).avatar;
        Uri uri = Uri.parse(ContactDivot.getUriString(avatarId, user));

        Toast toast = new Toast(this);
        View toastView;
        // Message toasts also show the sender's display name in the title; presence toasts show
        // only the formatted text with its indicator span.
        if (mPendingToastIsMessage) {

            // build view here:
            toastView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_new_message, null);
            ((TextView) toastView.findViewById(android.R.id.title)).setText(getString(R.string.toast_title, displayName));

        } else {
            // build view here:
            toastView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_presence_update, null);
        }
        ((ImageView) toastView.findViewById(android.R.id.icon)).setImageURI(uri);
        ((TextView) toastView.findViewById(android.R.id.message)).setText(text);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();

        // Starts the 2-second throttle window and frees the single pending slot.
        mLastToast = System.currentTimeMillis();
        mPendingToast = null;
    }

    /**
     * post a notification to the notifications bar that connecting has failed
     */
    private final void notifyConnectionFailed() {
        // Called by the Reconnector once retries run out: it publishes DISCONNECTED and posts an
        // auth-failure alert with lights, sound and vibration.
        Logging.e("Connection failed!");
        updateStatus(StickyStateHelper.XMPPSessionState.DISCONNECTED);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        CharSequence title = getString(R.string.notification_auth_failed_title);
        CharSequence message = getString(R.string.notification_auth_failed_message);
        Intent intent = MessengerActivity.getLaunchIntent();
        // The request code follows the clock, so each alert gets its own one-shot PendingIntent
        // instead of reusing an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_ONE_SHOT);

        Notification notification = new Notification(R.drawable.ic_stat_notify_disconnected, title, System.currentTimeMillis());
        notification.setLatestEventInfo(WlmApplication.getInstance(), title, message, pendingIntent);

        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Tapping the alert dismisses it; clearConnectionFailed also removes it after a successful
        // login.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(R.id.notification_disconnected, notification);
    }

    /**
     * Removes the auth-failure alert posted by notifyConnectionFailed.
     */
    private final void clearConnectionFailed() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(R.id.notification_disconnected);
    }

    /**
     * Forwards a composing notification to the chat window if it is on screen.
     */
    public final void processCompose(Packet xMsg) {

        // Forwards the indicator only to a chat with this sender that is on screen; without a chat
        // entry it does nothing.
        String encfrom = xMsg.getFrom();

        ChatPageInfo info = DbUtils.getChatEntryForBuddy(mContentResolver, XmppUtils.parseName(encfrom));

        Logging.w(xMsg.toXML());

        if (info == null) {
            return;
        }

        int chatState = info.getState();
        if (ChatState.ACTIVEONFG.ordinal() == chatState) {

            Intent compose = new Intent("com.callevex.wlm.avatar.CHAT_COMPOSING.".concat(info.getChatIdString()));
            compose.putExtra("COMPOSING", true);
            // Sends the per-chat action with COMPOSING=true through the application context.
            WlmApplication.getInstance().sendBroadcast(compose);

        }
    }

    /**
     * Stores a received presence in the roster and notifies about the change.
     * 
     * @param presence
     */
    final void processPresenceReceived(Presence presence) {
        // As used here, me[0] is the own user name and me[1] the owner; presences are dropped
        // until the owner is known.
        String[] me = OAuthSessionManager.getMyCurrentIds();
        if (me[1] != null) {

            // The resource is stripped, so presences from every device of a contact map to one
            // row.
            String fromJid = StringUtils.parseBareAddress(presence.getFrom());
            String fromName = XmppUtils.parseName(fromJid);

            // Starts an avatar download when the advertised photo hash is not stored yet.
            checkAvatarUpdate(presence, fromName, me[1]);

            long now = System.currentTimeMillis();
            String status = presence.getStatus();
            boolean isMe = fromName.equals(me[0]);
            ContentValues values = new ContentValues(6);
            values.put("xmpp_updated_time", now);
            values.put("is_me", isMe);
            values.put("user_id", fromName);
            values.put("owner", me[1]);
            if (status != null) {
                values.put("xmpp_mood", status);
            }

            LivePresence.VALUES pres = LivePresence.parsePresence(presence);
            int intPres = pres.ordinal();
            // The own presence seen from another endpoint replaces the local current presence
            // (active or dormant) with its type, mode and status at priority 1, and that value is
            // stored.
            if (isMe) {
                // my own presence from another endpoint: adopt its type, mode and status locally
                LivePresence current = getCurrentPresence();
                current.replaceWith(new Presence(presence.getType(), presence.getStatus(), 1, presence.getMode()));
                values.put("live_presence", current.getLivePresence().ordinal());
            } else {
                // Runs before the roster write below, so notifyPresenceUpdate still reads the
                // previous presence.
                values.put("live_presence", intPres);

                notifyPresenceUpdate(me, fromJid, fromName, intPres);
            }

            // <x xmlns="vcard-temp:x:update"><photo>...</photo></x>
            PacketExtension pe = presence.getExtension("x", "vcard-temp:x:update");
            // A photo element additionally asks the REST service to fetch the avatar.
            if (pe instanceof DefaultPacketExtension) {
                DefaultPacketExtension ext = (DefaultPacketExtension) pe;
                for (String propertyName : ext.getNames()) {
                    if ("photo".equals(propertyName)) {
                        Bundle b = new Bundle(1);
                        b.putString("user_id", fromName);
                        WlmRestService.startService(WlmRestService.ACTION_GET_AVATAR, null, b);
                        break;
                    }
                }
            }

            // delayed to avoid inserting presences 1-by-1
            Logging.i("StorePresence fromJid=", fromName, "isme=", isMe, "name=", pres.name(), "from", presence.toXML());
            // The own row is written at once; contacts' rows are batched through the delayed bulk
            // insert.
            if (isMe) {
                mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, new ContentValues[] { values });
            } else {
                DbUtils.delayedBulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, values);
            }

            // Broadcasts the parsed presence to the contact views.
            ContactDivot.broadcast(isMe, fromName, "live_presence", intPres);
        } else {
            Logging.e("can't process presence yet?");
        }
    }

    /**
     * clears all presence updates stored as incoming messages.
     */
    final void clearReceivedPresences() {

        // Deletes incoming presence_update rows of the current owner and notifies the message URI
        // only when something was deleted.
        String owner = OAuthSessionManager.getOwner();
        if (owner != null) {
            String type = String.valueOf(XMPPLiveClient.MessageType.presence_update.ordinal());
            int totals = mContentResolver.delete(ProviderConstants.CONTENT_URI_MESSAGES, "incoming= ? AND type = ? AND ? = owner",
                    new String[] { "1", type, owner });
            if (totals > 0) {
                mContentResolver.notifyChange(ProviderConstants.CONTENT_URI_MESSAGES, null);
            }
        }
    }

    /**
     * Reports a contact's presence change: a toast when a favorite without an open chat comes
     * online, or a single presence row kept in the contact's chat.
     */
    private final void notifyPresenceUpdate(String[] me, String fromJid, String fromUser, int pres) {

        // fetch the last presence of this contact to skip unchanged updates:
        Cursor prevStatus = mContentResolver.query(ProviderConstants.CONTENT_URI_CONTACT, new String[] { "live_presence", "is_favorite" },
                "user_id= ? AND ? = owner", new String[] { fromUser, me[1] }, null);

        boolean isFavorite = false;
        boolean fromOffline = true;
        try {
            // An unchanged presence returns at once; with no row the contact counts as coming from
            // offline and not favorite.
            if (prevStatus.moveToFirst()) {
                int prevPres = prevStatus.getInt(0);
                if (prevPres == pres) {
                    return; // nothing changed
                }
                fromOffline = LivePresence.VALUES.OFFLINE.ordinal() == prevPres;
                isFavorite = prevStatus.getInt(1) != 0;
            }
        } finally {
            prevStatus.close();
        }

        ChatPageInfo info = DbUtils.getChatEntryForBuddy(mContentResolver, fromUser);
        // Without a chat, only a favorite moving from OFFLINE to another presence may trigger a
        // toast.
        if (info == null) {
            // no chat with this contact: toast when a favorite comes online
            if (isFavorite && fromOffline && pres != LivePresence.VALUES.OFFLINE.ordinal()) {
                IntentFilter filter = new IntentFilter("com.callevex.wlm.avatar.STATUS_UPDATE.".concat(fromUser));
                // only if a sticky status broadcast exists for this contact
                if (registerReceiver(null, filter) != null) {
                    String displayName = DbUtils.getDisplayNames(fromUser);
                    LivePresence.VALUES livePresence = LivePresence.VALUES.valueOf(pres);
                    String label = livePresence.getLabel();
                    ImageSpan indicator = new ImageSpan(this, UIUtils.getPresenceIndicator(pres), ImageSpan.ALIGN_BASELINE);
                    SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.conversation_buddy_presence_update,
                            displayName, label));
                    // put the indicator right before the label
                    int start = sb.length() - label.length();
                    // The indicator replaces one character two positions before the label: for a
                    // 20-character text ending in a 4-character label, start is 16 and the span
                    // covers index 14.
                    sb.setSpan(indicator, start - 2, start - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    notifyNewMessageInToast(false, fromJid, fromUser, null, sb);
                }
            }
        } else {
            // With a chat open, earlier presence rows of this buddy are deleted so only the latest
            // is kept.
            String chatId = info.getChatIdString();
            String type = String.valueOf(XMPPLiveClient.MessageType.presence_update.ordinal());
            // keep only last status:
            int totals = mContentResolver.delete(ProviderConstants.CONTENT_URI_MESSAGES, "incoming= ? AND buddy= ? AND type = ? AND ? = owner",
                    new String[] { "1", fromJid, type, me[1] });
            if (totals > 0) {
                // Notifying the history URI instead of the message URI leaves the unread counters
                // untouched.
                mContentResolver.notifyChange(ProviderConstants.CONTENT_URI_MESSAGES_HISTORY, null); // don't update counters
            }

            ContentValues values = new ContentValues(10);
            values.put("incoming", true);
            values.putNull("out_sent");
            // Inserted as read, so a presence row never counts as unread; its body holds the
            // presence ordinal.
            values.put("in_read", true);
            values.put("type", type);
            values.put("body", pres);
            values.put("timestamp", System.currentTimeMillis());
            values.put("chat_id", chatId);
            values.put("buddy", fromJid);
            values.put("user_id", me[0]);
            values.put("owner", me[1]);

            mContentResolver.insert(MessengerProvider.getUriForIncomingMessage(chatId), values);
        }
    }

    /**
     * Compares the advertised photo hash with the stored one for this contact and owner; only a
     * new, non-empty hash triggers saveAvatar.
     */
    private final void checkAvatarUpdate(Presence presence, String fromUser, String owner) {
        DefaultPacketExtension pe = (DefaultPacketExtension) presence.getExtension("x", "vcard-temp:x:update");
        if (pe != null) {
            String hash = pe.getValue("photo");
            if (!TextUtils.isEmpty(hash)) {
                // compare with current:
                Cursor cursor = mContentResolver.query(ProviderConstants.CONTENT_URI_CONTACT, new String[] { "_id" },
                        "user_id = ? AND avatar_hash = ? AND ? = owner", new String[] { fromUser,
                                hash, owner }, null);
                // Any matching row means this hash is already downloaded.
                boolean hasAvatar = cursor.moveToFirst();
                cursor.close();
                if (hasAvatar) {
                    Logging.d("new avatar advertised for", fromUser, "but already downloaded");
                } else {
                    Logging.i("new avatar advertised for", fromUser, "with hash", hash);
                    ContactDivot.saveAvatar(fromUser, Integer.MIN_VALUE);
                }
            }
        }
    }

    /* sends the current presence when connected; offline and invisible are never sent */
    final LivePresence.VALUES sendMyPresence() {
        // Returns the current value even when nothing was sent, either because it is INVISIBLE or
        // OFFLINE or because the session is not authenticated.
        LivePresence livePresence = getCurrentPresence();
        LivePresence.VALUES presence = livePresence.getLivePresence();
        switch (presence) {
            case INVISIBLE:
            case OFFLINE:
                Logging.e("cannot send bogus presence value!");
                break;
            default:
                if (isConnected()) {
                    // Sends the presence packet and mirrors the value to the UI's own-presence
                    // views.
                    mConnection.sendMyPacketPresence(livePresence);
                    ContactDivot.broadcast(true, null, "live_presence", presence.ordinal());
                }
                break;
        }
        return presence;
    }

    private LivePresence getCurrentPresence() {
        // Picks the presence by background mode, so toggling sIsAloneOnBackground switches which
        // value sendMyPresence sends.
        return sIsAloneOnBackground ? mDormantPresence : mActivePresence;
    }

    /**
     * Removes a ":port" suffix after the last colon when the colon is not the first character:
     * "host:5223" gives "host", while null or empty input is returned unchanged.
     */
    private final String parseHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            int pos = host.lastIndexOf(':');
            if (pos > 0) {
                host = host.substring(0, pos);
            }
        }
        return host;
    }

    /**
     * Reads the digits after the last colon: "host:5223" gives 5223, while "host", "host:" and
     * "host:abc" all give XMPPLiveClient.XMPP_PORT.
     */
    private final int parsePort(String host) {
        int p = XMPPLiveClient.XMPP_PORT;
        if (!TextUtils.isEmpty(host)) {
            int pos = host.lastIndexOf(':');
            if (pos >= 0 && pos < host.length()) {
                String port = host.substring(pos + 1);
                if (!TextUtils.isEmpty(port) && TextUtils.isDigitsOnly(port)) {
                    p = Integer.valueOf(port);
                }
            }
        }
        return p;
    }

    /**
     * Schedules connection retries with a growing delay on the worker looper and runs a watchdog.
     */
    static final class Reconnector extends Handler implements Runnable, MessageQueue.IdleHandler {

        /**
         * maybeStartReconnect gives up once the counter exceeds this; since arm increments it, the
         * 31st arm is the last before the failure notification.
         */
        private static final int MAX_RECONNECTION_ATTEMPTS = 30;

        /**
         * If initing is not callbacked after given millis, allow restarting connection with new instance
         */
        private long mReconnectExpiry;

        /**
         * Allows a non-stopping watchdog on xmpp thread.<br>
         * Only saves from hanging connections.
         */
        private Runnable mWatchdog = new Runnable() {

            // Runs every 60 s on the worker while the service runs; when the connection is down,
            // no attempt is running, no retry is pending and a network exists, it restarts the
            // service on the default host through onRedirect(null).
            @Override
            public void run() {
                if (mService.mServiceRunning) {
                    if (!mService.isConnected()) {
                        if (!mService.mIsInitingConnection) {
                            if (mIsIdle) {
                                if (Utility.hasNetworkConnectivity()) {
                                    Logging.w("watchdog running on", mService);
                                    mService.onRedirect(null); // trigger retry in any case
                                } else {
                                    Logging.d("watchdog triggered but network is not available");
                                }
                            } else {
                                Logging.d("watchdog triggered but queue is not idle yet");
                            }
                        } else {
                            Logging.d("watchdog triggered but service is still connecting");
                        }
                    } else {
                        Logging.v("watchdog triggered: service is connected");
                    }
                    // Reposts itself whatever the outcome; it stops only once mServiceRunning is
                    // false.
                    postDelayed(this, 60000l); // continue all the time
                } else {
                    Logging.d("watchdog triggered but service is not running!");
                }
            }
        };

        /**
         * Atomic because the main-thread receivers and the worker both update it.
         */
        final AtomicInteger mCurrentRetryCount = new AtomicInteger(0);

        /**
         * true when no retry is pending.<br>
         * Used by the watchdog to avoid false positives about a dead connection.
         */
        boolean mIsIdle = true;

        /**
         * Owning service, whose flags and methods the retries and the watchdog use.
         */
        XmppService mService;

        /** listens to the oauth session state to suspend or resume reconnecting. */
        private final BroadcastReceiver mOauthReceiver = new BroadcastReceiver() {

            // Once set by a token problem, TOKEN_READY only zeroes the counter and schedules
            // nothing.
            boolean suspended = false;

            @Override
            public final void onReceive(Context ctx, Intent intent) {
                StickyStateHelper.OAuthSessionState value = StickyStateHelper.OAuthSessionState.valueOf(intent);
                switch (value) {
                    case TOKEN_MISSING:
                    case OAUTH_REQUIRED:
                    case TOKEN_EXPIRED:
                    case ERROR:
                        // Zeroes the retry counter; retries already posted still run.
                        reset(); // no retries while login is pending
                        suspended = true;
                        Logging.i("Stop reconnecting because no valid token");
                        break;
                    case TOKEN_READY:
                        Logging.i("Restart reconnector?", suspended);
                        // A fresh token restores the full retry budget.
                        mCurrentRetryCount.set(0);
                        if (!suspended) {
                            maybeStartReconnect();
                        }
                        break;
                    default:
                        break;
                }
            }

        };

        /**
         * ctor.
         * 
         * @param service
         */
        public Reconnector(XmppService service) {
            // Bound to the worker looper, so run, the watchdog and the idle handler all execute on
            // the worker thread.
            super(service.mLooperThread.getLooper());
            mService = service;
            // watch idle state of the worker, where the retries run (not of the thread creating the service)
            post(new Runnable() {

                @Override
                public void run() {
                    // Inside this runnable Looper.myQueue() is the worker's queue, so idleness is
                    // measured where the retries run.
                    Looper.myQueue().addIdleHandler(Reconnector.this);
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void run() {
            // One scheduled attempt; exceptions are logged so they cannot end the worker thread.
            try {
                mService.initConnection();
            } catch (Exception e) {
                Logging.printException(e);
            }
        }

        /**
         * Schedule next retry.<br>
         * It is not guaranteed that initializing will happen
         * 
         * @param millis
         *            time to run next check
         * @return true if a new retry was scheduled.<br>
         *         false if reconnecting was still ongoing.
         */
        public final boolean arm(long millis) {
            // Posts an attempt only when no earlier one is pending or the earlier one has expired,
            // and clears the in-progress flag so a stale attempt cannot block it.
            boolean started = false;
            if (mIsIdle || isExpired()) {
                mIsIdle = false;
                mService.mIsInitingConnection = false;
                postDelayed(this, millis);
                // The expiry is the due time plus 15 s: arm(7000) at uptime 100000 runs at 107000
                // and expires at 122000.
                mReconnectExpiry = SystemClock.uptimeMillis() + millis + 15000L;
                // Every armed attempt counts against MAX_RECONNECTION_ATTEMPTS.
                int nbRetry = mCurrentRetryCount.incrementAndGet();
                Logging.i(">arm", nbRetry);
                started = true;
            } else {
                Logging.e("already armed! skippping...");
            }
            return started;
        }

        /**
         * @return true if the last scheduled attempt has expired.
         */
        private boolean isExpired() {
            // True once the last armed attempt is more than 15 s past its due time.
            return SystemClock.uptimeMillis() > mReconnectExpiry;
        }

        @SuppressWarnings("boxing")
        final void maybeStartReconnect() {
            if (!mService.mServiceRunning) {
                Logging.e("mAutoReconnect disabled");
                return;
            }

            int retry = mCurrentRetryCount.get();
            if (retry > MAX_RECONNECTION_ATTEMPTS) {
                Logging.e("maybeStartReconnect ran out of retrys");
                mService.notifyConnectionFailed();
                reset();
                return;
            }
            // The delay is (2^min(retry, 6) - 1) s: retry 0 gives 0 s, 1 gives 1 s, 2 gives 3 s, 3
            // gives 7 s, and 6 or more caps at 63 s.
            long retryDelay = ((1 << Math.min(retry, 6)) - 1) * 1000L;
            if (arm(retryDelay)) {
                Logging.w("maybeStartReconnect: scheduling retry in", retryDelay);
                // CONNECTING is published only when arm actually scheduled something.
                mService.updateStatus(StickyStateHelper.XMPPSessionState.CONNECTING);
            }
        }

        /**
         * Zeroes the counter without removing posted attempts.
         */
        final void reset() {
            Logging.i("reset retry count");
            mCurrentRetryCount.set(0);
        }

        @Override
        public boolean queueIdle() {
            // the worker also idles while a retry waits for its time: idle once the last one armed is due
            if (!mIsIdle && SystemClock.uptimeMillis() >= mReconnectExpiry - 15000L) {
                mIsIdle = true;
                Logging.i("queue idle");
                // install watchdog:
                removeCallbacks(mWatchdog);
                // Reinstalls a single watchdog 60 s after the queue becomes idle.
                postDelayed(mWatchdog, 60000l);
            }
            // Returning true keeps this idle handler installed.
            return true; // never autoremove
        }

        /**
         * Removes all pending retries and quits the worker thread once its queued work is done.
         */
        public void removeCallbacks() {
            // Removes a pending attempt and the watchdog; clearing mWatchdog keeps the watchdog
            // from being reposted.
            removeCallbacks(this);
            removeCallbacks(mWatchdog);
            mWatchdog = null;
            // quit after the work already queued, such as the disconnect that clearConnection posts
            post(new Runnable() {

                @Override
                public void run() {
                    // Runs on the worker after its queued work, removes the idle handler and quits
                    // the thread.
                    Looper.myQueue().removeIdleHandler(Reconnector.this); // unregister idle<->watchdog
                    ((HandlerThread) getLooper().getThread()).quit();
                }
            });
        }

    }

    /**
     * drops the new message notification when it gets cancelled.
     */
    public final static class NotificationCancelledReceiver extends BroadcastReceiver {
        /**
         * Registered outside this service; it runs when the new-message notification is cancelled.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                // A null user cancels unconditionally; otherwise the notification is removed only
                // for the user it was shown for.
                String user = intent.getStringExtra("user_id");
                Logging.i("Notification cancelled", user, XmppService.sNotificationOnScreenForUser);
                // only remove if corresponding
                if (user == null || user.equals(XmppService.sNotificationOnScreenForUser)) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(R.id.notification_newMessage);
                }
            } catch (Exception e) {
                Logging.printException(e);
            } finally {
                // The remembered user is cleared in every case, even when the cancel is skipped or
                // fails.
                XmppService.sNotificationOnScreenForUser = null;
            }
        }
    }

}
