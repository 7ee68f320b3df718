package com.callevex.wlm.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * One fragment per row of a cursor, keyed by the row's _id. When the cursor changes, pages whose
 * row is gone or moved are dropped and made again at their new place, because
 * FragmentStatePagerAdapter files its pages and their saved states by position.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {

	protected final Context mContext;

	protected boolean mDataValid;

	protected Cursor mCursor;

	protected int mRowIDColumn;

	/** row id to its position in the current cursor */
	protected SparseIntArray mItemPositions;

	/** page to the row id it was made from */
	protected HashMap<Object, Integer> mObjectMap = new HashMap<Object, Integer>();

	/** page to the position it was made at */
	private final HashMap<Object, Integer> mPagePositions = new HashMap<Object, Integer>();

	/** position to the row id whose page state the superclass keeps there */
	private final SparseIntArray mSavedRows = new SparseIntArray();

	/** set when instantiateItem had to make a new page */
	private boolean mPageCreated;

	public CursorFragmentPagerAdapter(final Context context, final FragmentManager fm, final Cursor cursor) {
		super(fm);
		mContext = context;
		swapCursor(cursor);
	}

	/**
	 * Makes the page for the row the cursor is on.
	 */
	public abstract Fragment getItem(Context context, Cursor cursor);

	@Override
	public Fragment getItem(final int position) {
		mCursor.moveToPosition(position);
		mPageCreated = true;
		return getItem(mContext, mCursor);
	}

	@Override
	public int getCount() {
		return mDataValid ? mCursor.getCount() : 0;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		mPageCreated = false;
		final Object page = super.instantiateItem(container, position);
		mCursor.moveToPosition(position);
		final int rowId = mCursor.getInt(mRowIDColumn);
		// A new page must not get the state another row's page left at this position.
		if (mPageCreated && mSavedRows.get(position, rowId) != rowId) {
			((Fragment) page).setInitialSavedState(null);
		}
		mObjectMap.put(page, rowId);
		mPagePositions.put(page, position);
		return page;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		final Integer rowId = mObjectMap.remove(object);
		mPagePositions.remove(object);
		if (rowId != null) {
			mSavedRows.put(position, rowId);
		}
		super.destroyItem(container, position, object);
	}

	@Override
	public int getItemPosition(final Object object) {
		final Integer rowId = mObjectMap.get(object);
		if (rowId == null || mItemPositions == null) {
			return POSITION_NONE;
		}
		final int position = mItemPositions.get(rowId, POSITION_NONE);
		return mPagePositions.get(object).intValue() == position ? position : POSITION_NONE;
	}

	/**
	 * Maps each row id of the current cursor to its position.
	 */
	public void setItemPositions() {
		mItemPositions = null;
		if (mDataValid) {
			mItemPositions = new SparseIntArray(mCursor.getCount());
			mCursor.moveToPosition(-1);
			while (mCursor.moveToNext()) {
				mItemPositions.append(mCursor.getInt(mRowIDColumn), mCursor.getPosition());
			}
		}
	}

	public Cursor getCursor() {
		return mCursor;
	}

	/**
	 * Replaces the cursor and closes the old one.
	 */
	public void changeCursor(final Cursor cursor) {
		final Cursor old = swapCursor(cursor);
		if (old != null) {
			old.close();
		}
	}

	/**
	 * Replaces the cursor and returns the old one, not closed; null when it is the same.
	 */
	public Cursor swapCursor(final Cursor newCursor) {
		if (newCursor == mCursor) {
			return null;
		}
		final Cursor old = mCursor;
		mCursor = newCursor;
		mDataValid = newCursor != null;
		mRowIDColumn = mDataValid ? newCursor.getColumnIndexOrThrow("_id") : -1;
		setItemPositions();
		notifyDataSetChanged();
		return old;
	}
}
