package com.callevex.wlm.ads;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ui.widget.UIControllerBase;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the ad configuration (the gate config, else the built-in default) and shows its active
 * banners in turn: each one is announced with the BANNER_ACTION broadcast and stays for its
 * validity in seconds (0: for good). Also registers or unregisters ad push as its preference says.
 */
public final class AdsManager {

	private static final String GATE_CONFIG_URL = "https://gate.callevex.com/wlm/config";
	private static final String EXTRA_BANNER_ID = "com.callevex.wlm.ads.banner_id";

	/** Layout tag of the Smaato banner, which MessengerActivity builds itself. */
	public static final String SMAATO_BANNERVIEW = "com.smaato.soma.BannerView";

	/** Ads are shown unless the remove-ads purchase was made. */
	public static boolean sEnabled = !PreferencesManager.getHideMenuPurchase();

	private static AdsManager sInstance;

	/** Active banners in configuration order; only touched on the main thread. */
	private final ArrayList<AdBanner> mBanners = new ArrayList<AdBanner>();
	private AdBanner mCurrent = null;
	/** Bumped by every (re)start and cancel, so a late configuration of an older run is dropped. */
	private int mRun = 0;

	private final Runnable mRotation = new Runnable() {
		@Override
		public void run() {
			showNextBanner();
		}
	};

	private AdsManager() {
	}

	public static synchronized AdsManager getInstance() {
		if (sInstance == null) {
			sInstance = new AdsManager();
		}
		return sInstance;
	}

	/**
	 * The gate config URL; extra query parameters (may be null) are appended.
	 */
	public static String generateGateConfigUrl(String query) {
		return TextUtils.isEmpty(query) ? GATE_CONFIG_URL : GATE_CONFIG_URL + '?' + query;
	}

	/**
	 * Loads the configuration in the background and starts the banners, unless ads were bought
	 * off; then sets ad push up.
	 */
	public void init() {
		sEnabled = !PreferencesManager.getHideMenuPurchase();
		if (sEnabled) {
			final int run = ++mRun;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final ArrayList<AdBanner> banners = readConfiguration();
					WlmApplication.getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (run == mRun) {
								mBanners.clear();
								mBanners.addAll(banners);
								mCurrent = null;
								showNextBanner();
							}
						}
					});
				}
			}, "AdsManager").start();
		}
		connect();
	}

	public void restartAds() {
		stopBanners();
		init();
	}

	/**
	 * Stops the banners and ad push.
	 */
	public void cancelAds() {
		stopBanners();
		GCMRegistrar.unregister(WlmApplication.getInstance());
	}

	/**
	 * Registers for ad push when its preference is on (and not yet registered), else unregisters.
	 */
	public void connect() {
		final Context context = WlmApplication.getInstance();
		if (PreferencesManager.getBoolean(R.string.preference_adpush_activated_k, R.bool.preference_adpush_activated)) {
			if (TextUtils.isEmpty(GCMRegistrar.getRegistrationId(context))) {
				GCMRegistrar.register(context, WlmApplication.GCM_SENDER_ID);
			}
		} else {
			GCMRegistrar.unregister(context);
		}
	}

	/**
	 * The active banner of this ad network, or null.
	 */
	public AdBanner getBanner(int adId) {
		for (AdBanner banner : mBanners) {
			if (banner.getAdId() == adId) {
				return banner;
			}
		}
		return null;
	}

	public AdBanner getCurrentBanner() {
		return mCurrent;
	}

	private void stopBanners() {
		mRun++;
		WlmApplication.getHandler().removeCallbacks(mRotation);
		mBanners.clear();
		mCurrent = null;
	}

	// Moves to the next active banner, announces it and schedules the one after.
	private void showNextBanner() {
		if (mBanners.isEmpty()) {
			return;
		}
		mCurrent = mBanners.get((mBanners.indexOf(mCurrent) + 1) % mBanners.size());
		Logging.i("Current banner", mCurrent);
		WlmApplication.getInstance().sendBroadcast(
				new Intent(UIControllerBase.BANNER_ACTION).putExtra(EXTRA_BANNER_ID, mCurrent.getAdId()));
		if (mBanners.size() > 1 && mCurrent.getValidity() > 0) {
			WlmApplication.getHandler().postDelayed(mRotation, mCurrent.getValidity() * 1000L);
		}
	}

	// Runs off the main thread: the active banners of the gate config's ads, else of the default.
	private static ArrayList<AdBanner> readConfiguration() {
		final String key = WlmApplication.getStr(R.string.json_ad_config);
		JSONArray ads = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(generateGateConfigUrl(null)).openConnection();
			final InputStream is = connection.getInputStream();
			try {
				ads = new JSONObject(IOUtils.toString(is)).getJSONArray(key);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Logging.e("No ad configuration from the gate, using the default one", e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		final ArrayList<AdBanner> banners = new ArrayList<AdBanner>();
		try {
			if (ads == null) {
				ads = new JSONObject(WlmApplication.getStr(R.string.default_ads_configuration)).getJSONArray(key);
			}
			for (int i = 0; i < ads.length(); i++) {
				final AdBanner banner = toBanner(ads.getJSONObject(i));
				Logging.d(ads.getJSONObject(i).optString(WlmApplication.getStr(R.string.json_ad_name)), banner);
				if (!banner.isActive()) {
					continue;
				}
				if (banner.getAdId() == AdBanner.SMART_SPLASH) {
					// The SMART interstitial shown at start (MessengerActivity) reads these
					saveSplash(banner);
				} else {
					banners.add(banner);
				}
			}
		} catch (Exception e) {
			Logging.printException(e);
		}
		return banners;
	}

	private static AdBanner toBanner(JSONObject json) {
		final AdBanner banner = new AdBanner();
		banner.setAdId(json.optInt(WlmApplication.getStr(R.string.json_ad_id), AdBanner.UNDEF));
		banner.setActive(json.optBoolean(WlmApplication.getStr(R.string.json_ad_active)));
		banner.setPublisherId(json.optString(WlmApplication.getStr(R.string.json_ad_publisher_id), null));
		banner.setPlacementId(json.optString(WlmApplication.getStr(R.string.json_ad_placement_id), null));
		banner.setTimerFQ(json.optInt(WlmApplication.getStr(R.string.json_ad_refresh)));
		banner.setValidity(json.optInt(WlmApplication.getStr(R.string.json_ad_time)));
		banner.setTarget(json.optString(WlmApplication.getStr(R.string.json_ad_target)));
		banner.setFormatId(json.optInt(WlmApplication.getStr(R.string.json_ad_format_id)));
		return banner;
	}

	private static void saveSplash(AdBanner banner) {
		PreferenceManager.getDefaultSharedPreferences(WlmApplication.getInstance()).edit()
				.putString("smart_siteId", banner.getPublisherId())
				.putString("smart_pageId", banner.getPlacementId())
				.putString("smart_formatId", String.valueOf(banner.getFormatId())).commit();
	}
}
