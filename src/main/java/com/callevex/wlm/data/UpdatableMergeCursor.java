/*
 * Presents an array of sub-cursors as one cursor whose rows are those of each non-null sub-cursor
 * in array order, and lets any slot be swapped at run time. onMove maps a merged position to a
 * sub-cursor and a local row and stores that sub-cursor in mCursor, which the getters then read.
 * Observers registered on the merged cursor are passed to the sub-cursors and moved across when a
 * slot is swapped. Swapping, moving, reading, closing and requerying lock on the instance.
 */
package com.callevex.wlm.data;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.StaleDataException;

/**
 * Merges several cursors into a single cursor. Each of the merged cursors
 * can be replaced later through updateCursor.
 */
public final class UpdatableMergeCursor extends AbstractCursor
{
    /**
     * The caller's array itself, not a copy; null slots count as empty, and updateCursor writes
     * into it.
     */
    private final Cursor[] mCursors;
    /**
     * Sub-cursor holding the current row; null when the last move found none.
     */
    private Cursor mCursor;
    /**
     * Last observers registered on this cursor, kept so updateCursor can put them on a swapped-in
     * cursor.
     */
    private ContentObserver mContentObserver;
    private DataSetObserver mDataSetObserver;
    /**
     * Setting mPos to -1 puts the merged cursor before the first row, so the next move is mapped
     * afresh against the changed sub-cursor counts.
     */
    private final DataSetObserver mObserver = new DataSetObserver()
    {
        @Override
        public final void onChanged()
        {
            // Reset our position
            mPos = -1;
        }

        @Override
        public final void onInvalidated()
        {
            // Reset our position
            mPos = -1;
        }
    };

    public UpdatableMergeCursor(Cursor[] cursors)
    {
        mCursors = cursors;
        // An empty array throws here; a null first slot leaves mCursor null until a move or swap
        // sets it.
        mCursor = cursors[0];
        int remaining = mCursors.length;
        int iter = 0;

        while (--remaining >= 0)
        {
            if (mCursors[iter] != null)
            {
                mCursors[iter].registerDataSetObserver(mObserver);
            }
            iter++;
        }
    }

    /**
     * Replaces the cursor in slot numCursor and closes the one it held, so slots own their
     * cursors. The merged position is kept if it still exists. Example: counts 2 and 3 at position
     * 4; swapping the second for a 1-row cursor gives count 3, moveToPosition(4) fails, and
     * moveToLast lands on position 2.
     */
    public final void updateCursor(int numCursor, Cursor cursor)
    {
        synchronized (this)
        {
            Cursor oldCursor = mCursors[numCursor];

            // Passing the cursor already in the slot does nothing, so it is not closed.
            if(oldCursor != cursor)
            {
                if (oldCursor != null)
                {
                    if (mDataSetObserver != null)
                    {
                        oldCursor.unregisterDataSetObserver(mDataSetObserver);
                    }

                    if (mContentObserver != null)
                    {
                        oldCursor.unregisterContentObserver(mContentObserver);
                    }

                    oldCursor.close();
                }

                // Read before the swap so the same merged position can be restored against the new
                // row layout. The position is then cleared, so the move below maps it again.
                int oldPos = getPosition();
                mPos = -1;
                mCursors[numCursor] = cursor;

                // Gives getColumnNames a cursor to read when no row was current.
                if(mCursor == null)
                {
                    mCursor = cursor;
                }

                if(cursor == null)
                {
                    moveToPosition(-1);
                }
                else
                {
                    final boolean ok = moveToPosition(oldPos);

                    if(!ok && oldPos != -1)
                    {
                        // The old position no longer exists, for example because the new cursor
                        // has fewer rows, so the cursor lands on the last row instead. Before the
                        // first row stays there.
                        moveToLast();
                    }
                    if (mDataSetObserver != null)
                    {
                        cursor.registerDataSetObserver(mDataSetObserver);
                    }
                    if (mContentObserver != null)
                    {
                        cursor.registerContentObserver(mContentObserver);
                    }
                }
            }
        }
    }

    /**
     * True when slot index is empty, as after updateCursor with null.
     */
    public final boolean isNullAt(int index)
    {
        return mCursors[index] == null;
    }

