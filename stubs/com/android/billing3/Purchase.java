/*
 * Stand-in for the in-app billing v3 helper (com.android.billing3): an owned item (state 0 =
 * purchased).
 */
package com.android.billing3;

public class Purchase {
	final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public int getPurchaseState() {
		return 0;
	}
}
