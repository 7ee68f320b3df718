/*
 * Receives shared text or a single stream Uri, lets the user tick contacts in a roster list, and
 * sends to each ticked contact when the button is pressed. For text, onCreate builds one
 * ContentValues template and sendTextMessage fills in and inserts a copy for each recipient. For a
 * stream, the chat ids and buddies of all recipients go into one bundle passed to
 * Utils.uploadFile. In both cases the boolean in the adapter's checked map decides between getChat
 * and getOrCreateChatEntry.
 */
package com.callevex.wlm.ui.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.MessengerProvider;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.ui.adapter.RosterAdapter;
import com.callevex.wlm.ui.avatar.AvatarLoader;
import com.callevex.wlm.ui.widget.ChatComposer;
import com.callevex.wlm.ui.widget.CheckableContactItem;
import com.callevex.wlm.ui.widget.PinnedHeaderListView;
import com.callevex.wlm.utilities.ChatPageInfo;
import com.callevex.wlm.utilities.ChatState;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

import java.util.Map;

public class ShareActivity extends NoSearchActivity implements AvatarLoader.AvatarLoaderContext, View.OnClickListener,
		CheckableContactItem.OnCheckedChangeListener {
	private final AvatarLoader mAvatarLoader = new AvatarLoader();

	/**
	 * Set only when no text extra is present; a null value means text mode, where mContentValues
	 * is used instead.
	 */
	private Uri mSharedContent;
	private ContentValues mContentValues;

	private RosterAdapter mRosterAdapter;
	private PinnedHeaderListView mList;
	private Button mButton;

	private ContentResolver mContentResolver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String me = OAuthSessionManager.getOwner();
		// Without an OAuth owner the message rows can't be filled in, so the activity closes at
		// once.
		if (me == null) {
			Logging.e("owner is null");
			finish();
			return;
		}

		final String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// Text takes precedence over a stream; when both are missing the activity closes.
		if (TextUtils.isEmpty(text)) {
			mSharedContent = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if (mSharedContent == null) {
				Logging.e("nothing to share");
				finish();
				return;
			}
		} else {
			// template for the outgoing text message
			mContentValues = new ContentValues(9);
			mContentValues.put("type", XMPPLiveClient.MessageType.chat.ordinal());
			mContentValues.put("body", text);
			mContentValues.put("owner", me);
			mContentValues.put("incoming", false);
			// Outgoing rows start marked read and not yet sent.
			mContentValues.put("in_read", true);
			mContentValues.put("out_sent", false);
		}

		setContentView(R.layout.activity_share);
		mButton = (Button) findViewById(android.R.id.button1);
		mButton.setOnClickListener(this);

		mList = (PinnedHeaderListView) findViewById(android.R.id.list);
		mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		mContentResolver = getContentResolver();
		mRosterAdapter = new RosterAdapter(this, true);
		mRosterAdapter.setOnCheckedChangeListener(this);
		// Called with no item to give the button its zero-selection Cancel label; mRosterAdapter
		// must already exist, since onCheckedChanged reads its checked ids.
		onCheckedChanged(null, true);
		mList.setAdapter(mRosterAdapter);
		mList.setOnScrollListener(mRosterAdapter);
		mRosterAdapter.prepareCursorLoadersFor(getSupportLoaderManager(), me);
	}

	/* CheckedListener */
	@Override
	public void onCheckedChanged(final CheckableContactItem itemView, final boolean checked) {
		final int count = mRosterAdapter.getCheckedIds().size();
		Logging.i(count);
		// With no contacts ticked the button reads Cancel; otherwise it shows the share plural for
		// the count, e.g. the quantity string for 3 when three contacts are ticked.
		if (count == 0) {
			mButton.setText(android.R.string.cancel);
			mButton.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_close_clear_cancel, 0, 0, 0);
		} else {
			mButton.setText(getResources().getQuantityString(R.plurals.share_with, count, Integer.valueOf(count)));
			mButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_share, 0, 0, 0);
		}
	}

	@Override
	public void onClick(final View v) {
		// In text mode an empty map runs no loop iteration, so pressing the Cancel-labelled button
		// only finishes.
		final Map<String, Boolean> result = mRosterAdapter.getCheckedIds();
		if (mSharedContent == null) {
			ChatPageInfo info;
			for (final Map.Entry<String, Boolean> entry : result.entrySet()) {
				// True fetches an existing chat; false gets or creates one with state CLOSEDONUI.
				if (entry.getValue().booleanValue()) {
					info = DbUtils.getChat(mContentResolver, entry.getKey());
				} else {
					info = DbUtils.getOrCreateChatEntry(mContentResolver, entry.getKey(), ChatState.CLOSEDONUI);
				}

				final String buddyJid = info.getBuddyJid();
				sendTextMessage(buddyJid, info.getChatIdString());
			}
		} else {
			final int size = result.size();
			final String[] buddies = new String[size];
			final String[] chatIds = new String[size];

			int i = 0;
			ChatPageInfo info;
			for (final Map.Entry<String, Boolean> entry : result.entrySet()) {
				if (entry.getValue().booleanValue()) {
					info = DbUtils.getChat(mContentResolver, entry.getKey());
				} else {
					info = DbUtils.getOrCreateChatEntry(mContentResolver, entry.getKey(), ChatState.CLOSEDONUI);
				}

				buddies[i] = info.getBuddyString();
				chatIds[i] = info.getChatIdString();
				i++;
			}

			final Bundle bundle = new Bundle(5);
			// The multiple flag is set for more than one recipient; ids are joined with "|" in the
			// same order as buddies, e.g. chats 4 and 7 give "4|7".
			bundle.putBoolean(Intent.ACTION_SEND_MULTIPLE, size > 1);
			bundle.putString("chat_id", TextUtils.join("|", chatIds));
			bundle.putString("buddy", DbUtils.joinBuddies(buddies));

			Utils.uploadFile(this, ChatComposer.ACTIVITY_SELECT_IMAGE, mSharedContent, bundle);
		}

		finish();
	}

	private void sendTextMessage(final String buddyJid, final String chatId) {
		// The shared template is reused, so buddy, chat_id and timestamp are overwritten on each
		// call before the insert.
		mContentValues.put("buddy", buddyJid);
		mContentValues.put("chat_id", chatId);
		mContentValues.put("timestamp", System.currentTimeMillis());
		final Uri newMessageUri = MessengerProvider.getUriForOutgoingMessage(chatId);
		mContentResolver.insert(newMessageUri, mContentValues);
	}

	/* avatar loader context */
	@Override
	public AvatarLoader getAvatarLoader() {
		return mAvatarLoader;
	}
}
