/*
 * Drives push registration, push messages, banner ads and the remove-ads purchase end to end
 * through Host, and asserts on what Robolectric's shadows record: posted notifications, started
 * intents, loaded web view addresses and the children of the banner frame. A push enters as the
 * broadcast that push(type) builds: type "0" yields a notification, and type "1" yields a popup or
 * an ongoing notification, depending on whether the app is open. The gate's ad configuration can
 * be swapped for one test by withGateAds. Purchases are faked with IabHelper.setOwnedForTest,
 * which unpaid resets after every test.
 */
package com.callevex.wlm.app;

import static com.callevex.wlm.app.Menus.item;
import static com.callevex.wlm.app.Menus.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billing3.IabHelper;
import com.callevex.wlm.AppTest;
import com.callevex.wlm.Host;
import com.callevex.wlm.R;
import com.callevex.wlm.ads.AdBanner;
import com.callevex.wlm.ads.AdsManager;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.PushPopupActivity;
import com.callevex.wlm.utilities.PreferencesManager;
import com.google.android.gcm.GCMRegistrar;
import com.smaato.soma.BannerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Locale;

import standin.Accounts;

/** J29 push, J30 remove-ads purchase, J31 ads. */
public class PushAdsPurchaseJobsTest extends AppTest {

	/**
	 * Popup page the push carries. The popup test expects it loaded with the lowercased default
	 * locale appended, e.g. a default locale of en_US adds "&country=en_us".
	 */
	private static final String POPUP = "https://gate.callevex.com/wlm/popup?id=7";
	/**
	 * Address that both the ad notification's content intent and the popup's OK button must open
	 * as ACTION_VIEW.
	 */
	private static final String LINK = "https://gate.callevex.com/wlm/offer";

	/**
	 * Runs after every test, so an owned product set by a paid-purchase test leaves no purchase
	 * behind for the next test.
	 */
	@After
	public void unpaid() {
		// Null means no product is owned, which is the state every other test expects.
		IabHelper.setOwnedForTest(null);
	}

