/*
 * Stand-in for the Smaato ad SDK (com.smaato.soma): the sizes of ad a banner asks for.
 */
package com.smaato.soma;

public enum AdDimension {
	MEDIUMRECTANGLE
}
