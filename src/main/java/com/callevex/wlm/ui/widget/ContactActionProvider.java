/*
 * Shows the user's own avatar in the action bar as a ContactDivot sized to the bar, and opens
 * ContactActionPresence's shared presence menu on click. It registers for the "me received" state
 * broadcast when constructed. On the first such broadcast it binds itself to that user's avatar
 * and presence from DbUtils, then unregisters, so it updates once per instance.
 */
package com.callevex.wlm.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

public final class ContactActionProvider extends ContactDivot implements View.OnClickListener {

    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The user id comes from the broadcast extra; DbUtils supplies the avatar and presence
            // passed to bindToContact.
            String user = intent.getStringExtra("com.callevex.wlm.EXTRA_STATE_VALUE");
            DbUtils.UserInfo result = DbUtils.getInfoFor(user, false);
            Logging.i("received", user, result);
            bindToContact(user, true, result.avatar, result.presence);
            // Unregistering inside onReceive makes this a one-shot update for this view.
            WlmApplication.getInstance().unregisterReceiver(this);
        }
    };

    public ContactActionProvider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public ContactActionProvider(Context context) {
        this(context, null);
    }

    public ContactActionProvider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private final void initialize() {
        Context context = getContext();
        int margin = context.getResources().getDimensionPixelSize(R.dimen.actionbar_margin);
        // On Honeycomb and later, width is capped at the theme's actionBarSize minus the margin,
        // keeping the aspect ratio; for example, 48px with a 4px margin gives a 44px cap. Earlier
        // versions use a fixed square of the compat bar height minus the margin, centred
        // vertically and cropped to fill.
        if (Utils.IS_HONEYCOMB) {
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            int dim = (int) tv.getDimension(context.getResources().getDisplayMetrics());
            setAdjustViewBounds(true);
            setMaxWidth(dim - margin);
        } else {
            int dim = context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height) - margin;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dim, dim);
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.setMargins(margin, margin, margin, margin);
            setLayoutParams(lp);
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        setOnClickListener(this);

        // Registration happens at construction rather than on attach, so the receiver stays on the
        // application context until the first matching broadcast arrives.
        WlmApplication.getInstance().registerReceiver(mStatusReceiver, StickyStateHelper.FILTER_ME_RECEIVED);
    }

    @Override
    public final void onClick(View v) {
        ContactActionPresence.onActionViewPresenceClick(this, this);
    }

}
