/*
 * Lists the roster rows of the current owner whose subscription column holds the ordinal of
 * Presence.Type.subscribe, and opens a contact-management dialog in SUBSCRIBE mode when a row is
 * tapped. The activity only sets its layout and turns off search and the options menu.
 * InvitedFragment sets up the list and an adapter with no cursor, then restarts loader 0. The
 * loader's CursorLoader queries the roster provider, and onLoadFinished hands the cursor to
 * InvitedUserAdapter, which draws each row with the invitation avatar and an offline presence
 * background.
 */
package com.callevex.wlm.ui.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.ContactDivot;

import org.jivesoftware.smack.packet.Presence;

public final class InvitedUserList extends AbstractFragmentActivity {

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invited_layout);
	}

	public static final class InvitedFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * These fields are assigned in onActivityCreated and stay null until then. onListItemClick
		 * guards against a null adapter for that reason.
		 */
		private transient FragmentActivity mContext;
		private transient FragmentManager mFragmentManager;

		private transient InvitedUserAdapter mAdapter;

		public InvitedFragment() {
			super();
		}

		@Override
		public final void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// A retained fragment keeps its instance across configuration changes.
			// onActivityCreated still runs again for the new activity and reassigns the context
			// and fragment manager, so these fields never point at a destroyed activity.
			setRetainInstance(true);

			mContext = getActivity();
			mFragmentManager = mContext.getSupportFragmentManager();

			// This loading text shows while the list has no rows. onLoadFinished replaces it with
			// the empty text once a result arrives.
			setEmptyText(WlmApplication.getStr(R.string.friend_requests_loading));

			ListView list = getListView();
			list.setCacheColorHint(android.R.color.transparent);
			list.setSelector(R.drawable.list_selector_background);
			list.setDivider(mContext.getResources().getDrawable(R.drawable.roster_divider));

			setListAdapter(mAdapter = new InvitedUserAdapter(getActivity(), null));

			// restartLoader discards any earlier loader with id 0 and its data, so the query runs
			// fresh each time the fragment is attached to an activity.
			mContext.getSupportLoaderManager().restartLoader(0, null, this);
		}

		@Override
		public final void onListItemClick(ListView l, View v, int position, long id) {
			try {
				// For a cursor adapter, getItem returns the shared cursor moved to that position,
				// so the columns read below belong to the tapped row.
				Cursor cursor = mAdapter == null ? null : (Cursor) mAdapter.getItem(position);
				if (cursor != null) {
					// Any exception from the column lookup or the dialog is swallowed, so a
					// failing row tap does nothing.
					ContactManagementDialogFragment.show(ContactManagementDialogFragment.SUBSCRIBE,
							XmppUtils.makeXmppJid(cursor.getString(cursor.getColumnIndex("user_id"))),
							cursor.getString(cursor.getColumnIndex("xmpp_name")), mFragmentManager);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The projection order (_id, xmpp_name, user_id) matters because bindView reads
			// columns 1 and 2 by index. The second selection argument is the subscribe type's
			// ordinal as a string, compared against the subscription column. Rows sort by name,
			// then by update time.
			return new CursorLoader(mContext, ProviderConstants.CONTENT_URI_CONTACT_ROSTER, new String[] { "_id",
					"xmpp_name", "user_id" }, "owner = ? AND ? = subscription", new String[] {
					OAuthSessionManager.getOwner(), String.valueOf(Presence.Type.subscribe.ordinal()) },
					"xmpp_name ASC, xmpp_updated_time ASC");
		}

		@Override
		public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// After the first load the empty text switches from the loading string to the empty
			// string, so an empty result does not look as if it were still loading.
			setEmptyText(WlmApplication.getStr(R.string.friend_requests_empty));
			mAdapter.changeCursor(data);
		}

		@Override
		public final void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor when the loader resets, so rows are no longer read from a
			// cursor the loader is releasing.
			mAdapter.changeCursor(null);
		}

		private final class InvitedUserAdapter extends ResourceCursorAdapter {

			public InvitedUserAdapter(Context context, Cursor c) {
				// The false flag turns off auto-requery. New rows arrive only through the loader
				// callbacks.
				super(context, R.layout.roster_item_contact, c, false);
			}

			@Override
			public final void bindView(View view, Context context, Cursor cursor) {
				// Column 1 is xmpp_name. When it is null or empty, the title shows the platform's
				// unknown-name string and the message line shows the user_id from column 2.
				// Otherwise only the title is set, from the name.
				String title = cursor.getString(1);
				if (TextUtils.isEmpty(title)) {
					((TextView) view.findViewById(android.R.id.title)).setText(android.R.string.unknownName);
					((TextView) view.findViewById(android.R.id.message)).setText(MessageParser.parseSmiley(context,
							cursor.getString(2)));
				} else {
					((TextView) view.findViewById(android.R.id.title)).setText(MessageParser.parseSmiley(context,
							title));
				}

				ImageView profile = (ImageView) view.findViewById(R.id.avatarImage);
				// Rows are recycled, so the avatar's click listener, image and presence background
				// are reset on every bind. Each row gets the same invitation avatar with an
				// offline background.
				profile.setOnClickListener(null);
				profile.setImageResource(R.drawable.avatar_invitation);

				ContactDivot.setBackgroundPresence(profile, LivePresence.VALUES.OFFLINE.ordinal());
			}
		}
	}

	@Override
	public final boolean onSearchRequested() {
		// Returning false means a search request starts no search from this screen.
		return false;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
}
