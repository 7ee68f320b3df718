/*
 * A row with a title label and a separate image button. Clicks on the row go to the listener from
 * bindView, and performAction runs the label runnable. Taps on the button go to onClick, which
 * runs the button runnable. Both runnables are posted to the host Activity's UI thread.
 */
package com.callevex.wlm.ui.actions;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.callevex.wlm.R;

public final class QuickActionItemButton extends AbstractAction implements View.OnClickListener {

    private final String   mTitle;
    private final int      mIcon;

    private final Runnable mActionLabel;
    private final Runnable mActionButton;

    private ImageButton    mButton;

    public QuickActionItemButton(final String title, final int icon, final Runnable actionLabel,
            final Runnable actionButton) {
        mTitle = title;
        mIcon = icon;
        mActionLabel = actionLabel;
        mActionButton = actionButton;
    }

    @Override
    public final int getLayout() { return R.layout.quick_action_item_button_right; }

    @Override
    public final String getTitle() { return mTitle; }

    @Override
    public final int getDrawable() { return mIcon; }

    /**
     * This replaces the base binding. The title view is not null-checked, and the row listener and
     * button are set up only when the title is non-empty, so an empty title leaves the row with
     * neither.
     */
    @Override
    public final void bindView(final View.OnClickListener listener) {
        final String title = getTitle();

        final TextView titleView = (TextView) mView.findViewById(android.R.id.title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);

            if (listener != null) {
                mView.setOnClickListener(listener);
            }

            // The cast assumes the layout's android.R.id.icon view is an ImageButton.
            mButton = (ImageButton) mView.findViewById(android.R.id.icon);
            if (mButton != null) {
                final int imageRes = getDrawable();
                if (imageRes <= 0) {
                    mButton.setVisibility(View.GONE);
                    // Clearing the listener means a hidden button runs nothing.
                    mButton.setOnClickListener(null);
                } else {
                    mButton.setImageResource(imageRes);
                    // The button's own taps go to onClick on this object, not to the row listener.
                    mButton.setOnClickListener(this);
                    mButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public final void performAction() { getContext().runOnUiThread(mActionLabel); }

    @Override
    public final void onClick(View v) { getContext().runOnUiThread(mActionButton); }

}
