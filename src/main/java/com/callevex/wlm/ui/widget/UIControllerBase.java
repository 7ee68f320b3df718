/*
 * Shows the contact list and the conversation pager, plus a single ad banner that the ads manager
 * picks and delivers either when the view attaches or by broadcast. Attaching registers a receiver
 * for BANNER_ACTION and shows the current banner right away. Each later broadcast carries a banner
 * id, which is looked up and shown. If a broadcast arrives while ads are disabled, the banner is
 * removed and the receiver unregistered. displayBanner decides whether to show a banner; an
 * AdLoaderTask builds the view through getAdView and puts it in mFrame under AD_VIEW_ID, after
 * removeAdView has torn down the previous one. Subclasses decide how the two panes are shown.
 */
package com.callevex.wlm.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.adsdk.sdk.Util;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.mads.sdk.AdResponse;
import com.mads.sdk.ClickBehaviour;
import com.mads.sdk.ImageAd;
import com.mads.sdk.MadsAdManager;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ads.AdBanner;
import com.callevex.wlm.ads.AdsManager;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.utilities.Logging;
import com.smaato.soma.AdSettings;
import com.smaato.soma.AdType;
import com.smaato.soma.BannerView;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import java.util.HashSet;

public abstract class UIControllerBase extends FrameLayout {

    /**
     * Looked up in onFinishInflate and null until then, or if the layout lacks it. While null,
     * displayBanner logs and shows nothing and removeAdView does nothing.
     */
    private transient ViewGroup mFrame;

    /**
     * Static, so it is shared by every instance. The AdLoaderTask constructor sets it and the end
     * of onPostExecute clears it. While it is set, displayBanner drops any banner that arrives
     * instead of queuing it.
     */
    public static boolean isLoaderTaskRunning = false;

    /**
     * Stays true until onFinishInflate measures the screen, so a banner shown before that is
     * judged as if on a phone.
     */
    private transient boolean mIsPhone = true;

    /**
     * Network ids (AdBanner.getAdId values) that this instance refuses to show. onLayout adds id 0
     * when a layout failure comes from that network's view.
     */
    private final HashSet<Integer> mBlacklisted = new HashSet<Integer>();

    private final transient IntentFilter mFilter = new IntentFilter(BANNER_ACTION);

