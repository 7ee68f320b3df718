package com.callevex.wlm.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.callevex.wlm.utilities.Utils;

/**
 * A ListView that keeps the header of the section being scrolled pinned at its top. The next
 * section's header pushes it up and out. The adapter says which section a position belongs to
 * and fills the pinned view; it calls configureHeaderView when the list scrolls.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * State of the pinned header while the adapter position is the first one shown.
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Fills the pinned header with the section of the adapter position.
		 */
		void configurePinnedHeader(View header, int position);
	}

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderViewVisible;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Without a header view (or with an adapter that has no sections) the list behaves as a
	 * plain ListView.
	 */
	public void setPinnedHeaderView(final View view) {
		mHeaderView = view;
		if (view != null) {
			// A fading edge would show through the pinned header.
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	/**
	 * In two panes the list is the left pane, so its scroll bar goes to the left edge, away from
	 * the conversations.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void configureScrollBar(final boolean multiPane) {
		if (Utils.IS_HONEYCOMB) {
			setVerticalScrollbarPosition(multiPane ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_DEFAULT);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		configureHeaderView(getFirstVisiblePosition());
	}

	/**
	 * Places the pinned header for the first visible list position. List header views come
	 * before the adapter's positions and have no pinned header.
	 */
	public void configureHeaderView(final int firstVisibleItem) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}
		final int position = firstVisibleItem - getHeaderViewsCount();
		final int state = position < 0 ? PinnedHeaderAdapter.PINNED_HEADER_GONE : mAdapter.getPinnedHeaderState(position);
		if (state == PinnedHeaderAdapter.PINNED_HEADER_GONE) {
			if (mHeaderViewVisible) {
				mHeaderViewVisible = false;
				invalidate();
			}
			return;
		}
		mAdapter.configurePinnedHeader(mHeaderView, position);
		// The header has no parent, so it is measured and placed here, across the list's width.
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		final int height = mHeaderView.getMeasuredHeight();
		int top = 0;
		final View firstView = getChildAt(0);
		// On the last row of its section the header leaves with that row.
		if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP && firstView != null) {
			top = Math.min(0, firstView.getBottom() - height);
		}
		mHeaderView.layout(0, top, mHeaderView.getMeasuredWidth(), top + height);
		mHeaderViewVisible = true;
		invalidate();
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
