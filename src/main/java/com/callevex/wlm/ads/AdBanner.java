package com.callevex.wlm.ads;

import android.text.TextUtils;

/**
 * Class to represent banner configuration information
 * 
 */
public final class AdBanner {

	/**
	 * Ad network ids stored in mAdId. UNDEF means no network has been set.
	 */
	public final static transient int UNDEF = -1;
	public final static transient int MS = 0;
	public final static transient int SMAATO = 1;
	public final static transient int MADS = 2;
	public final static transient int AD_MOB = 3;
	public final static transient int SMART = 4;
	public final static transient int SMART_SPLASH = 5;
	public final static transient int INMOBI = 6;
	public final static transient int MOBFOX = 7;

	/**
	 * Ad network id, one of the constants above.
	 */
	private transient int mAdId = UNDEF;

	/**
	 * Active flag: must be {@code true} if banner is well published
	 */
	private transient boolean mActive = false;

	/**
	 * SlotName/SPC/BannerId.
	 */
	private transient String mPublisherId = null;

	/**
	 * TargetedUnitId
	 */
	private transient String mPlacementId = null;

	/**
	 * <b>TimerFq</b> / Refresh rate in seconds. If 0 the ad is static.
	 */
	private transient int mReload = 0;

	/**
	 * Validity of the ad.
	 */
	private transient int mValidity = 0;

	/**
	 * Ad's physical dimension.
	 */
	private transient String mTarget = "";

	/**
	 * Ad's SMART Format ID.
	 */
	private transient int mFormatId = 0;

	/**
	 * Get ad id.
	 * 
	 * @return the banner id
	 */
	public final int getAdId() {
		return mAdId;
	}

	/**
	 * Set ad id
	 * 
	 * @param adId
	 *            the ad id to set
	 */
	public final void setAdId(int adId) {
		this.mAdId = adId;
	}

	/**
	 * Get the active flag
	 * 
	 * @return the active flag
	 */
	public final boolean isActive() {
		return mActive;
	}

	/**
	 * Set the active flag
	 * 
	 * @param active
	 *            the active flag to set
	 */
	public final void setActive(boolean active) {
		this.mActive = active;
	}

	/**
	 * Get the publisher id.
	 * 
	 * @return the publisher id
	 */
	public final String getPublisherId() {
		return mPublisherId;
	}

	/**
	 * Set the publisher id.
	 * 
	 * @param publisherId
	 *            the publisher id to set
	 */
	public final void setPublisherId(String publisherId) {
		this.mPublisherId = publisherId;
	}

	/**
	 * Get the placement id.
	 * 
	 * @return the placement id
	 */
	public final String getPlacementId() {
		return mPlacementId;
	}

	/**
	 * Set the placement id.
	 * 
	 * @param placementId
	 *            the placement id to set
	 */
	public final void setPlacementId(String placementId) {
		this.mPlacementId = placementId;
	}

	/**
	 * Get the refresh rate in seconds.
	 * 
	 * @return the refresh rate (0 if ad is static)
	 */
	public final int getTimerFQ() {
		return mReload;
	}

	/**
	 * Set the refresh rate for this banner.
	 * 
	 * @param timer
	 *            the refresh rate in seconds (0 if ad is static)
	 */
	public final void setTimerFQ(int timer) {
		// Stored as given, with no range check.
		this.mReload = timer;
	}

	/**
	 * Get the validity of the ad
	 * 
	 * @return the validity
	 */
	public final int getValidity() {
		return this.mValidity;
	}

	/**
	 * Set the validity of the ad
	 * 
	 * @param validity
	 *            the validity to set
	 */
	public final void setValidity(int validity) {
		this.mValidity = validity;
	}

	/**
	 * Get the target of the banner.
	 * 
	 * @return the banner target
	 */
	public final String getTarget() {
		return mTarget;
	}

	/**
	 * Set the target of the banner.
	 * 
	 * @param target
	 *            the banner target
	 */
	public final void setTarget(String target) {
		this.mTarget = target;
	}

	/**
	 * Get the format of the banner.
	 * 
	 * @return the format ID
	 */
	public final int getFormatId() {
		return mFormatId;
	}

	/**
	 * Set the format of the banner.
	 * 
	 * @param formatId
	 *            the format ID
	 */
	public final void setFormatId(int formatId) {
		this.mFormatId = formatId;
	}

	/**
	 * Equality depends on the fields hashCode reads: mAdId, the publisher and placement ids and the
	 * target. Banners that differ only in timing, active flag or format id are equal.
	 */
	@Override
	public final boolean equals(Object other) {
		return this == other || (other instanceof AdBanner && ((AdBanner) other).mAdId == mAdId
				&& TextUtils.equals(((AdBanner) other).mPublisherId, mPublisherId)
				&& TextUtils.equals(((AdBanner) other).mPlacementId, mPlacementId)
				&& TextUtils.equals(((AdBanner) other).mTarget, mTarget));
	}

	@Override
	public final int hashCode() {
		// Null strings contribute 0. With adId 3 and all three strings null, the hash is 3. Large
		// sums wrap around, which is harmless for a hash.
		return mAdId + (null == mTarget ? 0 : mTarget.hashCode()) + (null == mPublisherId ? 0 : mPublisherId.hashCode())
				+ (null == mPlacementId ? 0 : mPlacementId.hashCode());
	}

	@Override
	public final String toString() {
		// Target and format id are left out of this text.
		return String.format(
				"Banner configuration: adId = %d, publisherId = [%s], placementId = [%s],"
						+ " active = %b, validity = %d, refresh = %d", mAdId, mPublisherId, mPlacementId, mActive,
				mValidity, mReload);
	}
}
