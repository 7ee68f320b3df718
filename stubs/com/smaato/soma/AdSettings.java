/*
 * Stand-in for the Smaato ad SDK (com.smaato.soma): a banner's ad settings, which the stand-in only
 * takes (it loads nothing).
 */
package com.smaato.soma;

public class AdSettings {

	public void setAdType(AdType type) {
	}

	public void setAdDimension(AdDimension dimension) {
	}

	public void setAdspaceId(int adspaceId) {
	}

	public void setPublisherId(int publisherId) {
	}
}
