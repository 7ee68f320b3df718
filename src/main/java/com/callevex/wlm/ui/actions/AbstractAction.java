/*
 * Base type for the rows of a quick-action list. A caller first calls inflate, which records the
 * host Activity, inflates the subclass layout and tags the view with this action. It then calls
 * bindView to fill in the icon and title and attach a click listener. Subclasses supply the
 * layout, title, icon and action, and inflate must run before bindView or getContext, because both
 * depend on the fields it sets.
 */
package com.callevex.wlm.ui.actions;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class AbstractAction {

    protected Activity mContext;
    protected View     mView;

    protected abstract int getLayout();

    public abstract void performAction();

    public abstract String getTitle();

    public abstract int getDrawable();

    public View inflate(final ViewGroup parentView) {
        // The cast assumes the parent view's context is an Activity; any other context throws
        // ClassCastException.
        mContext = (Activity) parentView.getContext();
        mView = LayoutInflater.from(mContext).inflate(getLayout(), parentView, false);
        // With the tag set, code holding only the clicked view can get back its action.
        mView.setTag(this);

        return mView;
    }

    public void bindView(final View.OnClickListener listener) {
        final ImageView iconView = (ImageView) mView.findViewById(android.R.id.icon);
        if (iconView != null) {
            final int imageRes = getDrawable();
            // A resource id of zero or below, such as 0, hides the icon.
            if (imageRes <= 0) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setImageResource(imageRes);
                iconView.setVisibility(View.VISIBLE);
            }
        }

        final String title = getTitle();

        final TextView titleView = (TextView) mView.findViewById(android.R.id.title);
        if (titleView != null) {
            // A null or empty title hides the title view.
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }

        // A null listener leaves any listener already on the view in place.
        if (listener != null) {
            mView.setOnClickListener(listener);
        }
    }

    public Activity      getContext() { return this.mContext; }

}
