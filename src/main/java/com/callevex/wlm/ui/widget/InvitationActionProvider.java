/*
 * Shows an invitation badge in the action bar while there are pending friend requests, and opens
 * InvitedUserList when tapped. The count is read once at construction. While the view is attached,
 * a content observer on the contact roster re-reads it and updates the badge when it changes. On
 * ICS and later the badge is hidden by swapping in a transparent image, so the view keeps its
 * place; earlier versions toggle visibility between VISIBLE and GONE.
 */
package com.callevex.wlm.ui.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.ui.activity.InvitedUserList;
import com.callevex.wlm.utilities.Utils;

public final class InvitationActionProvider extends ImageView implements View.OnClickListener {

    private transient ContentResolver mResolver = null;

    public InvitationActionProvider(Context context) {
        this(context, null);
    }

    public InvitationActionProvider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InvitationActionProvider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }
    
    /**
     * Last count applied to the badge; onChange compares against it, so an unchanged count causes
     * no redraw.
     */
    private transient int mNotifCount = 0;
    
    @Override
    public final void onClick(View v) {
        final Context ctx = getContext();
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the view's context is not an
        // Activity.
        ctx.startActivity(new Intent(ctx, InvitedUserList.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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

    /**
     * The icon is capped at the theme's actionBarSize on Honeycomb and later; earlier versions get
     * a fixed square of actionbar_compat_height pixels.
     */
    private final void initialize(Context context) {
        mResolver = context.getContentResolver();
        mNotifCount = DbUtils.getPendingFriendRequests();
        if (Utils.IS_HONEYCOMB) {
            final TypedValue outTypedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.actionBarSize, outTypedValue, true);
            final int maxSize = (int) outTypedValue.getDimension(context.getResources().getDisplayMetrics());
            setAdjustViewBounds(true);
            setMaxWidth(maxSize);
        } else {
            final int size = context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            setLayoutParams(lp);
            setScaleType(ScaleType.CENTER_CROP);
        }
        if (Utils.IS_ICS) {
            setImageResource(mNotifCount > 0 ? R.drawable.invitation_badge : android.R.color.transparent);
        } else {
            setImageResource(R.drawable.invitation_badge);
            setVisibility(mNotifCount > 0 ? VISIBLE : GONE);
        }
        setOnClickListener(this);
    }

    /**
     * Registered with notifyForDescendants true, so a change under any roster sub-URI triggers a
     * recount on the main thread.
     */
    private final transient ContentObserver mObserver = new ContentObserver(Utils.getMainThreadHandler()) {
        @Override
        public final void onChange(boolean selfChange) {
            final int updatedCount = DbUtils.getPendingFriendRequests();
            if (updatedCount != mNotifCount) {
                mNotifCount = updatedCount;
                if (Utils.IS_ICS) {
                    setImageResource(mNotifCount > 0 ? R.drawable.invitation_badge : android.R.color.transparent);
                } else {
                    setVisibility(mNotifCount > 0 ? VISIBLE : GONE);
                }
            }
        }
    };

    private final void unBind() {
        try {
            mResolver.unregisterContentObserver(mObserver);
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Unregistering first keeps the observer registered only once across repeated attaches.
     */
    private final void reBind() {
        unBind();
        mResolver.registerContentObserver(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, true, mObserver); 
    }
}
