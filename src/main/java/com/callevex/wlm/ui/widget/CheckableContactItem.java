/*
 * Makes a whole contact row behave as a checkbox. It inflates a row layout that holds a
 * CompoundButton, passes clicks on the row to that button, and copies the button's checked state
 * into the row's drawable state so the row background can show selection. Checked changes go on to
 * an optional listener of this class's own interface. The exception is restoreCheckedState, which
 * sets the state silently, for example when a recycled row is rebound.
 */
package com.callevex.wlm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.callevex.wlm.R;

public class CheckableContactItem extends RelativeLayout implements CompoundButton.OnCheckedChangeListener {
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private CompoundButton mCheckBox;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * When false, checked changes still refresh the drawable state but are not passed on to
     * mOnCheckedChangeListener.
     */
    private boolean mBroadcasting = true;
    private boolean mIsChat = false;

    public CheckableContactItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckableContactItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CheckableContactItem(Context context) {
        super(context);
        init();
    }

    /**
     * mIsChat must be set before init runs, because init picks the chat layout from it; the other
     * constructors leave it false.
     */
    public CheckableContactItem(Context context, boolean isChat) {
        super(context);
        mIsChat = isChat;
        init();
    }

    public boolean isChat() {
        return mIsChat;
    }

    private void init() {
        inflate(getContext(), mIsChat ? R.layout.roster_item_checkablechat : R.layout.roster_item_checkable, this);
        setClickable(true);

        mCheckBox = (CompoundButton) findViewById(android.R.id.checkbox);
        // Every layout chosen by init must provide @android:id/checkbox; without it the row cannot
        // be checked, so inflation fails at once.
        if (mCheckBox == null) {
            throw new InflateException("CheckableRosterContact must contain a checkbox with id @android:id/checkbox");
        }

        mCheckBox.setOnCheckedChangeListener(this);
    }

    public boolean performClick() {
        // Toggling first means the checkbox listener, and so any call to mOnCheckedChangeListener,
        // runs before super.performClick calls the row's own click listener.
        mCheckBox.toggle();
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mCheckBox.isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void restoreCheckedState(boolean checked) {
        // Turning broadcasting off lets callers restore a stored state without the listener
        // treating it as a user change.
        mBroadcasting = false;
        mCheckBox.setChecked(checked);
        mBroadcasting = true;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs on every change, including silent restores, so the row's look always follows the
        // box.
        refreshDrawableState();
        if (mBroadcasting && mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked);
        }
    }

    public static interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableContactItem view, boolean isChecked);
    }
}
