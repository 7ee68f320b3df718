package com.callevex.wlm.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.callevex.wlm.utilities.Logging;

import java.util.ArrayList;

public class MessengerPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<PageInfo> mPages = new ArrayList<PageInfo>();

    private final Context mContext;

    /**
     * A page is identified by its fragment class alone; args play no part in equality.
     */
    static final class PageInfo {
        private final Class<?> clss;

        private final Bundle args;

        PageInfo(Class<?> clss, Bundle args) {
            this.clss = clss;
            this.args = args;
        }

        @Override
        public boolean equals(Object o) {
            final PageInfo to = (PageInfo) o;
            return to.clss.equals(clss);
        }
    }

    public MessengerPagerAdapter(FragmentActivity activity) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
    }

    public void addPage(Class<?> clss) {
        addPage(clss, null);
    }

    public void addPage(Class<?> clss, Bundle args) {
        Logging.i("adding", clss.getSimpleName());
        final PageInfo info = new PageInfo(clss, args);
        mPages.add(info);
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the page corresponding to the class, or -1 if there is none.
     */
    public int indexOf(Class<?> clss) {
        // A probe with null args matches because equals compares only classes.
        return mPages.indexOf(new PageInfo(clss, null));
    }

    /**
     * Removes the fragment corresponding to the class and notifies about changes in the dataset.
     */
    public void removePage(Class<?> clss) {
        Logging.i("removing", clss.getSimpleName());
        // Removes only the first page with this class, although addPage allows duplicates.
        mPages.remove(new PageInfo(clss, null));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Fragment getItem(int position) {
        final PageInfo info = mPages.get(position);
        // Fragment.instantiate creates the fragment by name, so the class needs a public
        // no-argument constructor.
        return Fragment.instantiate(mContext, info.clss.getName(), info.args);
    }

    /**
     * The fragment manager files each page under this id, so it follows the page's class and not
     * its position, which changes when an earlier page is removed.
     */
    @Override
    public long getItemId(int position) {
        return mPages.get(position).clss.getName().hashCode();
    }

    /**
     * A page moved by a removal is put at its new position, and a removed one is dropped.
     */
    @Override
    public int getItemPosition(Object object) {
        final int position = indexOf(object.getClass());
        return position < 0 ? POSITION_NONE : position;
    }

}
