/*
 * Shows a splash view until the activity broadcasts that it is ready. On each resume the fragment
 * registers for the sticky activity-state broadcast and uses the last state to decide whether to
 * announce SPLASHSCREEN, show itself again, or finish at once. The receiver then finishes the
 * fragment when ACTIVITY_READY arrives. The progress bar is held in a static field so other
 * classes can move it through the static methods. The field is set in onActivityCreated and
 * cleared in onDetach, and calls outside that window do nothing.
 */
package com.callevex.wlm.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.callevex.wlm.R;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.utilities.Logging;

/*
 * only visible when Activity is not ready
 * */

public final class SplashScreenFragment extends AbstractTemporaryFragment {

    private static transient ProgressBar sProgress = null;

    /**
     * Progress only moves forward: a value at or below the current one is ignored. At 100 or more
     * the bar becomes indeterminate. Example: at 40, a call with 30 changes nothing, and a call
     * with 100 sets 100 and makes it indeterminate.
     */
    public static void setProgressTo(int progress) {
        if (sProgress != null && (progress > sProgress.getProgress())) {
            sProgress.setProgress(progress);
            sProgress.setIndeterminate(progress >= 100);
        }
    }

    /**
     * Adds without the forward-only check, then turns indeterminate once the total reaches 100.
     * Example: at 95, adding 5 gives 100 and the bar turns indeterminate.
     */
    public static final void incrementProgressBy(int progress) {
        if (sProgress != null) {
            sProgress.incrementProgressBy(progress);
            sProgress.setIndeterminate(sProgress.getProgress() >= 100);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_screen, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Registering returns the current sticky state Intent, and that value chooses the branch
        // below.
        Intent oldstate = getActivity().registerReceiver(mActivityStateReceiver, StickyStateHelper.FILTER_ACTIVITY);
        switch (StickyStateHelper.ActivityState.valueOf(oldstate)) {
            case ACTIVITY_NOT_CREATED:
                StickyStateHelper.broadcastActivityState(StickyStateHelper.ActivityState.SPLASHSCREEN);
                break;
            case SPLASHSCREEN:
                // The fragment is already the active splash, so it is only shown again if it is
                // currently hidden.
                if (!isVisible()) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.show(this).commit();
                }
                break;
            default:
                // Any other earlier state means the splash is no longer needed, so it closes right
                // away.
                finish();
                break;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bar starts at 5 so the first page-load increments are visible.
        sProgress = (ProgressBar) findViewById(android.R.id.progress);
        sProgress.setProgress(5);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Pairs with the registration in onResume. Clearing the static field stops later static
        // calls from touching a detached view.
        getActivity().unregisterReceiver(mActivityStateReceiver);
        sProgress = null;
    }


    private final BroadcastReceiver mActivityStateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            StickyStateHelper.ActivityState state = StickyStateHelper.ActivityState.valueOf(intent);
            Logging.i("ActivityState is:", state);
            if (StickyStateHelper.ActivityState.ACTIVITY_READY.equals(state)) finish();
        }
    };

}
