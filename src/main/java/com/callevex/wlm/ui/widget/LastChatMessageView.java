/*
 * Shows the body of the newest incoming chat-type message for one chat on a single
 * marquee-scrolled line, with smileys parsed. initObject binds the view to a chat id and registers
 * a content observer on that chat's incoming-message URI; each notification re-queries the
 * messages table and replaces the text. The observer is dropped on detach and registered again on
 * attach. setFbChat must be called before an update for that flag to shape the smiley parsing.
 */
package com.callevex.wlm.ui.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.data.provider.MessengerProvider;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.utilities.Logging;

public final class LastChatMessageView extends TextView {

    // [0] chat id (set in initObject), [1] message type
    private final transient String[] selection = new String[] { null, String.valueOf(XMPPLiveClient.MessageType.chat.ordinal()) };
    private transient Context mContext;
    private transient boolean mFbChat;
    private transient ContentResolver mContentResolver;
    private transient ColorStateList mDefaultColors, mHiglightColors;

    public LastChatMessageView(Context context) {
        this(context, null);
    }

    public LastChatMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LastChatMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private final void init(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        // The marquee runs only while the view is selected; a repeat limit of -1 scrolls without
        // end.
        setSelected(true);
        setMarqueeRepeatLimit(-1);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // The layout's own text colours are kept so setTextColor(false) can restore them after the
        // red highlight.
        mDefaultColors = getTextColors();
        mHiglightColors = context.getResources().getColorStateList(R.color.holo_red_light);
    }

    public boolean initObject(String pChatID) {
        // A null id, or the chat already shown, returns false without a new query. A new id clears
        // the old text before the observer is registered.
        if (pChatID != null && !pChatID.equals(selection[0])) {
            updateLastMessageText(null);
            selection[0] = pChatID;
            Logging.w(MessengerProvider.getUriForIncomingMessage(pChatID));
            mContentResolver.registerContentObserver(MessengerProvider.getUriForIncomingMessage(pChatID), true, lastChatMessageObserver);
            // dispatchChange posts onChange to the observer's handler, so the first query runs
            // after this method returns.
            lastChatMessageObserver.dispatchChange(false);
            return true;
        }

        return false;
    }

    public final void updateLastMessageText(String pNewTextToDisplay) {
        setText(TextUtils.isEmpty(pNewTextToDisplay) ? null : MessageParser.parseSmiley(mContext, pNewTextToDisplay, mFbChat));
    }

    public final void setTextColor(boolean hasUnread) {
        setTextColor(hasUnread ? mHiglightColors : mDefaultColors);
    }

    public final void setFbChat(boolean pIsFbChat) {
        mFbChat = pIsFbChat;
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer dropped on detach listens again to the chat still shown, and the text
        // catches up. It is unregistered first, as initObject may have registered it already.
        if (selection[0] != null) {
            mContentResolver.unregisterContentObserver(lastChatMessageObserver);
            mContentResolver.registerContentObserver(MessengerProvider.getUriForIncomingMessage(selection[0]), true, lastChatMessageObserver);
            lastChatMessageObserver.dispatchChange(false);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        mContentResolver.unregisterContentObserver(lastChatMessageObserver);
        super.onDetachedFromWindow();
    }

    /**
     * Its Handler is bound to the looper of the thread that constructs the view, and each query
     * runs there.
     */
    private final transient ContentObserver lastChatMessageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The selection array supplies the chat id and type as bound arguments, and LIMIT 1
            // rides on the sort clause, so only the newest incoming row is read. When no row
            // matches, the text is null and the view is cleared.
            final Cursor c = mContentResolver.query(ProviderConstants.CONTENT_URI_MESSAGES, new String[] { "body" },
                    "incoming = 1 AND ? = chat_id AND ? = type", selection,
                    "timestamp DESC LIMIT 1");
            String pNewTextToDisplay = null;
            if (c.moveToFirst()) {
                pNewTextToDisplay = c.getString(0);
            }
            c.close();
            updateLastMessageText(pNewTextToDisplay);
        }
    };
}
