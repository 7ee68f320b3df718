package com.callevex.wlm.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callevex.wlm.R;
import com.callevex.wlm.ads.AdBanner;
import com.callevex.wlm.ads.AdsManager;
import com.callevex.wlm.ui.activity.AbstractFragmentActivity;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.adapter.ChatViewPagerAdapter;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.Logging;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdType;
import com.smaato.soma.BannerView;
import com.smaato.soma.VideoBannerView;

/**
 * A vertical container that inflates the chat header with its pager and empty state view, manages
 * the empty state ad banner and passes picture results to the focused chat composer. It must be
 * created from a MessengerActivity.
 */
public final class ChatViewPager extends LinearLayout implements View.OnClickListener, 
	AbstractFragmentActivity.ActivityResultListener, Runnable {

	/** Main activity reference */
	private MessengerActivity	mActivity;
	/** The view pager */
	private ViewPager			mViewPager;
	/** The empty state view */
	private View				mEmptyView;
	/** The view pager adapter */
	private ChatViewPagerAdapter mPagerAdapter;

	/** Have we received an activity result from the user */
	private static int			sPendingActivityCode	= Integer.MIN_VALUE;
	/**
	 * These fields are static so a result still waiting for a composer survives this view being
	 * rebuilt. Integer.MIN_VALUE means nothing is pending.
	 */
	private static Intent		sPendingActivityResult;

	/**
	 * Basic default constructor that will build and modifie the ChatViewPager
	 * 
	 * @param context
	 *            a valid context to work with
	 */
	public ChatViewPager(Context context) {
		this(context, null);
	}

	/**
	 * Basic default constructor that will build and modifie the ChatViewPager
	 * 
	 * @param context
	 *            a valid context to work with
	 * @param attrs
	 *            the layout set we want to apply more attribute too.
	 */
	public ChatViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreateView();
	}

	/**
	 * Basic default constructor that will build and modifie the ChatViewPager
	 * 
	 * @param context
	 *            a valid context to work with
	 * @param attrs
	 *            the layout set we want to apply more attribute too.
	 * @param defStyle
	 *            a style to inflate
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ChatViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreateView();
	}

	/**
	 * Create the pager
	 */
	private final void onCreateView() {
		mActivity = (MessengerActivity) getContext();
		mActivity.registerActivityResultListener(this);

		// Define the style
		setOrientation(LinearLayout.VERTICAL);

		// Inflate the container
		View.inflate(mActivity, R.layout.chat_header, this);

		// Get the view pager from this layout & configure the margins
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setPageMargin(30);
		mViewPager.setPageMarginDrawable(R.drawable.swipe_bg);

		// Hook the empty state view
		mEmptyView = findViewById(android.R.id.empty);
		
		// Banner or listener setup failures are swallowed so the pager is still built.
		try{
			if (mEmptyView != null && mEmptyView instanceof ViewGroup) {
				
				// assign click listener to empty stat icons
				initializeBanner();
				
				View v = mEmptyView.findViewById(R.id.menu_hotmail) ;
				if(v != null){
					v.setOnClickListener(this);
				}
				
				v = mEmptyView.findViewById(R.id.menu_gallery) ;
				if(v != null){
					v.setOnClickListener(this);
				}
	
				v = mEmptyView.findViewById(R.id.menu_skydrive) ;
				if(v != null){
					v.setOnClickListener(this);
				}
				
				
			}

		}catch(Exception e){
			// no banner?
		}

		// Create the adapter and set it to the pager
		mPagerAdapter = new ChatViewPagerAdapter(mActivity, this, mViewPager);
		mViewPager.setAdapter(mPagerAdapter);
		
		// Delivers any result left pending by an earlier instance, now that the adapter exists.
		run();

	}

	/** {@inheritDoc} */
	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// Only the adapter's page count is saved; a state from another source restores with a
		// count of -1.
		return new SavedState(superState, mPagerAdapter.getCount());
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(final Parcelable state) {

		// Default count to undefined
		int count = -1;

		if (state instanceof SavedState) {
			SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			count = ss.mCurrentCount;
		} else {
			super.onRestoreInstanceState(state);
		}

		// Restore the position
		mPagerAdapter.restoreInstanceState(count);
	}

	/** {@inheritDoc} */
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		changeVisibility(VISIBLE);

	}

	/** {@inheritDoc} */
	@Override
	protected final void onDetachedFromWindow() {
		// Pause the banner and stop retrying a pending result in this view
		changeVisibility(GONE);
		removeCallbacks(this);

		// The adapter is told whether the activity is finishing before the view detaches.
		mPagerAdapter.onDetach(mActivity.isFinishing());
		super.onDetachedFromWindow();
	}

	/** Set the visibility of the view */
	@Override
	public final void setVisibility(final int visibility) {
		super.setVisibility(visibility);

		switch (visibility) {
		// A refresh call need to be made
			case VISIBLE:
				changeVisibility(VISIBLE);
				mPagerAdapter.setVisibility(true);
				break;

			// The pager has been hidden
			default:
				changeVisibility(GONE);
				mPagerAdapter.setVisibility(false);
				break;
		}

	}

	/**
	 * Notify the presence of an empty state view
	 * 
	 * @param empty
	 *            true to display the empty state
	 */
	public final void notifyEmptyState(final boolean empty) {
		if (mEmptyView != null) {

			// show empty state view
			if (empty) {
				mEmptyView.setVisibility(VISIBLE);
				mViewPager.setVisibility(GONE);
			}

			// show viewpager content
			else {
				mEmptyView.setVisibility(GONE);
				mViewPager.setVisibility(VISIBLE);
			}

			// if the view is visible, the ad banner of the empty state
			// rotates only while the empty state is shown
			if (getVisibility() == VISIBLE) {
				changeVisibility(empty ? VISIBLE : GONE);

				// pause ad banner rotation if the view is not visible
			} else {
				changeVisibility(GONE);
			}
		}
	}

	/**
	 * @return The ChatEntry view of the displayed page or null if no entry is displayed.
	 */
	public View getFocusedPage() {
		return mPagerAdapter.getFocusedPage();
	}

	/**
	 * @return The entry info of the displayed page.
	 */
	public ChatPageInfo getFocusedPageInfo() {
		return mPagerAdapter.getFocusedPageInfo();
	}

	/** Called when an action of the empty state view is clicked */
	public final void onClick(View view) {
		mActivity.onOptionsItemSelected(view.getId());
	}

	/** {@inheritDoc} */
	public final boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logging.i("onActivityResult resultCode=", resultCode, "requestCode=", requestCode, "data=", data);

		// Cancelled or failed results are not handled here.
		if (Activity.RESULT_OK != resultCode) return false;

		switch (requestCode) {

			// Photos
			case ChatComposer.ACTIVITY_SELECT_IMAGE:
			case ChatComposer.ACTIVITY_SELECT_TAKEPHOTO:
			case ChatComposer.ACTIVITY_SELECT_VIDEO:
			case ChatComposer.ACTIVITY_SELECT_MUSIC:
			case ChatComposer.ACTIVITY_SELECT_OTHER:
			case ChatComposer.ACTIVITY_SELECT_TAKEVIDEO:
			case ChatComposer.ACTIVITY_SELECT_RECORDAUDIO:
				// These request codes all deliver media to the focused composer.
				final ChatComposer composer = getFocusedComposer();
				if (composer != null) {
					composer.onGalleryActivityResult(requestCode, data);

					// clean the pending request
					sPendingActivityResult = null;
					sPendingActivityCode = Integer.MIN_VALUE;

					// Refresh the pager
					mPagerAdapter.setItemPositions();
					mPagerAdapter.notifyDataSetChanged();

					// Get the current position here
					final int current = mViewPager.getCurrentItem();

					// Set the adapter to the view pager
					mViewPager.setAdapter(mPagerAdapter);

					// And restore the position
					mViewPager.setCurrentItem(current, false);

					return true;
				} else {
					// No composer yet: keep the result and retry later
					Logging.i("delay onActivityResult...");
					sPendingActivityCode = requestCode;
					sPendingActivityResult = data;
					// Without a composer the result is kept and run() retries after one second,
					// repeating until a composer appears or this view is detached.
					this.postDelayed(this, 1000);
					return true;
				}

		}

		return false;
	}

	// We need to call the handleActivityResult method
	public void run() {
		// Only a non-negative pending code is replayed.
		if (sPendingActivityCode >= 0) {
			handleActivityResult(sPendingActivityCode, Activity.RESULT_OK, sPendingActivityResult);
		}
	}

	/**
	 * Get the displayed ChatEntry view.
	 * 
	 * @return The ChatEntry view of the displayed page or null if no entry is displayed.
	 */
	private final ChatComposer getFocusedComposer() {
		final View page = getFocusedPage();
		return page == null ? null : (ChatComposer) page.findViewById(R.id.conversation_compose);
	}

	/**
	 * SavedState used to restore the state of the pager when rebuilding it
	 */
	private static class SavedState extends BaseSavedState {

		/** The current shown count of the view pager */
		public final int	mCurrentCount;

		/**
		 * Basic default constructor that will build a saved state
		 * 
		 * @param superState
		 * @param count
		 *            the current number of adapater to keep track of
		 */
		SavedState(Parcelable superState, int count) {
			super(superState);
			mCurrentCount = count;
		}

		/**
		 * Constructor used when reading from a Parcel. Reads the state of the superclass.
		 * 
		 * @param source
		 *            a valid source from which we can get the view state.
		 */
		private SavedState(Parcel source) {
			super(source);
			// Reads must follow the write order: the parent state first, then the count.
			mCurrentCount = source.readInt();
		}

		/** {@inheritDoc} */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mCurrentCount);
		}

		/**
		 * Creator used to create a Parcelable from a stream of object. Used to recreate the view & handle rotation of
		 * the view without any problems.
		 */
		public static final Parcelable.Creator<SavedState>	CREATOR	= new Parcelable.Creator<SavedState>() {
		public SavedState createFromParcel(Parcel in) {
		                      			return new SavedState(in);
		                      		}

		                      		public SavedState[] newArray(int size) {
		                      			return new SavedState[size];
		                      		}
		                      	};
	}

	// ////////////////////////////////
	// BANNER MANAGEMENT SECTION \\
	// ////////////////////////////////

	/** The Ad Banner */
	private BannerView	mBanner;

	/**
	 * Configure the medium rectangle banner of the empty state view, or disable it when advertising is off.
	 */
	public final void initializeBanner() {

		// Configure the various banner parameters
		if (!AdsManager.sEnabled || !mActivity.getResources().getBoolean(R.bool.show_advertising_in_pager)) {
			// With ads off, the banner stops reloading and the reference is dropped, which makes
			// changeVisibility a no-op.
			if (mBanner != null) {
				mBanner.setAutoReloadEnabled(false);
				mBanner.setVisibility(View.GONE);
			}
			mBanner = null;
			return;
		}

		// surround the operation with a try/catch to avoid inner crash
		try {
			AdBanner banneritem = mEmptyView == null ? null : AdsManager.getInstance().getBanner(1);

			// configure the ad banner
			if (banneritem != null) {

				DisplayMetrics metrics = new DisplayMetrics();
				mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				mBanner = (BannerView) mEmptyView.findViewById(R.id.bannerView);

				// Only show this format of ad when the screen diagonal
				// (estimated from the display metrics) is below 6 inches
				if (mBanner != null && 6.0 > StrictMath.sqrt(StrictMath.pow(metrics.widthPixels / (double) metrics.densityDpi, 2.0)
						+ StrictMath.pow(metrics.heightPixels / (double) metrics.densityDpi, 2.0))) {
					mBanner.setAutoReloadEnabled(true);
					mBanner.setAnimationCacheEnabled(false);
					mBanner.setLocationUpdateEnabled(true);

					// Set the type and size of the delivered banner
					if (mBanner instanceof VideoBannerView) mBanner.getAdSettings().setAdType(AdType.VIDEO);
					else {
						mBanner.getAdSettings().setAdType(AdType.IMAGE);
						mBanner.getAdSettings().setAdDimension(AdDimension.MEDIUMRECTANGLE);
					}

					// Set the place id & publisher ID, and display frequence
					mBanner.getAdSettings().setAdspaceId(Integer.valueOf(banneritem.getPlacementId()));
					mBanner.getAdSettings().setPublisherId(Integer.valueOf(banneritem.getPublisherId()));
					// set the time interval at which we will load new ad banners (we divide by 1000 to get the
					// number of seconds
					mBanner.setAutoReloadFrequency(banneritem.getTimerFQ() / 1000);

					mBanner.setVisibility(View.VISIBLE);

					Logging.i("Initialize SMAATO medium restangle banner:", banneritem);
				}
			}

		} catch (Exception e) {
			mBanner = null;
		}
	}

	/**
	 * Start or pause the banner rotation according to the given visibility
	 * 
	 * @param newVisibility
	 */
	private final void changeVisibility(final int newVisibility) {
		// Nothing happens when no banner is configured.
		if (mBanner != null) {
			switch (newVisibility) {

			// Start banner rotation
				case VISIBLE:
					// get a new banner
					mBanner.asyncLoadNewBanner();
					// Start the rotation between advertising
					mBanner.setAutoReloadEnabled(true);
					break;

				// pause the rotation of the banner
				default:
					// Pause the rotation of the banner
					mBanner.setAutoReloadEnabled(false);
					break;
			}
		}
	}

}
