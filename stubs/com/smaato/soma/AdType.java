/*
 * Stand-in for the Smaato ad SDK (com.smaato.soma): the kinds of ad a banner asks for.
 */
package com.smaato.soma;

public enum AdType {
	ALL,
	IMAGE,
	VIDEO
}
