/*
 * Shows the signed-in user's own presence as an action-bar image button and lets the user change
 * it. On creation the image comes from the owner's own row in the content provider's roster. While
 * the view is attached, a receiver registered on the application context updates the image from
 * status broadcasts. A click opens a QuickAction menu built by the static
 * onActionViewPresenceClick, which the other action views reuse. Each presence item starts
 * XmppService with the chosen presence ordinal, and the logout item stops services and tears down
 * the session.
 */
package com.callevex.wlm.ui.widget;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ads.AdsManager;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.facebook.xmpp.FacebookService;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.actionbarcompat.ActionBarHelper;
import com.callevex.wlm.ui.actions.QuickAction;
import com.callevex.wlm.ui.actions.QuickActionItem;
import com.callevex.wlm.ui.actions.QuickActionSeparator;

public class ContactActionPresence extends ImageButton implements View.OnClickListener {

    /**
     * One Intent is shared by every menu item and every instance; each item overwrites the
     * live_presence extra just before startService, so the service reads the latest choice.
     */
    private static final Intent SERVICE_INTENT = new Intent(WlmApplication.getInstance(), XmppService.class);

    private ContentResolver mResolver;

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra arrives as -1; any exception while decoding it is swallowed, so
                // a bad broadcast leaves the current image unchanged.
                LivePresence.VALUES presence = LivePresence.VALUES.valueOf(intent.getIntExtra("live_presence", -1));
                if (presence != null) {
                    // The image is picked by the enum's ordinal, the same int that queryMyPresence
                    // reads from the provider.
                    setPresenceImage(presence.ordinal());
                }
            } catch (Exception e) {

            }
        }
    };

    public ContactActionPresence(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public ContactActionPresence(Context context) {
        this(context, null);
    }

    public ContactActionPresence(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initialize(Context context) {
        mResolver = context.getContentResolver();
        setLayoutParams(ActionBarHelper.generateDefaultLayoutParams(context));
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setPresenceImage(queryMyPresence());

        setOnClickListener(this);
    }

    /**
     * Returns OFFLINE's ordinal when no owner is signed in or no row matches. Otherwise it returns
     * the live_presence column of the first row that is flagged is_me for that owner.
     */
    public int queryMyPresence() {
        String owner = OAuthSessionManager.getOwner();
        int presence = LivePresence.VALUES.OFFLINE.ordinal();
        if (owner != null) {
            Cursor presenceCursor = mResolver.query(ProviderConstants.CONTENT_URI_CONTACT_ROSTER,
                    new String[]{"live_presence"},
                    "is_me AND owner = ?", new String[]{owner}, null);
            if (presenceCursor.moveToFirst()) {
                presence = presenceCursor.getInt(0);
            }
            presenceCursor.close();
            return presence;
        }
        return presence;
    }

    public void setPresenceImage(int presence) {
        setImageResource(UIUtils.getPresenceIndicator(presence));
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Receiving is limited to the attached lifetime; this call is paired with unBind in
        // onDetachedFromWindow.
        reBind();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unBind();
    }

    @Override
    public void onClick(View v) {
        onActionViewPresenceClick(this, this);
    }

    /**
     * Static so ContactActionProvider and ContactActionProviderName can open the same menu.
     * actionView supplies the context and, when it is a ContactActionPresence, the image to reset
     * on logout; anchor positions the popup.
     */
    public static void onActionViewPresenceClick(final View actionView, View anchor) {
        final Context context = actionView.getContext();
        String userID = OAuthSessionManager.getMyUserId();
        // Without a user id no menu is shown; a long toast is shown instead.
        if (userID != null) {
            QuickAction quickAction = new QuickAction(anchor);
            quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.presence_online), R.drawable.presence_online, new Runnable() {
                @Override
                public void run() {
                    SERVICE_INTENT.putExtra("live_presence", LivePresence.VALUES.AVAILABLE.ordinal());
                    context.startService(SERVICE_INTENT);
                }
            }));
            quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.presence_busy), R.drawable.presence_busy, new Runnable() {
                @Override
                public void run() {
                    SERVICE_INTENT.putExtra("live_presence", LivePresence.VALUES.BUSY.ordinal());
                    context.startService(SERVICE_INTENT);
                }
            }));
            quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.presence_away), R.drawable.presence_away, new Runnable() {
                @Override
                public void run() {
                    SERVICE_INTENT.putExtra("live_presence", LivePresence.VALUES.AWAY.ordinal());
                    context.startService(SERVICE_INTENT);
                }
            }));
            quickAction.addActionItem(new QuickActionSeparator());
            quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.presence_logout), 0, new Runnable() {
                @Override
                public void run() {
                    // Logout resets the image to offline at once, then cancels ads, stops
                    // FacebookService, logs the application out, clears sticky status broadcasts
                    // and deletes the session; the manual disconnect broadcast goes out only after
                    // all of that.
                    if (actionView instanceof ContactActionPresence) {
                        ((ContactActionPresence) actionView).setPresenceImage(LivePresence.VALUES.OFFLINE.ordinal());
                    }
                    AdsManager.getInstance().cancelAds();
                    context.stopService(new Intent(context, FacebookService.class));
                    WlmApplication.getInstance().logout();
                    StickyStateHelper.clearStatusBroadcasts();
                    OAuthSessionManager.deleteSession();
                    context.sendBroadcast(new Intent("com.callevex.wlm.MANUAL_DISCONNECT"));
                }
            }));
            quickAction.show();
        } else {
            Toast.makeText(context, WlmApplication.getStr(R.string.presence_change_message), Toast.LENGTH_LONG).show();
        }
    }

    private final void unBind() {
        WlmApplication.getInstance().unregisterReceiver(mStatusReceiver);
    }

    private final void reBind() {
        // Unregistering before registering leaves a single registration of mStatusReceiver after
        // each attach.
        unBind();
        WlmApplication.getInstance().registerReceiver(mStatusReceiver, ContactDivot.FILTER_BROADCAST_MYSTATUS);
    }
}
