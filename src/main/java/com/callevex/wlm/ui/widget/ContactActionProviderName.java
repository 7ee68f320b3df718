/*
 * Pairs the user's avatar with their display name in the action bar. It inflates
 * actionbar_presence and takes that layout's ContactDivot icon and title view. While attached it
 * listens for the "me received" broadcast and refreshes both from DbUtils each time one arrives;
 * unlike ContactActionProvider, it stays registered until detach. Clicks on either child open the
 * shared presence menu anchored at the avatar.
 */
package com.callevex.wlm.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.utilities.Logging;

public class ContactActionProviderName extends LinearLayout implements View.OnClickListener {

    private ContactDivot mAvatar;
    private TextView mTitle;

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String user = intent.getStringExtra("com.callevex.wlm.EXTRA_STATE_VALUE");
            DbUtils.UserInfo result = DbUtils.getInfoFor(user, false);
            Logging.i("received", user, result);

            // The avatar gets the avatar and presence for the broadcast's user, while the title
            // reads the display name separately.
            mAvatar.bindToContact(user, true, result.avatar, result.presence);
            mTitle.setText(DbUtils.getMyDisplayName());
        }
    };

    public ContactActionProviderName(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is dropped; this delegates to the two-argument constructor, which runs init.
        this(context, attrs);
    }

    public ContactActionProviderName(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactActionProviderName(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.actionbar_presence, this);

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER_VERTICAL);

        // find widgets
        mTitle = (TextView) findViewById(android.R.id.title);
        // Both children get this listener, so a tap on the name or the avatar opens the same menu.
        mTitle.setOnClickListener(this);
        mAvatar = (ContactDivot) findViewById(android.R.id.icon);
        mAvatar.setOnClickListener(this);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        reBind();
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unBind();
    }

    @Override
    public void onClick(View v) {
        // The menu anchors at the avatar whichever child was tapped; this layout, not a
        // ContactActionPresence, is passed as actionView, so logout resets no image here.
        ContactActionPresence.onActionViewPresenceClick(this, mAvatar);
    }

    private final void unBind() {
        WlmApplication.getInstance().unregisterReceiver(mStatusReceiver);
    }

    private final void reBind() {
        // As in ContactActionPresence, the receiver is unregistered before registering, so each
        // attach leaves a single registration.
        unBind();
        WlmApplication.getInstance().registerReceiver(mStatusReceiver, StickyStateHelper.FILTER_ME_RECEIVED);
    }
}
