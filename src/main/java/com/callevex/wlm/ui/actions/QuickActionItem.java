/*
 * A plain quick-action row built from a title, an icon resource and a Runnable, shown with the
 * quick_action_item layout through the inherited bindView.
 */
package com.callevex.wlm.ui.actions;

import com.callevex.wlm.R;

public final class QuickActionItem extends AbstractAction {

    private final String   mTitle;
    private final int      mIcon;
    private final Runnable mAction;

    public QuickActionItem(final String title, final int icon, final Runnable action) {
        mTitle = title;
        mIcon = icon;
        mAction = action;
    }

    @Override
    public final int getLayout() { return R.layout.quick_action_item; }

    @Override
    public final String getTitle() { return mTitle; }

    @Override
    public final int getDrawable() { return mIcon; }

    /**
     * Posts the runnable to the host Activity's UI thread; getContext returns null until inflate
     * has run.
     */
    @Override
    public final void performAction() { getContext().runOnUiThread(mAction); }

}
