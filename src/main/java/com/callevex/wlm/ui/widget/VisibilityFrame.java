/*
 * FrameLayout that reports visibility changes to one optional listener, passing itself and the new
 * visibility.
 */
package com.callevex.wlm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class VisibilityFrame extends FrameLayout {

    public static interface OnVisibilityChangedListener {

        void onVisibilityChanged(VisibilityFrame visibilityFrame, int visibility);
    }

    public VisibilityFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VisibilityFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityFrame(Context context) {
        super(context);
    }

    /**
     * At most one listener; setting another replaces it, and null stops the callbacks.
     */
    OnVisibilityChangedListener mVisibilityChangedListener;

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mVisibilityChangedListener != null) {
            mVisibilityChangedListener.onVisibilityChanged(this, visibility);
        }
    }

    public void setVisibilityChangedListener(OnVisibilityChangedListener listener) {
        mVisibilityChangedListener = listener;
    }

}