    @Override
    protected final void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
    }

    @Override
    public final int getCount()
    {
        // Sum of the non-null slot counts, read fresh on each call so swaps show at once.
        synchronized (this)
        {
            int count = 0;
            int remaining = mCursors.length;
            int iter = 0;

            while (--remaining >= 0)
            {
                if (mCursors[iter] != null)
                {
                    count += mCursors[iter].getCount();
                }
                iter++;
            }
            return count;
        }
    }

    @Override
    public final boolean onMove(int oldPosition, int newPosition)
    {
        // Walks the slots, keeping the merged position where each starts. Example: counts 2, 3 and
        // 4 with newPosition 3: the first slot ends before 2, the second covers 2 to 4, so mCursor
        // becomes the second and it moves to local row 1.
        synchronized (this)
        {
            mCursor = null;
            int cursorStartPos = 0;
            int remaining = mCursors.length;
            int iter = 0;

            while (--remaining >= 0)
            {
                if (mCursors[iter] != null)
                {
                    if (newPosition < (cursorStartPos + mCursors[iter].getCount()))
                    {
                        mCursor = mCursors[iter];
                        break;
                    }
                    cursorStartPos += mCursors[iter].getCount();
                }
                iter++;
            }

            // Returns false when no slot holds the position or the chosen cursor is closed.
            if (mCursor != null && !mCursor.isClosed())
            {
                return mCursor.moveToPosition(newPosition - cursorStartPos);
            }
        }
        return false;
    }

    @Override
    public final String getString(int column)
    {
        synchronized (this)
        {
            // Each getter reads from mCursor, the sub-cursor chosen by the last move, and on
            // StaleDataException returns a default: null here and for getBlob, 0 for numbers, 0
            // (FIELD_TYPE_NULL) for getType, true for isNull.
            String result = null;
            try
            {
                result = mCursor.getString(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final short getShort(int column)
    {
        synchronized (this)
        {
            short result = 0;
            try
            {
                result = mCursor.getShort(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final int getInt(int column)
    {
        synchronized (this)
        {
            int result = 0;
            try
            {
                result = mCursor.getInt(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final long getLong(int column)
    {
        synchronized (this)
        {
            long result = 0;
            try
            {
                result = mCursor.getLong(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final float getFloat(int column)
    {
        synchronized (this)
        {
            float result = 0;
            try
            {
                result = mCursor.getFloat(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final double getDouble(int column)
    {
        synchronized (this)
        {
            double result = 0;
            try
            {
                result = mCursor.getDouble(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final int getType(int column)
    {
        synchronized (this)
        {
            int result = 0;
            try
            {
                result = mCursor.getType(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final boolean isNull(int column)
    {
        synchronized (this)
        {
            boolean result = true;
            try
            {
                result = mCursor.isNull(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final byte[] getBlob(int column)
    {
        synchronized (this)
        {
            byte[] result = null;
            try
            {
                result = mCursor.getBlob(column);
            }
            catch(StaleDataException ex)
            {
            }
            return result;
        }
    }

    @Override
    public final String[] getColumnNames()
    {
        synchronized (this)
        {
            // Column names come from the current sub-cursor alone, so a column index goes
            // unchanged to whichever sub-cursor holds the row; with none current, an empty array
            // is returned.
            if (mCursor != null)
            {
                return mCursor.getColumnNames();
            }
            return new String[0];
        }
    }

    @Override
    public final void deactivate()
    {
        synchronized (this)
        {
            int remaining = mCursors.length;
            int iter = 0;

            while (--remaining >= 0)
            {
                if (mCursors[iter] != null)
                {
                    mCursors[iter].deactivate();
                }
                iter++;
            }
            super.deactivate();
        }
    }

    @Override
    public final void close()
    {
        synchronized (this)
        {
            // Closes every sub-cursor held, including ones swapped in, then this cursor itself.
            int remaining = mCursors.length;
            int iter = 0;

            while (--remaining >= 0)
            {
                if (mCursors[iter] != null)
                {
                    mCursors[iter].close();
                }
                iter++;
            }
            super.close();
        }
    }

    @Override
    public final void registerContentObserver(ContentObserver observer)
    {
        // Removing first keeps the same observer from being registered twice on a sub-cursor,
        // which the platform observable rejects with an exception.
        unregisterContentObserver(observer);

        // Only one observer is kept here; registering a second replaces it in this field, while
        // the first stays on the sub-cursors.
        mContentObserver = observer;
        int remaining = mCursors.length;
        int iter = 0;
        while (--remaining >= 0)
        {
            if (mCursors[iter] != null)
            {
                // Registration goes to the sub-cursors only, not to this cursor's own observable.
                mCursors[iter].registerContentObserver(observer);
            }
            iter++;
        }
    }

    @Override
    public final void unregisterContentObserver(ContentObserver observer)
    {
        mContentObserver = null;

        int remaining = mCursors.length;
        int iter = 0;

        while (--remaining >= 0)
        {
            if (mCursors[iter] != null)
            {
                // The observable throws when the observer was not registered, as on a first
                // register call; that is ignored for each slot.
                try
                {
                    mCursors[iter].unregisterContentObserver(observer);
                }
                catch (Exception e)
                {
                    // Ignore failures from the sub-cursor
                }
            }
            iter++;
        }
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver observer)
    {
        // Same removal first as registerContentObserver, for the same reason; the field then keeps
        // this one observer for updateCursor.
        unregisterDataSetObserver(observer);

        mDataSetObserver = observer;
        int remaining = mCursors.length;
        int iter = 0;
        while (--remaining >= 0)
        {
            if (mCursors[iter] != null)
            {
                mCursors[iter].registerDataSetObserver(observer);
            }
            iter++;
        }
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer)
    {
        mDataSetObserver = null;

        int remaining = mCursors.length;
        int iter = 0;
        while (--remaining >= 0)
        {
            if (mCursors[iter] != null)
            {
                try
                {
                    mCursors[iter].unregisterDataSetObserver(observer);
                }
                catch (Exception e)
                {
                    // Ignore failures from the sub-cursor
                }
            }
            iter++;
        }
    }

    @Override
    public final boolean requery()
    {
        synchronized (this)
        {
            // Non-short-circuit |= so every sub-cursor is requeried; the result is true if any one
            // succeeded, and false when all slots are null.
            boolean requery = false;
            int remaining = mCursors.length;
            int iter = 0;
            while (--remaining >= 0)
            {
                if (mCursors[iter] != null)
                {
                    requery |= mCursors[iter].requery();
                }
                iter++;
            }
            return requery;
        }
    }
}
