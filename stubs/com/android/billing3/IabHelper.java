/*
 * Stand-in for the in-app billing v3 helper (com.android.billing3), with no store behind it: the
 * user has paid nothing. Setup succeeds (answered on the main thread), the inventory is empty and a
 * purchase flow fails. Only a test may call setOwnedForTest, after which that sku is owned and its
 * purchase flow succeeds.
 */
package com.android.billing3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
	private static String sOwnedSku;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the user owns this sku from now on (null: nothing). */
	public static void setOwnedForTest(String sku) {
		sOwnedSku = sku;
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		return new Inventory(sOwnedSku == null ? null : new Purchase(sOwnedSku));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (sku.equals(sOwnedSku)) {
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku));
		} else {
			// 3: billing unavailable
			listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable"), null);
		}
	}

	/** The stand-in opens no purchase screen, so no result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
