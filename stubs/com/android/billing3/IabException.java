/*
 * Stand-in for the in-app billing v3 helper (com.android.billing3): a failed inventory query (the
 * stand-in's queries do not fail).
 */
package com.android.billing3;

public class IabException extends Exception {
	private static final long serialVersionUID = 1L;
}
