package com.callevex.wlm.ui.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.actions.QuickAction;
import com.callevex.wlm.ui.actions.QuickActionItem;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.adapter.IChatAdapter;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ColorSet;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

/**
 * A {@link PagerTitleStrip} that provides some effect allowing to navigate
 * left or right through the pages.
 */
public class ChatPagerTitleStrip extends PagerTitleStrip implements ViewPager.OnPageChangeListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, TextWatcher {

	/** A stop drawable */
	private final ShapeDrawable	mBottomBar;
	/** The drawable used to display the selected tab category */
	private final ShapeDrawable	mTabDrawable;
	/** The pixel height of a stop drawable */
	private final int			mShapeHeight;

	/** The view pager we are used on */
	private ViewPager			mPager;
	/** The previous text view */
	private final TextView		mPreviousText;
	/** The next text view */
	private final TextView		mNextText;
	/** The center text view */
	private final TextView		mCurrentText;

	/** The color of the current text */
	private final ColorSet		mCurrentTextColor;
	/** The color of the inactive texts */
	private final ColorSet		mInactiveTextColor;
	/** Last percent used to draw the pager tabs */
	private float				mTabPercent	= 1.0f;

	/** The adapter of the view pager */
	private IChatAdapter mPagerAdaper;

	/** Fading edge */
	private GradientDrawable	mFadingEdgeLeft;
	private GradientDrawable	mFadingEdgeRight;
	private int					mFadingEdgeLength;

	// Gesture capture
	private static final int	MIDDLE_ZONE	= 0;
	private static final int	LEFT_ZONE	= -1;
	private static final int	RIGHT_ZONE	= 1;

	private MotionEvent			mCurrentDownEvent;

	private final MessengerActivity	mMainActivity;

	/**
	 * Build the view
	 * 
	 * @param context
	 *            a valid context
	 */
	public ChatPagerTitleStrip(final Context context) {
		this(context, null);
	}

