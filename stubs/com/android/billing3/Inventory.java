/*
 * Stand-in for the in-app billing v3 helper (com.android.billing3): what the user owns, at most the
 * one item a test has set.
 */
package com.android.billing3;

public class Inventory {
	private final Purchase mPurchase;

	Inventory(Purchase purchase) {
		mPurchase = purchase;
	}

	/** The purchase of the sku, or null if not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchase != null && mPurchase.mSku.equals(sku) ? mPurchase : null;
	}

	/** Whether anything is owned. */
	public boolean hasPurchase() {
		return mPurchase != null;
	}
}
