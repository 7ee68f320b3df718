package com.callevex.wlm.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.callevex.wlm.R;

/**
 * A popup list of actions anchored to a view, with an arrow pointing at the anchor. It opens below
 * the anchor, or above when there is more room there, and scrolls when the room is too small. A
 * tap on an action closes the popup and runs the action. It can be shown again after a dismiss.
 */
public class QuickAction extends PopupWindow implements View.OnClickListener {

	private final View mAnchor;
	private final View mRoot;
	private final ViewGroup mTracks;
	private final View mArrowUp;
	private final View mArrowDown;

	public QuickAction(final View anchor) {
		this(anchor, findActivity(anchor.getContext()));
	}

	/**
	 * Inflated with the activity, because the actions cast the context of their parent to one.
	 */
	private QuickAction(final View anchor, final Context activity) {
		super(activity);
		mAnchor = anchor;
		mRoot = LayoutInflater.from(activity).inflate(R.layout.quick_action_popup, null);
		mTracks = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mArrowUp = mRoot.findViewById(R.id.arrow_up);
		mArrowDown = mRoot.findViewById(R.id.arrow_down);

		setContentView(mRoot);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		// Without a background the popup would not close on a touch outside it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Views in an action bar carry a themed wrapper of the activity.
	 */
	private static Context findActivity(Context context) {
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	public void addActionItem(final AbstractAction action) {
		final View view = action.inflate(mTracks);
		action.bindView(this);
		mTracks.addView(view);
	}

	@Override
	public void onClick(final View v) {
		final Object action = v.getTag();
		dismiss();
		if (action instanceof AbstractAction) {
			((AbstractAction) action).performAction();
		}
	}

	public void show() {
		final int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		final Rect anchor = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1]
				+ mAnchor.getHeight());

		final DisplayMetrics metrics = mAnchor.getResources().getDisplayMetrics();
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int width = mRoot.getMeasuredWidth();
		final int height = mRoot.getMeasuredHeight();

		final int roomAbove = anchor.top;
		final int roomBelow = metrics.heightPixels - anchor.bottom;
		final boolean onTop = roomAbove > roomBelow;
		final int room = onTop ? roomAbove : roomBelow;
		// A list taller than the room is cut to it and scrolls.
		setHeight(height > room ? room : ViewGroup.LayoutParams.WRAP_CONTENT);
		final int y = onTop ? anchor.top - Math.min(height, room) : anchor.bottom;
		final int x = Math.max(0, Math.min(anchor.centerX() - width / 2, metrics.widthPixels - width));

		final int arrowX = anchor.centerX() - x;
		showArrow(onTop ? mArrowDown : mArrowUp, onTop ? mArrowUp : mArrowDown, arrowX);
		setAnimationStyle(getAnimation(onTop, arrowX, width));
		showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * The arrow is centred on the anchor's middle.
	 */
	private static void showArrow(final View shown, final View hidden, final int x) {
		if (shown != null) {
			shown.setVisibility(View.VISIBLE);
			final ViewGroup.LayoutParams params = shown.getLayoutParams();
			if (params instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) params).leftMargin = x - shown.getMeasuredWidth() / 2;
			}
		}
		if (hidden != null) {
			hidden.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The popup grows out of the side the arrow is on.
	 */
	private static int getAnimation(final boolean onTop, final int arrowX, final int width) {
		if (arrowX <= width / 4) {
			return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		} else if (arrowX >= width * 3 / 4) {
			return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		}
		return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
	}
}