	@Test
	public void startRegistersAdPushAndItsSettingSwitchesIt() {
		final Application app = RuntimeEnvironment.getApplication();
		Host.launch(Host.launcherIntent());
		// Registration is asynchronous, so the test polls up to five seconds for a non-empty
		// registration id instead of checking once.
		assertTrue(Host.runUntil(() -> !GCMRegistrar.getRegistrationId(app).isEmpty(), 5000));
		// Turning the ad-push setting off must unregister the app, which shows as the id going
		// back to empty; turning it on again must register anew.
		PreferencesManager.write(R.string.preference_adpush_activated_k, false);
		assertTrue(Host.runUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty(), 5000));
		PreferencesManager.write(R.string.preference_adpush_activated_k, true);
		assertTrue(Host.runUntil(() -> !GCMRegistrar.getRegistrationId(app).isEmpty(), 5000));
	}

	@Test
	public void adMessageShowsNotificationOpeningItsLink() {
		// Type "0" is the plain ad message. No screen is launched here, so only the receiver's
		// handling is exercised.
		push("0");
		// The ad reuses the new-message notification id; the title and text checked below are the
		// push's "title" and "txt" extras.
		final Notification notification = awaitNotification(R.id.notification_newMessage);
		assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
		// getSavedIntent reads the intent wrapped in the PendingIntent without sending it.
		final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(LINK, open.getDataString());
	}

	@Test
	public void popupMessageOpensPushPopupWithPageAndButtons() {
		final Application app = RuntimeEnvironment.getApplication();
		// The app is open and signed in, so a popup push opens PushPopupActivity at once; the
		// closed-app test below gets an ongoing notification instead.
		startSignedIn();
		push("1");
		assertTrue(Host.runUntil(() -> Host.top() instanceof PushPopupActivity, 10000));
		final PushPopupActivity popup = (PushPopupActivity) Host.top();
		assertEquals("Offer", popup.getTitle());
		assertEquals(POPUP + "&country=" + Locale.getDefault().toString().toLowerCase(Locale.US),
				shadowOf((WebView) popup.findViewById(R.id.webview)).getLastLoadedUrl());
		// OK must both start the link as an outside view intent and finish the popup.
		popup.findViewById(R.id.btn_ok).performClick();
		final Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(LINK, open.getDataString());
		assertTrue(popup.isFinishing());
	}

	@Test
	public void popupWhileAppIsClosedWaitsInOngoingNotification() throws Exception {
		// With no screen of the app open, the popup message is parked in an ongoing notification
		// rather than shown.
		push("1");
		final Notification notification = awaitNotification(R.id.notification_ongoingPush);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Sending the content intent acts as the user's tap: the popup must open, and the ongoing
		// notification must be gone.
		notification.contentIntent.send();
		assertTrue(Host.runUntil(() -> Host.top() instanceof PushPopupActivity, 5000));
		assertNull(shadowOf(notifications()).getNotification(R.id.notification_ongoingPush));
		// Cancel finishes the popup; with no other screen open, nothing is left on top.
		Host.top().findViewById(R.id.btn_cancel).performClick();
		assertTrue(Host.runUntil(() -> Host.top() == null, 5000));
	}

	@Test
	public void gateConfigurationBannerShows() {
		final MessengerActivity main = Host.launch(Host.launcherIntent());
		final ViewGroup frame = awaitBanner(main);
		assertTrue(frame.getChildAt(0) instanceof BannerView);
		// The publisher id must be the one the gate's own ad configuration supplies, showing the
		// banner was built from the served configuration.
		assertEquals("923800000", AdsManager.getInstance().getCurrentBanner().getPublisherId());
	}

	@Test
	public void defaultConfigurationWhenTheGateHasNoAds() throws Exception {
		// Null removes the gate's "ads" entry; the app must then fall back to a configuration
		// whose banner has publisher id "0".
		withGateAds(null, () -> {
			final MessengerActivity main = Host.launch(Host.launcherIntent());
			assertTrue(awaitBanner(main).getChildAt(0) instanceof BannerView);
			assertEquals("0", AdsManager.getInstance().getCurrentBanner().getPublisherId());
		});
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void highDensityPhoneShowsTheBannerOfTheEmptyChatPage() {
		MessengerActivity main = Host.launch(Host.launcherIntent());
		awaitBanner(main);
		// launched again, the app builds its chat pager with the banners known: 1080x1920 px is a 4.6" phone
		select(main, R.id.menu_quit_disconnect);
		// Every screen must be closed before the second launch, so the chat pager is built afresh
		// with the banners already known.
		assertTrue(Host.runUntil(() -> Host.top() == null, 5000));
		main = Host.launch(Host.launcherIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bannerView).getVisibility());
	}

	@Test
	public void bannersOfOneNetworkWithTheirOwnIdsRotateToTheNext() throws Exception {
		// two Smaato banners with their own ids, then AdMob; each shows for a second
		withGateAds("[{\"id\":1,\"active\":true,\"publisher_id\":\"923800000\","
				+ "\"placement_id\":\"65790000\",\"time\":1},{\"id\":1,\"active\":true,"
				+ "\"publisher_id\":\"923800001\",\"placement_id\":\"65790001\",\"time\":1},"
				+ "{\"id\":3,\"active\":true,\"publisher_id\":\"a1500000000000\",\"time\":1}]", () -> {
			// Every entry shows for one second, so the 30 s wait leaves room for the rotation to
			// pass both entries of the first network.
			Host.launch(Host.launcherIntent());
			// Done once the current banner's ad id is AdBanner.AD_MOB, the network of the third
			// entry.
			assertTrue(Host.runUntil(() -> AdsManager.getInstance().getCurrentBanner() != null
					&& AdsManager.getInstance().getCurrentBanner().getAdId() == AdBanner.AD_MOB, 30000));
		});
	}

	/** Runs the body while the gate serves these ads (null: none), then gives the gate its own back. */
	private static void withGateAds(String ads, Runnable body) throws Exception {
		// the server's own copy of the stand-in data (the system class loader's)
		final Object data = ClassLoader.getSystemClassLoader().loadClass(Accounts.class.getName()).getMethod("data")
				.invoke(null);
		// Reflection is needed because the data object's class comes from the system class loader,
		// so it cannot be cast to this test's JSONObject.
		final Object gate = data.getClass().getMethod("getJSONObject", String.class).invoke(data, "gate");
		// remove returns the gate's own ads value, which is kept so the finally block can restore
		// it.
		final Object own = gate.getClass().getMethod("remove", String.class).invoke(gate, "ads");
		final Method put = gate.getClass().getMethod("put", String.class, Object.class);
		try {
			if (ads != null) {
				// The replacement is built with the removed value's own class and its String
				// constructor, so the server's copy holds an object of its own loader's type; own
				// supplies that class, so the gate must have had an ads entry.
				put.invoke(gate, "ads", own.getClass().getConstructor(String.class).newInstance(ads));
			}
			body.run();
		} finally {
			// Runs even when the body fails, so later tests see the gate's own ads again.
			put.invoke(gate, "ads", own);
		}
	}

	@Test
	public void logoutCancelsAds() {
		final Application app = RuntimeEnvironment.getApplication();
		final MessengerActivity main = startSignedIn();
		// The presence control exists only once signed in, so its appearance marks the end of
		// sign-in.
		assertTrue(Host.runUntil(() -> main.findViewById(R.id.menu_presence) != null, 5000));
		assertTrue(AdsManager.getInstance().getCurrentBanner() != null);
		main.findViewById(R.id.menu_presence).performClick();
		// The presence button opens a popup window; its "tracks" group lists the actions, and the
		// last child is expected to be logout, which the title check confirms.
		final ViewGroup actions = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		final View logout = actions.getChildAt(actions.getChildCount() - 1);
		assertEquals(app.getString(R.string.presence_logout), ((TextView) logout.findViewById(android.R.id.title)).getText().toString());
		logout.performClick();
		// Logout must drop the current banner at once and also unregister push, since both are
		// checked with no wait.
		assertNull(AdsManager.getInstance().getCurrentBanner());
		assertTrue(GCMRegistrar.getRegistrationId(app).isEmpty());
	}

	@Test
	public void removeAdsRunsUnpaidPurchaseAndAdsStay() {
		final MessengerActivity main = Host.launch(Host.launcherIntent());
		final ViewGroup frame = awaitBanner(main);
		// With no owned product the purchase ends unpaid; after half a second, ads are still
		// enabled, the banner is still in the frame, and the menu item still shows.
		select(main, R.id.menu_remove_ads);
		Host.run(500);
		assertTrue(AdsManager.sEnabled);
		assertTrue(frame.getChildAt(0) instanceof BannerView);
		assertTrue(item(main, R.id.menu_remove_ads).isVisible());
	}

	@Test
	public void paidRemoveAdsDropsBannersAndMenuForGood() {
		// Marks the product as owned, so the purchase flow started below reports it as paid.
		IabHelper.setOwnedForTest("play_remove_ads");
		MessengerActivity main = Host.launch(Host.launcherIntent());
		final ViewGroup frame = awaitBanner(main);
		select(main, R.id.menu_remove_ads);
		// Paid removal must empty the banner frame.
		assertTrue(Host.runUntil(() -> frame.getChildCount() == 0, 5000));
		assertFalse(item(main, R.id.menu_remove_ads).isVisible());

		// the user quits; later the process ends and the app is launched again
		select(main, R.id.menu_quit_disconnect);
		assertTrue(Host.runUntil(() -> Host.top() == null, 5000));
		// After shutdown the next launch starts afresh, so the empty frame and hidden item checked
		// below show that the purchase outlived the first run.
		Host.shutdown();
		main = Host.launch(Host.launcherIntent());
		// Two seconds give banners time to load if they were going to, before the frame is checked
		// empty.
		Host.run(2000);
		assertEquals(0, ((ViewGroup) main.findViewById(android.R.id.widget_frame)).getChildCount());
		assertFalse(item(main, R.id.menu_remove_ads).isVisible());
	}

	/** Delivers a push message of that type to the app, as the GCM service does. */
	private static void push(String type) {
		final Application app = RuntimeEnvironment.getApplication();
		// The GCM receive action, with the app's package as category, addresses the app's push
		// receiver. The extras are the fields the tests check on the notification and the popup.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("type", type).putExtra("tick", "News").putExtra("title", "Offer")
				.putExtra("txt", "Half price").putExtra("link", LINK).putExtra("popup", POPUP));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Polls the shadow notification manager until that id is posted, then fetches the notification
	 * again, because the polling lambda can only return a boolean.
	 */
	private static Notification awaitNotification(int id) {
		assertTrue(Host.runUntil(() -> shadowOf(notifications()).getNotification(id) != null, 10000));
		return shadowOf(notifications()).getNotification(id);
	}

	private static ViewGroup awaitBanner(Activity main) {
		// android.R.id.widget_frame is the container that holds the banner view.
		final ViewGroup frame = (ViewGroup) main.findViewById(android.R.id.widget_frame);
		// sign-in restarts the ads: the banner shown stays while the configuration loads again
		assertTrue(Host.runUntil(() -> frame.getChildCount() > 0 && AdsManager.getInstance().getCurrentBanner() != null, 10000));
		return frame;
	}
}
