package com.callevex.wlm.utilities;

/**
 * Two values held together. Subclasses read the public first and second fields. Two pairs are
 * equal when both of their values are equal (nulls included), so a pair can be looked up by value
 * in a map.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {

	public Pair(F first, S second) {
		super(first, second);
	}
}
