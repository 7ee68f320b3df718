/*
 * Holds the column lists for the contact and chat cursors with fixed column indexes into them, and
 * the views of one roster row looked up once from its layout. Each col constant is a position in
 * one of the two projection arrays, so reordering an array needs its indexes changed to match.
 */
package com.callevex.wlm.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.ui.widget.LastChatMessageView;

/**
 * Standard placeholder that contains display elements for each roster contact
 * 
 */

public class RosterItemViewTag {
    public static final String[] TABLE_CONTACT_PROJECTION_NORMAL = {
            "user_id", "name", "xmpp_name", "live_presence",
            "avatar_uri", "avatar_url", "profile_url", "xmpp_mood",
            "group_name", "is_blocked", "is_favorite", "is_fb_contact",

            "_id"
    };

    public static final String[] TABLE_CONTACT_PROJECTION_CHAT = {
            "_id",

            "chat_state",
            // buddy list
            "buddy_list",
    };

    /**
     * Indexes 0 to 11 follow TABLE_CONTACT_PROJECTION_NORMAL; its trailing _id at 12 has no
     * constant.
     */
    public static final int colUserId = 0;

    public static final int colRestName = 1;

    public static final int colXmppName = 2;

    public static final int colPresence = 3;

    public static final int colAvatar = 4;

    public static final int colAvatarUrl = 5;

    public static final int colProfileUrl = 6;

    public static final int colMood = 7;

    public static final int colGroup = 8;

    public static final int colBlocked = 9;

    public static final int colStarred = 10;

    public static final int colFbContact = 11;

    /**
     * Chat indexes reuse 0 to 2 and are valid only on a cursor built from
     * TABLE_CONTACT_PROJECTION_CHAT.
     */
    public static final int colChatId = 0;

    public static final int colChatState = 1;

    public static final int colChatBuddyList = 2;

    public final ContactDivot avatar;

    public final TextView contactName;

    public final LastChatMessageView contactLastMessage;

    public final TextView contactMood;

    public final View closeChatButton;

    /**
     * With chat true the message view is a LastChatMessageView and contactMood is null; otherwise
     * it is the mood text, and the last-message and close-button fields are null.
     */
    public RosterItemViewTag(View v, boolean chat) {
        avatar = (ContactDivot) v.findViewById(R.id.avatarImage);

        contactName = (TextView) v.findViewById(android.R.id.title);
        if (chat) {
            contactMood = null;
            contactLastMessage = (LastChatMessageView) v.findViewById(android.R.id.message);
            closeChatButton = v.findViewById(android.R.id.closeButton);
        } else {
            contactMood = (TextView) v.findViewById(android.R.id.message);
            contactLastMessage = null;
            closeChatButton = null;
        }
    }
}
