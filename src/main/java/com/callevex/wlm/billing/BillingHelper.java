/*
 * Wraps in-app billing for two uses: a blocking check of whether any purchase is owned, and a
 * purchase flow that first skips products already bought. The check builds and disposes its own
 * short-lived helper. The purchase path uses one static helper that getHelper creates lazily,
 * onActivityResult forwards activity results to, and dispose releases.
 */
package com.callevex.wlm.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.ConditionVariable;

import com.android.billing3.IabException;
import com.android.billing3.IabHelper;
import com.android.billing3.IabResult;
import com.android.billing3.Inventory;
import com.android.billing3.Purchase;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.utilities.Logging;

public class BillingHelper {
	private static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Shared by purchase and onActivityResult; null until getHelper first runs and again after
	 * dispose.
	 */
	static IabHelper sBillingHelper;

	public static boolean syncCheck() {
		IabHelper billingHelper = new IabHelper(WlmApplication.getInstance(), PUBLIC_KEY);
		billingHelper.enableDebugLogging(false);
		Logging.d("Starting setup.");
		ConditionVariable conditionVariable = new ConditionVariable(false);
		final OnIabSetupFinishedListener listener = new OnIabSetupFinishedListener(billingHelper, conditionVariable);
		billingHelper.startSetup(listener);
		// Waits at most 5000 ms. The listener opens the condition only after a successful
		// inventory query, so on setup failure or a query exception this waits out the full time
		// and the method returns false.
		conditionVariable.block(5000);
		billingHelper.dispose();
		return listener.hasPurchase;
	}

	private static IabHelper getHelper() {
		if (sBillingHelper == null) {
			sBillingHelper = new IabHelper(WlmApplication.getInstance(), PUBLIC_KEY);
			sBillingHelper.enableDebugLogging(false);
		}
		return sBillingHelper;
	}

	public static void purchase(Activity activity, final String sku, final int requestCode,
			final IabHelper.OnIabPurchaseFinishedListener listener) {
		final IabHelper helper = getHelper();
		// Setup is started on every call, and the inventory check and the purchase both run inside
		// its callback.
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Logging.d("Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					listener.onIabPurchaseFinished(result, null);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Logging.d("Setup successful. Querying inventory.");
				try {
					Inventory queryInventory = helper.queryInventory(false, null);
					Purchase purchase = queryInventory.getPurchase(sku);
					// A purchase in state 0 counts as already bought: the listener gets that
					// purchase and no new flow is launched.
					if (purchase != null && purchase.getPurchaseState() == 0) {
						Logging.d("Already bought.");
						listener.onIabPurchaseFinished(result, purchase);
						return;
					}
				} catch (IabException e) {
					// 6: billing error response code
					listener.onIabPurchaseFinished(new IabResult(6, e
							.getMessage()), null);
					return;
				}
				helper.launchPurchaseFlow(activity, sku, requestCode, listener);
			}
		});
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when no shared helper exists, as before any purchase call or after
		// dispose, so the caller handles the result itself.
		if (sBillingHelper != null && sBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			Logging.d("onActivityResult handled by BillingHelper.");
			return true;
		} else {
			return false;
		}
	}

	public static void dispose() {
		if (sBillingHelper != null) {
			sBillingHelper.dispose();
			sBillingHelper = null;
		}
	}

	/**
	 * Setup callback for syncCheck: queries inventory on the helper it was given and stores
	 * whether any purchase is present, which syncCheck reads after its wait.
	 */
	static class OnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

		private boolean hasPurchase;
		private IabHelper mHelper;
		private ConditionVariable conditionVariable;

		public OnIabSetupFinishedListener(IabHelper helper, ConditionVariable condition) {
			this.mHelper = helper;
			this.conditionVariable = condition;
		}

		@Override
		public void onIabSetupFinished(IabResult result) {
			Logging.d("Setup finished.");

			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				return;
			}

			// IAB is fully set up. Now, let's get an inventory of stuff we own.
			Logging.d("Setup successful. Querying inventory.");
			try {
				Inventory queryInventory = mHelper.queryInventory(false, null);
				this.hasPurchase = queryInventory.hasPurchase();
				Logging.d("Inventory has purchase=", this.hasPurchase);
				conditionVariable.open();
			} catch (Exception e) {
				return;
			}
		}
	}
}
