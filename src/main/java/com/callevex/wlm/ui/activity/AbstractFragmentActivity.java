/*
 * Base activity that forwards lifecycle, menu, title and saved-state callbacks to an
 * ActionBarHelper. It lets other objects claim activity results through weakly held listeners, and
 * it broadcasts a power-saving intent on pause and resume. Listeners register and unregister
 * themselves, and onActivityResult offers each result to them before the superclass sees it. The
 * helper is built when the instance is constructed, so it already exists when the first lifecycle
 * callback reaches it.
 */
package com.callevex.wlm.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.callevex.wlm.ui.actionbarcompat.ActionBarHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A simple extension of {@link MonitoredActivity} that provides helper methods to manage your
 * action bar.
 */
public abstract class AbstractFragmentActivity extends MonitoredActivity {

    /**
     * Returning true marks the result as consumed, which stops delivery to the remaining listeners
     * and to the superclass.
     */
    public interface ActivityResultListener {
        boolean handleActivityResult(int requestCode, int resultCode, Intent intent);
    }

    /**
     * Listeners are held weakly, so one that is garbage-collected without unregistering yields
     * null and is skipped. The set's iteration order is unspecified, so no order among listeners
     * should be relied on.
     */
    final HashSet<WeakReference<ActivityResultListener>> mActivityResultListeners
            = new HashSet<WeakReference<ActivityResultListener>>();

    public final void registerActivityResultListener(final ActivityResultListener listener) {
        mActivityResultListeners.add(new WeakReference<ActivityResultListener>(listener));
    }

    public final void unregisterActivityResultListener(final ActivityResultListener listener) {
        // WeakReference has identity equality, so match on the referenced listener
        Iterator<WeakReference<ActivityResultListener>> it = mActivityResultListeners.iterator();
        while (it.hasNext()) {
            if (it.next().get() == listener) {
                // Every entry whose referent matches is removed; passing null removes all entries
                // whose listener has already been collected.
                it.remove();
            }
        }
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ActivityResultListener listener;
        // The first live listener that returns true ends dispatch; if none does, the result falls
        // through to the superclass.
        for (WeakReference<ActivityResultListener> ref : mActivityResultListeners) {
            listener = ref.get();
            if (listener != null && listener.handleActivityResult(requestCode, resultCode, intent)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Created in a field initializer with this, so it exists before onCreate forwards to it.
     */
    final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

    public ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return mActionBarHelper.getMenuInflater(super.getMenuInflater());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBarHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mActionBarHelper.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean retValue = false;
        // The single | evaluates both sides, so the superclass menu is always built even when the
        // helper returns true; the menu is shown if either side returns true.
        retValue |= mActionBarHelper.onCreateOptionsMenu(menu);
        return retValue | super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        mActionBarHelper.onTitleChanged(title, color);
        super.onTitleChanged(title, color);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mActionBarHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mActionBarHelper.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#unregisterReceiver(android.content.BroadcastReceiver)
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, and
        // ignoring it lets callers unregister without tracking whether registration happened.
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
    }

    public void setProgressVisibility(boolean visibility) {
        mActionBarHelper.setRefreshActionItemState(visibility);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing sends the power-saving action with power_saving set to true, while onResume
        // sends the same action without that extra.
        Intent intent = new Intent("com.callevex.wlm.intent.action.POWER_SAVING");
        intent.putExtra("power_saving", true);
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendBroadcast(new Intent("com.callevex.wlm.intent.action.POWER_SAVING"));
    }

}
