/*
 * Single-pane layout in which the contact list and the conversation pager replace each other.
 * showFragment makes one pane VISIBLE, sets the other GONE, and turns the action bar's home-as-up
 * on only while the pager shows. Back from the pager clears the active chat flag and returns to
 * the list.
 */
package com.callevex.wlm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.utilities.Logging;

public class UIControllerOnePane extends UIControllerBase {

    public UIControllerOnePane(Context context) {
        super(context);
    }

    public UIControllerOnePane(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIControllerOnePane(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void showFragment(int id) {
        Logging.w("Show", id);
        // Any id other than the contact list shows the pager.
        if (id == R.id.fragment_contactList) {
            mContactList.setVisibility(VISIBLE);
            mConversationPager.setVisibility(GONE);
            mContext.getActionBarHelper().setDisplayHomeAsUpEnabled(false);
        } else {
            mConversationPager.setVisibility(VISIBLE);
            mContactList.setVisibility(GONE);
            mContext.getActionBarHelper().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public void hideFragment(int id) {
        Logging.w("Hide", id);
        // The base class hides the pager and calls showFragment for the list.
        super.hideFragment(id);

    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        // isShown is true only if the pager and all its ancestors are visible and attached.
        if (mConversationPager.isShown()) {
            // The active chat flag is cleared before switching back to the list.
            DbUtils.removeActiveChatFlag();
            showFragment(R.id.fragment_contactList);
        } else {
            // Returning false leaves the back press to the caller.
            handled = false;
        }
        return handled;

    }

    @Override
    public boolean isMultiPanned() {
        return false;
    }
}
