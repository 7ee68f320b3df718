/*
 * Stand-in for the Smaato ad SDK (com.smaato.soma): a banner's user settings, which the stand-in
 * only takes.
 */
package com.smaato.soma;

public class UserSettings {

	public void setuserProfileEnabled(boolean enabled) {
	}
}
