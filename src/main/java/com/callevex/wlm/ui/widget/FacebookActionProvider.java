/*
 * Shows the Facebook chat sign-in state as an action-bar icon and toggles it on click. When signed
 * out, a click opens the SDK authorize dialog; on success the session is saved and FacebookService
 * is started with the token. When connected, a quick action offers sign out, which runs an
 * asynchronous logout whose callbacks clear the session and stop the service. The connection
 * listener callbacks settle mState, while a delayed Handler message rolls back a transition still
 * pending after sixty seconds. Broadcast receivers track network loss and route FB_CHAT_ACTION to
 * signOut; they are registered only while the view is attached.
 */
package com.callevex.wlm.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.facebook.xmpp.FacebookChatConnection;
import com.callevex.wlm.facebook.xmpp.FacebookChatConnectionListener;
import com.callevex.wlm.facebook.xmpp.FacebookService;
import com.callevex.wlm.ui.actions.QuickAction;
import com.callevex.wlm.ui.actions.QuickActionItem;
import com.callevex.wlm.ui.activity.AbstractFragmentActivity;
import com.callevex.wlm.utilities.DisplayToast;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utility;
import com.callevex.wlm.utilities.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public final class FacebookActionProvider extends ImageView implements View.OnClickListener, Facebook.DialogListener,
        AsyncFacebookRunner.RequestListener, FacebookChatConnectionListener,
        AbstractFragmentActivity.ActivityResultListener, Handler.Callback {

    public static final transient String FB_CHAT_ACTION = "com.callevex.wlm.intent.action.FB_CHAT_ACTION";
    /**
     * Each state constant is also a Handler message code. Entering CONNECTING or DISCONNECTING
     * queues a message with the same code sixty seconds later, and handleMessage treats that
     * message as a timeout.
     */
    private static final transient int DISCONNECTED = 8;
    private static final transient int CONNECTED = 2;
    private static final transient int CONNECTING = 1;
    private static final transient int DISCONNECTING = 4;

    /**
     * Request code given to authorize. handleActivityResult passes every result on to
     * authorizeCallback, whatever its code.
     */
    private static final transient int AUTH_ACTIVITY_CODE = -1;

    /**
     * Permissions passed to every authorize call, read from the facebook_permissions array
     * resource.
     */
    private final transient String[] mPermissions;

    /**
     * Null when the view is not hosted by an AbstractFragmentActivity; every state change posted
     * through runOnUiThread, and the activity-result hook, are then skipped.
     */
    private final transient AbstractFragmentActivity mActivity;

    private final transient Facebook mFb;

    private final transient AsyncFacebookRunner mAsyncRunner;

    private static final IntentFilter sOnclickFilter = new IntentFilter(FacebookActionProvider.FB_CHAT_ACTION);

    /**
     * Shared by every instance; bind adds the airplane-mode action to it the first time, so later
     * binds leave it unchanged.
     */
    private static final IntentFilter sConnectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private transient int mState = DISCONNECTED;

    /**
     * Read once at construction, then kept current by mConnectivityReceiver while attached. While
     * it is true, clicks only show a toast.
     */
    private transient boolean mNoConnectivity = !Utility.hasNetworkConnectivity();

    public FacebookActionProvider(Context context) {
        this(context, null);
    }

    public FacebookActionProvider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Restores any saved session into a new Facebook object. If that session is still valid,
     * FacebookService starts at once with its access token, while mState stays DISCONNECTED until
     * a connection callback reports otherwise.
     */
    public FacebookActionProvider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);

        mPermissions = context.getResources().getStringArray(R.array.facebook_permissions);
        mActivity = (context instanceof AbstractFragmentActivity) ? (AbstractFragmentActivity) context : null;

        mFb = new Facebook();
        SessionStore.restore(mFb, context);

        mAsyncRunner = new AsyncFacebookRunner(mFb);

        if (mFb.isSessionValid()) {
            final Intent serviceIntent = new Intent(context, FacebookService.class);
            serviceIntent.putExtra("access_token", mFb.getAccessToken());
            context.startService(serviceIntent);
        }
    }

    /**
     * On Honeycomb and later the icon's width is capped at the theme's actionBarSize; before that
     * it gets a fixed square of actionbar_compat_height pixels, centred vertically.
     */
    private final void initialize(Context context) {
        if (Utils.IS_HONEYCOMB) {
            final TypedValue outTypedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.actionBarSize, outTypedValue, true);
            final int maxSize = (int) outTypedValue.getDimension(context.getResources().getDisplayMetrics());
            setAdjustViewBounds(true);
            setMaxWidth(maxSize);
        } else {
            final int size = context.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER_VERTICAL;
            setLayoutParams(lp);
            setScaleType(ScaleType.CENTER_CROP);
        }
        setOnClickListener(this);
    }

    /**
     * Carries mState, the icon resource and the connectivity flag (1 or 0) across recreation; the
     * parcel constructor must read the three ints in the order writeToParcel writes them.
     */
    static final class SavedState extends BaseSavedState {
        private transient int mResId = -1;
        private transient int mStatus = -1;
        private transient int mNoConnectivity = -1;

        private SavedState(Parcel in) {
            super(in);
            mResId = in.readInt();
            mStatus = in.readInt();
            mNoConnectivity = in.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.mResId);
            dest.writeInt(this.mStatus);
            dest.writeInt(this.mNoConnectivity);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    @Override
    protected final Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();

        // Transitional states are saved with the loading drawable, CONNECTED with the online one,
        // and any other state, DISCONNECTED included, with the offline one.
        final SavedState ss = new SavedState(parcelable);
        ss.mStatus = mState;
        ss.mNoConnectivity = mNoConnectivity ? 1 : 0;

        switch (mState) {
            case CONNECTING:
            case DISCONNECTING:
                ss.mResId = R.drawable.facebook_loading;
                break;
            case CONNECTED:
                ss.mResId = R.drawable.facebook_online_default;
                break;
            default:
                ss.mResId = R.drawable.facebook_offline_default;
                break;
        }
        return ss;
    }

    @Override
    protected final void onRestoreInstanceState(Parcelable state) {
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mNoConnectivity = 1 == ss.mNoConnectivity;
        // Any state written by onSaveInstanceState has a nonzero mResId, since each branch there
        // sets a drawable.
        if (ss.mResId != 0) {
            switch (ss.mResId) {
                // A pending transition is not shown as loading after restore; the offline icon
                // stands in until a callback or a new authorization settles the state.
                case R.drawable.facebook_loading:
                    setImageResource(R.drawable.facebook_offline_default);
                    break;
                default:
                    setImageResource(ss.mResId);
                    break;
            }
            mState = ss.mStatus;
            switch (mState) {
                // An interrupted sign-in is restarted: authorize opens the dialog again with the
                // same permissions and this view as listener.
                case CONNECTING:
                    if (mFb != null && mActivity != null) {
                        mFb.authorize(mActivity, mPermissions, AUTH_ACTIVITY_CODE, this);
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // bind unregisters first, so repeated attaches do not register the receivers twice.
        // showStateImage then reapplies the icon for the current state.
        bind(getContext());
        showStateImage();
        // Connection callbacks and activity results are received only while attached, mirrored in
        // onDetachedFromWindow.
        FacebookChatConnection.addConnectionListener(this);
        if (mActivity != null) {
            mActivity.registerActivityResultListener(this);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        unbind(getContext());
        FacebookChatConnection.removeConnectionListener(this);
        if (mActivity != null) {
            mActivity.unregisterActivityResultListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onClick(View v) {
        // With no network, a toast is posted to the main thread and mState is left unchanged.
        if (mNoConnectivity) {
            Utils.getMainThreadHandler().post(new DisplayToast(WlmApplication.getStr(R.string.no_network), null, getContext()));
        } else {
            switch (mState) {
                case CONNECTING:
                case DISCONNECTING:
                    // even if the user attempts to click here,
                    // we Should ignore his actions until we receive a
                    // response :)
                    return;
                case CONNECTED: {
                    // Sign out arms the sixty-second DISCONNECTING timeout, then starts the
                    // asynchronous logout whose completion clears the stored session.
                    final QuickAction qa = new QuickAction(this);
                    final QuickActionItem signOutItem = new QuickActionItem(
                            WlmApplication.getStr(R.string.pref_sign_out_facebook), 0,
                            new Runnable() {
                                @Override
                                public final void run() {
                                    mHandler.sendEmptyMessageDelayed(DISCONNECTING, 60000);
                                    mState = DISCONNECTING;
                                    mAsyncRunner.logout(getContext(), FacebookActionProvider.this);
                                    showStateImage();
                                }
                            }
                            );
                    qa.addActionItem(signOutItem);
                    qa.show();
                    break;
                }
                default: {
                    // Disconnected but still holding a valid session, a click logs out rather than
                    // signing in; otherwise the authorize dialog opens, and its outcome arrives in
                    // onComplete(Bundle), onCancel or onError.
                    if (mFb.isSessionValid()) {
                        mHandler.sendEmptyMessageDelayed(DISCONNECTING, 60000);
                        mState = DISCONNECTING;
                        mAsyncRunner.logout(getContext(), FacebookActionProvider.this);
                    } else {
                        mFb.authorize(mActivity, mPermissions, AUTH_ACTIVITY_CODE, this);
                    }
                    // In DISCONNECTING or DISCONNECTED this shows the offline icon.
                    showStateImage();
                    break;
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the view; it receives the timeout messages
     * queued by onClick, onComplete and signOut.
     */
    private final Handler mHandler = new Handler(this);
    
    @Override
    public final boolean handleMessage(Message msg) {
        // A timeout rolls back the pending transition: CONNECTING still pending after sixty
        // seconds becomes DISCONNECTED, and DISCONNECTING becomes CONNECTED. mConnected and
        // mDisconnected remove both queued codes, so an answered transition never times out.
        switch (msg.what) {
            case CONNECTING:
                if (mActivity != null) {
                    mActivity.runOnUiThread(mDisconnected);
                } 
                break;
            case DISCONNECTING:
                if (mActivity != null) {
                    mActivity.runOnUiThread(mConnected);
                }   
                break;
            default:
                // do nothing
                break;
        }
        return true;
    }
    
    @Override
    public final boolean handleActivityResult(int requestCode, int resultCode, final Intent data) {
        // Every activity result reaching this listener goes to authorizeCallback, and its return
        // value is passed back to the activity.
        return mFb.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public final void onComplete(Bundle values) {
        mHandler.sendEmptyMessageDelayed(CONNECTING, 60000);
        mState = CONNECTING;
        showStateImage();
        SessionStore.save(mFb, getContext());
        final Intent serviceIntent = new Intent(getContext(), FacebookService.class);
        serviceIntent.putExtra("access_token", mFb.getAccessToken());
        getContext().startService(serviceIntent);
    }

    @Override
    public final void onFacebookError(FacebookError e) {
        // Rolls back the pending transition; in CONNECTED or DISCONNECTED an error changes nothing
        // here.
        switch (mState) {
            case CONNECTING:
                if (mActivity != null) {
                    mActivity.runOnUiThread(mDisconnected);
                }
                break;
            case DISCONNECTING:
                if (mActivity != null) {
                    mActivity.runOnUiThread(mConnected);
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public final void onError(DialogError e) {
        // Dialog errors are wrapped as FacebookError so both paths share one rollback.
        onFacebookError(new FacebookError(e.getMessage(), e.getFailingUrl(), e.getErrorCode()));
    }

    @Override
    public final void onCancel() {
        // A cancelled authorize dialog returns to DISCONNECTED and drops any queued timeout.
        if (mActivity != null) {
            mActivity.runOnUiThread(mDisconnected);
        }
    }

    @Override
    public final void onComplete(String response, Object state) {
        SessionStore.clear(getContext());
        getContext().stopService(new Intent(getContext(), FacebookService.class));
    }

    @Override
    public final void onIOException(IOException e, Object state) {
        // I/O failures, including the file-not-found and malformed-URL cases routed here, all end
        // in the same error path.
        onFacebookError(new FacebookError(e), state);
    }

    @Override
    public final void onFileNotFoundException(FileNotFoundException e, Object state) {
        onIOException(e, state);
    }

    @Override
    public final void onMalformedURLException(MalformedURLException e, Object state) {
        onIOException(e, state);
    }

    @Override
    public final void onFacebookError(FacebookError e, Object state) {
        // The finally block makes every request failure end signed out, even if the rollback
        // throws. For example, a failed logout first posts mConnected, then onConnectionStopped
        // posts mDisconnected, so the view ends DISCONNECTED, and onComplete clears the session
        // and stops the service.
        try {
            onFacebookError(e);
        } finally {
            onConnectionStopped();
            onComplete(e.getMessage(), state);
        }
    }

    @Override
    public final void onConnectionEstablished() {
        // State and icon changes are posted to the activity's UI thread; without a host activity
        // they are dropped.
        if (mActivity != null) {
            mActivity.runOnUiThread(mConnected);
        }
    }

    @Override
    public final void onConnectionStarted() {
        // do nothing
    }

    @Override
    public final void onConnectionStopped() {
        if (mActivity != null) {
            mActivity.runOnUiThread(mDisconnected);
        }
    }

    /**
     * Each of these final setters records the settled state, shows its icon and cancels both
     * pending timeout messages.
     */
    private final transient Runnable mConnected = new Runnable() {
        @Override
        public final void run() {
            mState = CONNECTED;
            setImageResource(R.drawable.facebook_online_default);
            mHandler.removeMessages(CONNECTING);
            mHandler.removeMessages(DISCONNECTING);
        }
    };

    private final transient Runnable mDisconnected = new Runnable() {
        @Override
        public final void run() {
            mState = DISCONNECTED;
            setImageResource(R.drawable.facebook_offline_default);
            mHandler.removeMessages(CONNECTING);
            mHandler.removeMessages(DISCONNECTING);
        }
    };

    /**
     * Only CONNECTED with network starts a logout here, and CONNECTED without network does
     * nothing. Every other state goes through onClick: transitional states are ignored, a toast is
     * shown when offline, and from DISCONNECTED it logs out a valid session or opens the authorize
     * dialog.
     */
    public final void signOut() {
        switch (mState) {
            case CONNECTED:
                if (!mNoConnectivity) {
                    mHandler.sendEmptyMessageDelayed(DISCONNECTING, 60000);
                    mState = DISCONNECTING;
                    mAsyncRunner.logout(getContext(), FacebookActionProvider.this);
                    showStateImage();
                }
                break;
            default:
                onClick(this);
                break;
        }
    }
    /**
     * Transitional states show the offline icon; the loading drawable appears only in saved state.
     */
    private final void showStateImage() {
        switch (mState) {
            case CONNECTED:
                setImageResource(R.drawable.facebook_online_default);
                break;
            default:
                setImageResource(R.drawable.facebook_offline_default);
                break;
        }
    }

    /**
     * Before Honeycomb only: this observer watches the session table and hides the icon while
     * DbUtils.isFirstXMPPConnection() is true. On Honeycomb and later, both it and mVisibility are
     * null.
     */
    private final transient ContentObserver mObserver = Utils.IS_HONEYCOMB ? null : new ContentObserver(Utils.getMainThreadHandler()) {
        @Override
        public final void onChange(boolean selfChange) {
            if (mActivity != null) {
                mActivity.runOnUiThread(mVisibility);
            }
        }
    };

    private final transient Runnable mVisibility = Utils.IS_HONEYCOMB ? null : new Runnable() {
        @Override
        public final void run() {
            setVisibility(DbUtils.isFirstXMPPConnection() ? GONE : VISIBLE);
        }
    };

    /**
     * Lets other components trigger signOut by broadcasting FB_CHAT_ACTION while the view is
     * attached.
     */
    private final transient BroadcastReceiver mOnclickReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, final Intent intent) {
            Logging.i("Receive intent", intent);
            if (intent != null) {
                if (FacebookActionProvider.FB_CHAT_ACTION.equals(intent.getAction())) {
                    signOut();
                }
            }
        }
    };

    private final transient BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, final Intent intent) {
            Logging.i("Receive intent", intent);
            if (intent != null) {
                final String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // The connectivity broadcast reports loss directly in EXTRA_NO_CONNECTIVITY.
                    mNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    // The airplane-mode state extra is true when airplane mode turns on, which
                    // counts as no connectivity. Turning it off clears the flag without waiting
                    // for a connectivity broadcast.
                    mNoConnectivity = intent.getBooleanExtra("state", false);
                }
            }
        }
    };

    private final void bind(Context context) {
        // Unregistering first keeps each receiver registered at most once, however often the view
        // is attached.
        unbind(context);
        context.registerReceiver(mOnclickReceiver, sOnclickFilter);
        if (!sConnectivityFilter.hasAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            sConnectivityFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        }
        context.registerReceiver(mConnectivityReceiver, sConnectivityFilter);

        if (mObserver != null) {
            // Visibility is set once here, then the observer keeps it current.
            setVisibility(DbUtils.isFirstXMPPConnection() ? GONE : VISIBLE);
            context.getContentResolver().registerContentObserver(ProviderConstants.CONTENT_URI_SESSION, false, mObserver);
        }
    }

    private final void unbind(Context context) {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as on the first bind; these catches swallow it.
        try {
            context.unregisterReceiver(mOnclickReceiver);
        } catch (Exception e) {
        }
        try {
            context.unregisterReceiver(mConnectivityReceiver);
        } catch (Exception e) {
        }

        if (mObserver != null) {
            context.getContentResolver().unregisterContentObserver(mObserver);
        }
    }
}
