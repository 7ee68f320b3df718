/*
 * Keeps a pager of chat pages in step with a cursor over open chats. A loader queries the chat
 * rows whose state is not CLOSEDONUI. Each finished load swaps the cursor, moves the pager to any
 * chat waiting to be activated, and shows or hides the pager area. The constructor runs the first
 * query on the calling thread and registers an observer that only sets a flag, which the next
 * non-empty load uses to bring the pager into view. onDetach unregisters that observer.
 */
package com.callevex.wlm.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.View;

import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.ThrottledLoader;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.fragment.ChatFragment;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.ChatViewPager;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.Logging;

import java.util.HashMap;

public class ChatViewPagerAdapter extends CursorFragmentPagerAdapter implements IChatAdapter,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id under the activity's support LoaderManager; initLoader reuses an existing loader
     * with this id instead of calling onCreateLoader again.
     */
    public static final int CHAT_PAGER_LOADER = 8754;

    public static ChatViewPagerAdapter sInstance;

    protected boolean mDataValid;

    protected SparseIntArray mItemPositions;

    protected int mRowIDColumn;

    protected Cursor mCursor;

    protected HashMap<Object, Integer> mObjectMap;

    protected MessengerActivity mActivity;

    /**
     * Set by mChatActivatedObserver and cleared only in onLoadFinished when a load has at least
     * one row, so an event seen during an empty load waits for the next non-empty one.
     */
    boolean mChatActivatedEvent = false;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so onChange is
     * posted there.
     */
    private final ContentObserver mChatActivatedObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfUpdate) {
            ChatViewPagerAdapter.this.mChatActivatedEvent = true;
        }

    };

    private boolean mIsAppearing = true;

    private final ViewPager mPager;

    private final ChatViewPager mContainer;

    private ContentResolver mContentResolver;

    public ChatViewPagerAdapter(MessengerActivity context, ChatViewPager conversationViewPager,
            ViewPager pager) {
        super(context, context.getSupportFragmentManager(), null);
        sInstance = this;
        mActivity = context;
        mContainer = conversationViewPager;
        mPager = pager;
        // Keeps up to ten pages on each side of the current one attached, so their chat fragments
        // are not destroyed while swiping.
        mPager.setOffscreenPageLimit(10);

        mContentResolver = context.getContentResolver();
        // starts cursoring thru the content
        ThrottledLoader loader = (ThrottledLoader) context.getSupportLoaderManager().initLoader(
                CHAT_PAGER_LOADER, null, this);

        // Running the query here and delivering its result lets the pager have rows before the
        // constructor returns, instead of waiting for the background load.
        Cursor synchronousResult = loader.loadInBackground();
        loader.deliverResult(synchronousResult); // could replace anything old in initLoader

        // Registered with notifyForDescendants true, so changes to URIs below the chat-activated
        // one also set the flag.
        mContentResolver
                .registerContentObserver(ProviderConstants.CONTENT_URI_CHAT_ACTIVATED, true, mChatActivatedObserver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logging.i("Create loader");
        // The selection arg is the ordinal of CLOSEDONUI, so chats closed on the UI get no page;
        // sorting by _id ascending makes a row's cursor position its page index.
        return new ThrottledLoader(mActivity, ProviderConstants.CONTENT_URI_CHAT,
                RosterItemViewTag.TABLE_CONTACT_PROJECTION_CHAT,
                // selection
                "chat_state != ?",
                // selection args
                new String[] {
                    String.valueOf(ChatState.CLOSEDONUI.ordinal())
                }, "_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final int chatNumber = cursor.getCount();
        Logging.i("loader finished", chatNumber);
        this.changeCursor(cursor);
        checkIfActivatedChat(cursor);
        // The pager is only shown again after an activation event: 3 rows with the flag unset
        // change nothing, 3 rows with it set show the pager and clear the flag, and 0 rows hide it
        // whatever the flag.
        if (mChatActivatedEvent && chatNumber > 0) {
            mChatActivatedEvent = false;
            notifyEmptyState(false);
        } else if (chatNumber == 0) {
            notifyEmptyState(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Logging.i("loader reset");
        notifyEmptyState(true);
    }

    /**
     * check if a chat has been activated and needs to be directed to
     * 
     * @param cursor
     */
    protected void checkIfActivatedChat(Cursor cursor) {
        // An empty cursor skips the loop; with several TOACTIVATE rows each one moves the pager,
        // so the last wins, and the cursor is left past the last row.
        if (cursor.moveToFirst()) {
            do {
                final ChatState state = ChatState.valueOf(cursor
                        .getInt(RosterItemViewTag.colChatState));
                if (state == ChatState.TOACTIVATE) {
                    // focus this chat; the pager tells no page selection when it already shows it
                    mPager.setCurrentItem(cursor.getPosition(), true);
                    DbUtils.toggleActiveFlagFor(cursor.getString(RosterItemViewTag.colChatId));
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    public Fragment getItem(Context context, Cursor cursor) {
        Fragment f = new ChatFragment();
        ChatPageInfo info = new ChatPageInfo(cursor);
        Bundle args = info.makeArgs();
        f.setArguments(args);
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence name = "";
        // Any exception, such as a closed cursor or an out-of-range position, leaves the empty
        // title.
        try {
            final Cursor cursor = this.getCursor();
            cursor.moveToPosition(position);
            // get group users
            final String buddyString = cursor.getString(RosterItemViewTag.colChatBuddyList);
            name = MessageParser.parseSmiley(mActivity, DbUtils.getDisplayNames(buddyString));
        } catch (Exception e) {

        }
        return name;
    }

    /**
     * Reads the row at the pager's current item; null when the cursor has no rows or is closed.
     */
    public ChatPageInfo getFocusedPageInfo() {
        final int position = mPager.getCurrentItem();

        // create the info bundle relative to the current page then
        final Cursor cursor = this.getCursor();
        final ChatPageInfo info;
        if (cursor.getCount() == 0 || cursor.isClosed()) {
            info = null;
        } else {
            // This moves the shared adapter cursor, so other readers must position it themselves.
            cursor.moveToPosition(position);
            info = new ChatPageInfo(cursor);
        }
        return info;
    }

    public View getFocusedPage() {
        if (!mPager.hasFocus()) {
            Logging.i("request focus");
            mPager.requestFocus();
        }

        // Falls back from the focused child to the child at the current item's index, then to the
        // child at the last page's index, or index 0 when there are no pages.
        View focus = mPager.getFocusedChild();
        if (focus == null) {
            // first the current item
            focus = mPager.getChildAt(mPager.getCurrentItem());
            // second the last item
            focus = focus != null ? focus : mPager.getChildAt(Math.max(0, getCount() - 1));
        }
        return focus;

    }

    /**
     * Destroys the page holding the given object on the managed pager.
     */
    public void destroyItem(Object object) {
        final int position = getItemPosition(object);
        destroyItem(mPager, position, object);
    }

    @Override
    public void setVisibility(boolean visible) {
    }

    @Override
    public void onDetach(boolean activityFinishing) {
         mContentResolver.unregisterContentObserver(mChatActivatedObserver);
    }

    @Override
    public void restoreInstanceState(int chatPages) {
        // just notify clean state
        notifyEmptyState(chatPages < 1);
    }

    /**
     * Empty hides the pager's slot in the activity and clears mIsAppearing; non-empty shows it;
     * the container is told either way.
     */
    private void notifyEmptyState(boolean clean) {
        if (clean) {
            mIsAppearing = false;
            mActivity.hideInLayoutFragment(R.id.widget_conversationsPager);
        } else {
            mActivity.showInLayoutFragment(R.id.widget_conversationsPager);
        }
        mContainer.notifyEmptyState(clean);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        final Cursor cursor = this.getCursor();
        // The row position matches the page index because of the _id ordering.
        cursor.moveToPosition(position);
        String chatId = cursor.getString(RosterItemViewTag.colChatId);
        DbUtils.toggleActiveFlagFor(chatId);
    }

    @Override
    public void onPageScrollStateChanged(int pagerState) {

    }

}
