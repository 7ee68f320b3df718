/*
 * Contract for a chat pager adapter that also listens for page changes, adding detach, visibility
 * and state-restore hooks plus access to the focused page and its info.
 */
package com.callevex.wlm.ui.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.callevex.wlm.utilities.ChatPageInfo;

public interface IChatAdapter extends ViewPager.OnPageChangeListener {

    public abstract void onDetach(boolean activityFinishing);

    public abstract void setVisibility(boolean visible);

    public abstract void restoreInstanceState(int chatPages);

    public abstract ChatPageInfo getFocusedPageInfo();

    public abstract View getFocusedPage();

    public abstract int getCount();

}