	/**
	 * Build the view an deconstruct the custom attributes
	 * 
	 * @param context
	 *            a valid context
	 * @param attrs
	 *            a set of attributes
	 */
	public ChatPagerTitleStrip(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Keep track of our parent activity
		mMainActivity = (MessengerActivity) context;

		// Drawable to draw the bottom bar and the tab
		mBottomBar = new ShapeDrawable(new RectShape());
		mTabDrawable = new ShapeDrawable(new RectShape());

		// PagerTitleStrip creates its previous, current and next titles as children 0, 1 and 2 in
		// its own constructor, so these casts depend on that order.
		mPreviousText = (TextView) getChildAt(0);
		mCurrentText = (TextView) getChildAt(1);
		mNextText = (TextView) getChildAt(2);
		mPreviousText.setGravity(Gravity.BOTTOM);
		mCurrentText.setGravity(Gravity.BOTTOM);
		mNextText.setGravity(Gravity.BOTTOM);
		final int prefHeight = context.getResources().getDimensionPixelSize(R.dimen.pager_header_height);
		mPreviousText.setHeight(prefHeight);
		mCurrentText.setHeight(prefHeight);
		mNextText.setHeight(prefHeight);

		// By default, use the view text color as the default one
		int defaultColor = mCurrentText.getCurrentTextColor();

		// Get the max emb if any from the parent class
		final TypedArray maxEmsArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxEms });
		// The default of -1 marks an unset maxEms, so only a positive value is applied to the
		// three titles.
		final int maxEms = maxEmsArray.getInt(0, -1);
		if (maxEms > 0) {
			mPreviousText.setMaxEms(maxEms);
			mCurrentText.setMaxEms(maxEms);
			mNextText.setMaxEms(maxEms);
		}
		maxEmsArray.recycle();

		// Get custom attributes if any
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerHeader, 0, 0);
		// inactiveTextColor supplies the inactive title colour and tabColor the bar and tab colour;
		// the line colour falls back to the current title colour.
		final int inac = a.getColor(R.styleable.ViewPagerHeader_inactiveTextColor, Color.DKGRAY);
		final int line = a.getColor(R.styleable.ViewPagerHeader_tabColor, defaultColor);

		// Configure the fading edges if any
		configureFadingEdges(a);

		a.recycle();

		// convert to color sets
		mCurrentTextColor = new ColorSet(defaultColor);
		mInactiveTextColor = new ColorSet(inac);

		// Set the color of the text views
		mPreviousText.setTextColor(inac);
		mNextText.setTextColor(inac);

		// Make the shapes properly colored
		mShapeHeight = UIUtils.dipToPixels(2.0f);
		mTabDrawable.getPaint().setColor(line);
		mBottomBar.getPaint().setColor(line);

		// The bottom padding of two bar heights keeps the text clear of both the bottom bar and
		// the tab line drawn above it.
		mPreviousText.setPadding(0, 0, 0, mShapeHeight * 2);
		mCurrentText.setPadding(0, 0, 0, mShapeHeight * 2);
		mNextText.setPadding(0, 0, 0, mShapeHeight * 2);

		// Register for the click event on the currentText
		mCurrentText.setBackgroundResource(R.drawable.spinner_ab_holo_light);
		mCurrentText.setOnClickListener(this);

		// Register for text edition
		mCurrentText.addTextChangedListener(this);

		// Set the marquee scrolling
		mCurrentText.setSelected(true);
		// A limit of -1 repeats the marquee without end; the text only scrolls while it is
		// selected.
		mCurrentText.setMarqueeRepeatLimit(-1);
		mCurrentText.setEllipsize(TextUtils.TruncateAt.MARQUEE);

	}

	/**
	 * Load the fading edge parameters
	 * 
	 * @param a
	 *            a typed array
	 */
	private void configureFadingEdges(final TypedArray a) {

		// Default fading edge length to 30dp if not set
		mFadingEdgeLength = a.getDimensionPixelSize(R.styleable.ViewPagerHeader_fadingEdgeLength, UIUtils.dipToPixels(30.0f));

		// Get the color of the fading color tab,
		final ColorSet edgeColor = new ColorSet(Color.TRANSPARENT);
		// Without a hint colour the edge colour stays transparent.
		if (a.hasValue(R.styleable.ViewPagerHeader_fadingEdgeColorHint)) {
			edgeColor.setColor(a.getColor(R.styleable.ViewPagerHeader_fadingEdgeColorHint, Color.TRANSPARENT));
		} else {
			Logging.w("fadingEdgeColorHint must be specified to enable fading edges");
			edgeColor.setColor(Color.TRANSPARENT);
		}

		// Build the color array to use
		final int[] colors = { edgeColor.getColor(), edgeColor.getColor(0) };

		// Build the drawable from these values
		mFadingEdgeLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
		mFadingEdgeRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);

	}

	/** {@inheritDoc} */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Keep track of the view pager
		mPager = (ViewPager) getParent();

		// Register as the change listener if some one need to handle this
		// event
		mPager.setOnPageChangeListener(this);
		// Get notified when the view tree change
		mPager.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// Keep track of the adapter
		mPagerAdaper = (IChatAdapter) mPager.getAdapter();

	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("deprecation")
	protected void onDetachedFromWindow() {

		// Ensure the view pager was not null
		if (mPager != null) {
			super.onDetachedFromWindow();
		}

		mPager = null;
	}

	private void setTabBounds() {
		// Focused tab offset
		int bottom = getHeight() - mShapeHeight;
		// The tab line sits just above the bottom bar, and its height is the bar height scaled by
		// mTabPercent: with a 4px bar and a percent of 0.5 it is 2px tall, and at 0 it disappears.
		int top = bottom - Math.round(mShapeHeight * mTabPercent);

		mTabDrawable.setBounds(mCurrentText.getLeft(), top, mCurrentText.getRight(), bottom);
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		final int width = right - left;
		final int height = bottom - top;

		// Recalculate the size of the drawables
		mBottomBar.setBounds(0, height - mShapeHeight, width, height);
		// The fading edges stop above the bottom bar so they never tint it; with a height of 48
		// and a 4px bar, the bar covers 44 to 48 and the edges cover 0 to 44.
		mFadingEdgeLeft.setBounds(0, 0, mFadingEdgeLength, height - mShapeHeight);
		mFadingEdgeRight.setBounds(width - mFadingEdgeLength, 0, width, height - mShapeHeight);
	}

	/** {@inheritDoc} */
	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// A zero width means the titles were never laid out against the pager; running the
		// parent's detach and attach again hooks it back to the pager before drawing.
		if (mCurrentText.getWidth() == 0 || mCurrentText.getMeasuredWidth() == 0) {
			Logging.w("dispatchDraw", mCurrentText.getWidth(), mCurrentText.getMeasuredWidth());
			super.onDetachedFromWindow();
			super.onAttachedToWindow();
		}
		// draw the children
		super.dispatchDraw(canvas);

		// Draw the fading edges
		mFadingEdgeLeft.draw(canvas);
		mFadingEdgeRight.draw(canvas);

		// draw the separator bar
		mBottomBar.draw(canvas);

		// Draw the tab line
		setTabBounds();
		mTabDrawable.draw(canvas);

	}

	/**
	 * @return The currently displayed page number
	 */
	private int getDisplayedPage() {
		return mPager.getCurrentItem();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Recycle the action down event
				if (mCurrentDownEvent != null) mCurrentDownEvent.recycle();
				// Take note for future reference.
				mCurrentDownEvent = MotionEvent.obtain(event);
				
				showPress(mCurrentDownEvent, true);
				break;

			case MotionEvent.ACTION_UP:
				// Both the press state and the tap use the down position, so the zone is chosen
				// where the finger first touched.
				showPress(mCurrentDownEvent, false);
				onTap(mCurrentDownEvent);
				break;
		}

		// Returning true claims the whole gesture, so the up event is delivered here.
		return true;
	}

	/**
	 * Indicate which button has been pressed
	 * 
	 * @param event
	 *            the touch event
	 * @param status
	 *            the pressed state to apply
	 */
	private void showPress(final MotionEvent event, final boolean status) {
		switch (getTouchZone(event)) {
			case LEFT_ZONE:
				mPreviousText.setPressed(status);
				break;
			case RIGHT_ZONE:
				mNextText.setPressed(status);
				break;
			case MIDDLE_ZONE:
				break;
		}
	}

	/**
	 * Call when a tap is detected on the view pager
	 * 
	 * @param event
	 */
	private void onTap(final MotionEvent event) {
		final int index = getDisplayedPage();
		final int zone = getTouchZone(event);

		// For example, on page 3 a left tap requests page 2; on page 0 it requests -1, which
		// ViewPager clamps to 0.
		final int item = index + zone;

		Logging.i("Clicked on", index, zone);

		// Only set the current item if required
		if (zone != MIDDLE_ZONE) {
			mPager.setCurrentItem(item, true);
		}

	}

	/**
	 * Get the touched zone
	 * 
	 * @param event
	 *            a valid MotionEvent
	 * @return -1 if the event occurred on the left portion of the screen, 0 if the event took place in the
	 *         middle zone, or 1 if the event took place in the right zone.
	 */
	private int getTouchZone(final MotionEvent event) {
		final int x = (int) event.getX();

		int zone = MIDDLE_ZONE;
		// A touch left of the previous title's right edge counts as left, one right of the next
		// title's left edge counts as right, and anything between counts as middle.
		if (x < mPreviousText.getRight()) {
			zone = LEFT_ZONE;
		} else if (x > mNextText.getLeft()) {
			zone = RIGHT_ZONE;
		}
		return zone;
	}

	/** {@inheritDoc} */
	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// The percent is 1 when a page is settled and 0 halfway through a swipe: an offset of 0.25
		// gives 0.5.
		final float percent = Math.abs(1.0f - 2.0f * positionOffset);

		// Adjust the center text color
		final int newCurrentTextColor = Color.rgb(map(percent, 1.0f, 0.0f, mCurrentTextColor.red, mInactiveTextColor.red),
				map(percent, 1.0f, 0.0f, mCurrentTextColor.green, mInactiveTextColor.green),
				map(percent, 1.0f, 0.0f, mCurrentTextColor.blue, mInactiveTextColor.blue));

		mTabPercent = percent;

		mCurrentText.setTextColor(newCurrentTextColor);

		mPagerAdaper.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	/** {@inheritDoc} */
	@Override
	public void onPageSelected(final int position) {
		Logging.i("Selected", position);
		mPagerAdaper.onPageSelected(position);
	}

	/** {@inheritDoc} */
	@Override
	public void onPageScrollStateChanged(final int state) {
		mPagerAdaper.onPageScrollStateChanged(state);
	}

	/**
	 * Map a value from [min,max] to a new [newMin,newMax] range
	 * 
	 * @param value
	 *            a integer
	 * @param min
	 *            value low bound
	 * @param max
	 *            value high bound
	 * @param newMin
	 *            integer low bound
	 * @param newMax
	 *            integer high bound
	 * @return a integer between newMin and newMax
	 */
	private static int map(final float value, final float min, final float max, final int newMin, final int newMax) {
		// value between
		return (int) ((value - min) * (newMax - newMin) / (max - min) + newMin);
	}

	/**
	 * Called when the center text view is clicked
	 */
	public void onClick(final View view) {
		// The page info is read when the menu opens, so every action applies to that chat even if
		// the user swipes before choosing.
		final ChatPageInfo info = mPagerAdaper.getFocusedPageInfo();

		// Create the Quick action popup
		final QuickAction quickAction = new QuickAction(view);

		// The back action is only offered in single-pane layouts.
		if (!mMainActivity.isMultiPanned()) {
			// Set the back to the contacts activity
			quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.conversation_header_back_to_contact_list),
					R.drawable.ic_menu_allfriends, new Runnable() {

						public void run() {
							mMainActivity.onBackPressed();
						}
					}));
		}

		// "Close" chat
		quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.conversation_header_close_chat), R.drawable.ic_menu_end_conversation,
				new Runnable() {

					public void run() {

						// Inform the editor that the chat has been closed on our side
						DbUtils.closeChat(WlmApplication.getResolver(), info.getChatIdString(), info.isFbChat() ? SessionStore.getOwner(ChatPagerTitleStrip.this.mMainActivity)
								: OAuthSessionManager.getOwner());

					}
				}));

		// Clear the chat history
		quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.conversation_header_clear_conversation_history), R.drawable.ic_menu_delete,
				new Runnable() {

					// Ask the user if we want to remove the conversation
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public final void run() {

						AlertDialog.Builder dialog = Utils.IS_HONEYCOMB ? new AlertDialog.Builder(mMainActivity, R.style.DialogAlert_Light).setIconAttribute(android.R.attr.alertDialogIcon)
								: new AlertDialog.Builder(mMainActivity).setIcon(android.R.drawable.ic_dialog_alert);

						dialog.setTitle(R.string.conversation_header_clear_conversation_history);

						dialog.setMessage(R.string.conversation_message_clear_conversation_history);

						dialog.setNegativeButton(android.R.string.cancel, null);
						dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							public final void onClick(final DialogInterface dialog, final int which) {

								// Delete all the message content
								final ContentResolver resolver = WlmApplication.getResolver();

								// Inform the editor that the chat has been closed on our side
								DbUtils.closeChat(resolver, info.getChatIdString(), info.isFbChat() ? SessionStore.getOwner(ChatPagerTitleStrip.this.mMainActivity) : OAuthSessionManager.getOwner());

								DbUtils.clearChat(resolver, info);

							}

						});
						dialog.create().show();
					}
				}));

		// Show the popup
		quickAction.show();

	}

	public void onGlobalLayout() {
		if (mPagerAdaper == null) return;
		final int count = mPagerAdaper.getCount();

		// Got some pager
		if (onGlobalLayoutEmpty && count > 0) {
			// make sure they are present
			onDetachedFromWindow();
			onAttachedToWindow();

			// OKAY, we don't need to check this anymore
			onGlobalLayoutEmpty = false;

			Logging.i("PagerTitleStrip now displayed", count);
		}
		// Return an empty pager
		if (!onGlobalLayoutEmpty && count == 0) {
			onGlobalLayoutEmpty = true;
		}
	}

	boolean	onGlobalLayoutEmpty	= true;

	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// Ensure the count is not equals to avoid refresh
		if (before != count && count > 0) {

			final int width = getWidth() - getPaddingLeft() - getPaddingRight();
			final int height = getHeight() - getPaddingTop() - getPaddingBottom();

			// Remeasure the text views
			final int widthSpecL = MeasureSpec.makeMeasureSpec((int) (width * 0.8f), MeasureSpec.AT_MOST);
			final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

			mPreviousText.measure(widthSpecL, heightSpec);
			mCurrentText.measure(widthSpecL, heightSpec);
			mNextText.measure(widthSpecL, heightSpec);
		}
	}

	public void afterTextChanged(final Editable s) {}
}
