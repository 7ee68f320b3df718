/*
 * Two-pane layout in which both panes stay visible. Showing does nothing, hiding the pager only
 * closes the smiley picker, and back presses are never consumed.
 */
package com.callevex.wlm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.callevex.wlm.R;

public class UIControllerTwoPane extends UIControllerBase {

    public UIControllerTwoPane(Context context) {
        super(context);
    }

    public UIControllerTwoPane(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIControllerTwoPane(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void showFragment(int id) {
        // Always shown - do nothing
    }

    @Override
    public void hideFragment(int id) {
        // Unlike the base class, the pager is not set GONE here.
        if (id == R.id.widget_conversationsPager) {
            mContext.onHideSmileyPicker(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // There is no pane to return from, so the caller always handles back.
        return false;
    }

    @Override
    public boolean isMultiPanned() {
        return true;
    }
}