    private final transient BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                Logging.i("receive intent", intent, "AdsManager enabled?", AdsManager.sEnabled);
                if (BANNER_ACTION.equals(intent.getAction())) {
                    if (AdsManager.sEnabled) {
                        // The id comes from the extra, or -1 if it is absent. displayBanner logs
                        // and skips a null banner or one without a publisher id.
                        displayBanner(AdsManager.getInstance().getBanner(
                                intent.getIntExtra("com.callevex.wlm.ads.banner_id", -1)));
                    } else {
                        UIControllerBase.this.removeAdView();
                        // Unregistering here stops further broadcasts. onDetachedFromWindow
                        // unregisters again later and swallows the resulting exception.
                        mContext.unregisterReceiver(this);
                    }
                }
            } catch (final Exception e) {
            }
        }
    };

    /**
     * The fixed id given to each inserted ad view, so that removeAdView can find it with
     * findViewById.
     */
    private static final transient int AD_VIEW_ID = Integer.MAX_VALUE;
    public static final transient String BANNER_ACTION = "com.callevex.wlm.banner";

    protected final MessengerActivity mContext;

    public UIControllerBase(Context context) {
        this(context, null);
    }

    public UIControllerBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected View mContactList;

    protected View mConversationPager;

    /**
     * Height in pixels of every inserted ad view; its width fills the parent.
     */
    private final int mBannerHeight = WlmApplication.getR().getDimensionPixelSize(R.dimen.ad_banner_height);

    public UIControllerBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The cast requires the hosting context to be a MessengerActivity; any other context
        // throws ClassCastException during construction.
        mContext = (MessengerActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain both panes, because displayBanner and the subclasses use them
        // without null checks.
        mContactList = findViewById(R.id.fragment_contactList);
        mConversationPager = findViewById(R.id.widget_conversationsPager);
        mFrame = (ViewGroup) findViewById(android.R.id.widget_frame);
        // The metrics are in physical pixels and dpi, which the diagonal below needs.
        final DisplayMetrics dm = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal from the pixel counts and the screen density. 480x800 at 240 dpi gives
        // sqrt(2² + 3.33²) = 3.89, a phone; 1080x1920 at 480 dpi gives 4.59, still a phone;
        // 1920x1200 at 320 dpi gives 7.07, not a phone.
        final double x = StrictMath.pow(dm.widthPixels / (double) dm.densityDpi, 2.0);
        final double y = StrictMath.pow(dm.heightPixels / (double) dm.densityDpi, 2.0);
        final double screenInches = StrictMath.sqrt(x + y);
        // screens below 6.0 are treated as phones
        mIsPhone = 6.0 > screenInches;
        Logging.d("Is phone:", mIsPhone);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on every attach and paired with the unregister in onDetachedFromWindow.
        mContext.registerReceiver(mReceiver, mFilter);
        // Shows the current banner at once instead of waiting for the next broadcast.
        displayBanner(AdsManager.getInstance().getCurrentBanner());
    }

    @Override
    protected final void onDetachedFromWindow() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (final Exception e) {
            // just to prevent exception if unregister is called more than once
        } finally {
            // Done in finally so the ad view is torn down and super runs even if unregistering
            // throws.
            removeAdView();
            super.onDetachedFromWindow();
        }
    }

    /**
     * Hiding the pager falls back to the contact list through the subclass's showFragment; every
     * other id is ignored here. The two-pane subclass overrides this without calling super.
     */
    public void hideFragment(int id) {
        if (id == R.id.widget_conversationsPager) {
            mConversationPager.setVisibility(GONE);
            showFragment(R.id.fragment_contactList);
        }
    }

    /**
     * Checks in order: ads enabled, no load in progress, a banner with a publisher id, a host
     * frame, and a network that is not blacklisted. Any failed check only logs, except that the
     * phone rule below also removes the current ad.
     */
    private final void displayBanner(AdBanner ad) {
        try {
            if (AdsManager.sEnabled) {
                if (isLoaderTaskRunning) {
                    Logging.v("Ad loading task already going on...");
                } else {
                    Logging.i("Display", ad);
                    boolean display = ad != null && !TextUtils.isEmpty(ad.getPublisherId());
                    if (!display) {
                        Logging.e("Banner can't be displayed!", ad);
                    } else if (mFrame == null)
                        Logging.e("No frame to host an ad!");
                    else if (mBlacklisted.contains(ad.getAdId()))
                        Logging.d("Ignoring blacklisted", ad);
                    else {
                        // Tablets always show the banner; phones show it only when at least one
                        // pane is not VISIBLE. For example, a phone with the list VISIBLE and the
                        // pager GONE shows it, while a phone with both panes VISIBLE removes the
                        // ad.
                        display = !mIsPhone || (mContactList.getVisibility() != VISIBLE || mConversationPager
                                .getVisibility() != VISIBLE);
                        if (display) {
                            final AdLoaderTask task = new AdLoaderTask(ad);
                            // Mads requests block, so they are loaded in the background
                            if (ad.getAdId() == 2) {
                                // execute() runs getAdView on a worker thread and then
                                // onPostExecute on the UI thread.
                                task.execute();
                            } else {
                                // Every other network's view is built on the UI thread.
                                task.runOnUiThread();
                            }
                        } else {
                            Logging.d("Not showing ads", ad);
                            removeAdView();
                        }
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one ad view and inserts it into mFrame. It runs either as a real AsyncTask or
     * synchronously through runOnUiThread.
     */
    class AdLoaderTask extends AsyncTask<Void, Void, View> {

        private final AdBanner mBanner;

        public AdLoaderTask(AdBanner ad) {
            mBanner = ad;
            // The flag is raised at construction, before execute or runOnUiThread is called.
            isLoaderTaskRunning = true;
        }

        @Override
        protected View doInBackground(Void... params) {
            View view = null;
            try {
                // Any exception is logged and yields null, which onPostExecute skips.
                view = getAdView(mBanner);
            } catch (final Exception e) {
                Logging.printException(e);
            }
            return view;
        }

        @Override
        protected void onPostExecute(View view) {
            if (view != null) {
                try {
                    // The banner is stored as the view's tag, and the fixed id lets removeAdView
                    // locate the view later.
                    view.setTag(mBanner);
                    view.setVisibility(VISIBLE);
                    view.setId(AD_VIEW_ID);
                    // Remove other instances
                    UIControllerBase.this.removeAdView();
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, mBannerHeight);
                    // Check if ads are turned OFF during ad loading
                    if (AdsManager.sEnabled) {
                        mFrame.addView(view, params);
                    }
                } catch (final Exception e) {
                    Logging.e(e);
                }
            }
            // Cleared even when the view is null or inserting it threw, so the next banner can
            // load.
            isLoaderTaskRunning = false;
        }

        /**
         * Runs both AsyncTask callbacks directly inside one Runnable on the activity's UI thread,
         * without calling execute(). If the caller is already on the UI thread,
         * Activity.runOnUiThread runs it immediately.
         */
        public void runOnUiThread() {
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final View view = doInBackground();
                    onPostExecute(view);
                }
            });
        }
    }

    /**
     * Builds the view for the banner's network id; each view begins loading its own ad. It returns
     * null when the id matches no case or when the ids fail that case's checks.
     */
    private final View getAdView(final AdBanner ad) {
        View view = null;
        switch (ad.getAdId()) {
            case 0: // Microsoft
                final com.microsoft.advertising.mobile.AdView mad = new com.microsoft.advertising.mobile.AdView(mContext);
                mad.initialize(ad.getPublisherId(), ad.getPlacementId(), 1, true);
                view = mad;
                break;
            case 1: // Smaato
                // Both ids are parsed with Integer.valueOf below, so non-digit ids skip this
                // network.
                if (!TextUtils.isDigitsOnly(ad.getPlacementId()) || !TextUtils.isDigitsOnly(ad.getPublisherId()))
                    break;
                final BannerView somaView = new BannerView(mContext);
                view = somaView;
                somaView.setAutoReloadEnabled(true);
                somaView.setAnimationCacheEnabled(false);
                somaView.setLocationUpdateEnabled(true);
                somaView.getUserSettings().setuserProfileEnabled(true);
                final AdSettings adSettings = somaView.getAdSettings();
                adSettings.setAdType(AdType.ALL);
                try {
                    adSettings.setAdspaceId(Integer.valueOf(ad.getPlacementId()));
                } catch (final NumberFormatException e) {
                    Logging.printException(e);
                }
                adSettings.setPublisherId(Integer.valueOf(ad.getPublisherId()));
                // The timer is in milliseconds and the SDK takes seconds, so 60000 becomes 60.
                somaView.setAutoReloadFrequency(ad.getTimerFQ() / 1000);
                somaView.asyncLoadNewBanner();
                break;
            case 2: // Mads
                view = loadMads(ad);
                break;
            case 3: // AdMob
                final com.google.ads.AdView admobView = new com.google.ads.AdView(mContext, AdSize.BANNER,
                        ad.getPublisherId());
                final AdRequest request = new AdRequest();
                final Location location = Util.getLocation(mContext);
                if (location != null) {
                    request.setLocation(location);
                }
                admobView.loadAd(request);
                view = admobView;
                break;
            case 4: // Smart AdServer
                // Both ids must be non-empty and all digits, because both are parsed into ints for
                // loadAd.
                if (TextUtils.isEmpty(ad.getPlacementId()) || TextUtils.isEmpty(ad.getPublisherId())
                        || !TextUtils.isDigitsOnly(ad.getPlacementId()) || !TextUtils.isDigitsOnly(ad.getPublisherId()))
                    break;
                final View loader = new SASRotatingImageLoader(mContext);
                loader.setBackgroundColor(Color.BLACK);
                final SASBannerView sasView = new SASBannerView(mContext);
                view = sasView;
                sasView.setLoaderView(loader);
                sasView.loadAd(Integer.valueOf(ad.getPublisherId()), ad.getTarget(),
                        Integer.valueOf(ad.getPlacementId()), true, "");
                break;
            case 6: // InMobi
                Logging.i("Loading INMOBI", ad);
                // launch with non-empty id
                if (!TextUtils.isEmpty(ad.getPublisherId())) {
                    final IMAdView imadView = new IMAdView(mContext, 15,
                            ad.getPublisherId());
                    try {
                        // Milliseconds become seconds with a floor of 20: 10000 gives 20 and 45000
                        // gives 45. If the SDK rejects the value, the default interval stays.
                        imadView.setRefreshInterval(StrictMath.max(20, (int) (ad.getTimerFQ() / 1000L)));
                    } catch (final IllegalArgumentException e) {
                        // unsupported
                    }
                    view = imadView;
                    Logging.i("Created INMOBI view");
                    final IMAdRequest adRequest = new IMAdRequest();
                    adRequest.setTestMode(false);
                    imadView.setIMAdRequest(adRequest);
                    Logging.i("Initialized INMOBI request");
                    imadView.loadNewAd(adRequest);
                    Logging.i("Start loading ads for INMOBI");

                }
                break;
            case 7: // MobFox
                final AdManager adManager = new AdManager(mContext, "http://my.mobfox.com/vrequest.php",
                        ad.getPublisherId(), true);
                final com.adsdk.sdk.banner.AdView adView = new com.adsdk.sdk.banner.AdView(mContext,
                        "http://my.mobfox.com/request.php", ad.getPublisherId(), true, true);
                // The manager and the view share this listener; a successful load shows the ad
                // through the manager once it reports loaded.
                final AdListener adListener = new AdListener() {

                    @Override
                    public void noAdFound() {
                    }

                    @Override
                    public void adShown(Ad ad, boolean succeeded) {
                        Logging.i("adShown!");
                    }

                    @Override
                    public void adLoadSucceeded(Ad ad) {
                        if (adManager != null && adManager.isAdLoaded()) {
                            Logging.i("adLoadSucceeded!");
                            adManager.showAd();
                        }
                    }

                    @Override
                    public void adClosed(Ad ad, boolean completed) {
                        Logging.i("adClosed!");
                    }

                    @Override
                    public void adClicked() {
                        Logging.i("adClicked!");
                    }
                };
                adManager.setListener(adListener);
                adView.setAdListener(adListener);
                // The manager is kept on the view under R.id.bannerView so that removeAdView can
                // release it.
                adView.setTag(R.id.bannerView, adManager);
                view = adView;
            default:
                break;
        }
        return view;
    }

    /**
     * Requests an ad synchronously, so it must run off the UI thread, which displayBanner does for
     * id 2. It prefers an image ad, then a text ad. A transparent pixel is only fetched and yields
     * no view.
     */
    private final View loadMads(AdBanner ad) {
        final long beforeRequestTimer = System.currentTimeMillis();
        final MadsAdManager mam = new MadsAdManager();
        final com.mads.sdk.AdRequest request = new com.mads.sdk.AdRequest();
        request.setSecret(ad.getPlacementId());
        request.setPublisherId(ad.getPublisherId());
        request.setType("live");
        View view = null;
        final AdResponse response = mam.requestAd(request, mContext);
        // Elapsed milliseconds of the ad request, passed along with each follow-up image request.
        final int timeItTook = (int) (System.currentTimeMillis() - beforeRequestTimer);
        final ImageAd imageAd = response.getImageAd();
        if (imageAd != null) {
            final ImageButton button = new ImageButton(mContext);
            try {
                final Bitmap bm = mam.requestImage(imageAd.getUrl(), timeItTook);
                // A null bitmap still returns a clickable button, just with no image.
                if (bm != null)
                    button.setImageBitmap(bm);
                button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public final void onClick(View v) {
                        executeClickBehaviour(imageAd.getClickBehaviour());
                    }
                });
                view = button;
            } catch (final Throwable e) {
            }
        } else if (response.getTextAd() != null) {
            final Button button = new Button(mContext);
            button.setText(response.getTextAd().getText());
            button.setBackgroundResource(android.R.color.transparent);
            button.setOnClickListener(new OnClickListener() {

                @Override
                public final void onClick(View v) {
                    executeClickBehaviour(response.getTextAd().getClickBehaviour());
                }
            });
            view = button;
        } else if (response.getTransparentPixelAd() != null) {
            try {
                // Only the pixel is fetched; view stays null, so nothing is inserted.
                mam.requestImage(response.getTransparentPixelAd().getPixelUrl(), timeItTook);
            } catch (final Throwable e) {
            }
        }
        return view;

    }

    /**
     * Any click type other than the two handled here is ignored.
     */
    private final void executeClickBehaviour(ClickBehaviour clickBehaviour) {
        final String clickType = clickBehaviour.getType();
        if ("httpclick".equals(clickType)) {
            // start an Intent to open an external browser
            mContext.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(clickBehaviour.getUrl())));
        } else if ("click2call".equals(clickType)) {
            // start an Intent to open dialer
            mContext.startActivity(new Intent(android.content.Intent.ACTION_DIAL,
                    Uri.parse(clickBehaviour.getProtocolWithUrl())));
        }
    }

    /**
     * Stops or releases the inserted ad view according to its type, then removes it from the
     * frame. Views of other types, such as the buttons built by loadMads, are only removed.
     */
    public final void removeAdView() {
        if (mFrame != null) {
            final View view = mFrame.findViewById(AD_VIEW_ID);
            if (view != null) {
                if (view instanceof com.google.ads.AdView) {
                    ((com.google.ads.AdView) view).destroy();
                } else if (view instanceof BannerView) {
                    ((BannerView) view).setAutoReloadEnabled(false);
                } else if (view instanceof SASAdView)
                    ((SASAdView) view).onDestroy();
                else if (view instanceof IMAdView)
                    ((IMAdView) view).stopLoading();
                else if (view instanceof com.adsdk.sdk.banner.AdView) {
                    final com.adsdk.sdk.banner.AdView mobfox = (com.adsdk.sdk.banner.AdView) view;
                    final AdManager adManager = (AdManager) mobfox.getTag(R.id.bannerView);
                    // Relies on the manager stored as a tag by getAdView for id 7.
                    adManager.release();
                    mobfox.release();
                }
                mFrame.removeView(view);
            }
        }
    }

    /**
     * Layout exceptions are logged and swallowed. When the top stack frame comes from the
     * AdRectangle class, the ad is removed and id 0 is blacklisted, so displayBanner skips that
     * network from then on for this instance.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        try {
            super.onLayout(changed, left, top, right, bottom);
        } catch (final Exception e) {
            Logging.printException(e);
            if (e.getStackTrace()[0].getClassName().contains("com.microsoft.advertising.mobile.AdRectangle")) {
                Logging.e("Removing broken ad banner...");
                removeAdView();
                // stop using the Microsoft banner
                mBlacklisted.add(0);
            }
        }
    }

    /**
     * Returns true when the controller consumed the back press.
     */
    public abstract boolean onBackPressed();

    public abstract boolean isMultiPanned();

    /**
     * Makes the pane with this id visible; implementations differ in what happens to the other
     * pane.
     */
    public abstract void showFragment(int id);
}
