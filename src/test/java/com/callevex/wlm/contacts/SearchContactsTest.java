package com.callevex.wlm.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.callevex.wlm.Host;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.ui.activity.MessengerActivity;

import org.junit.Test;

/** J16: search contacts: the suggestions list matching contacts; a search opens the add dialog prefilled. */
public class SearchContactsTest extends ContactsAppTest {

	@Test
	public void suggestionsThenSearchOpensAddDialogPrefilled() {
		final MessengerActivity activity = startWithMyCard();

		final Cursor match = suggestions("bo");
		assertEquals(1, match.getCount());
		match.moveToFirst();
		assertEquals("Bob Durand", text(match, SearchManager.SUGGEST_COLUMN_TEXT_1));
		assertEquals("b0b0000000000002", text(match, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));

		// no contact matches: the only suggestion adds one, with the query
		final Cursor none = suggestions(DAVE);
		assertEquals(1, none.getCount());
		none.moveToFirst();
		assertEquals("Add a contact", text(none, SearchManager.SUGGEST_COLUMN_TEXT_1));
		assertNull(text(none, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));

		// picking it, the search dialog sends its searchable activity ACTION_SEARCH with the query
		Host.launch(new Intent(Intent.ACTION_SEARCH).setClass(activity, MessengerActivity.class)
				.putExtra(SearchManager.QUERY, text(none, SearchManager.SUGGEST_COLUMN_QUERY))
				.putExtra(SearchManager.USER_QUERY, DAVE));
		final AlertDialog dialog = dialog();
		assertEquals(DAVE, ((EditText) shadowOf(dialog).getView()).getText().toString());
		assertTrue(top() == activity);
	}

	/** What the search dialog asks the searchable's suggestion authority while the user types. */
	private static Cursor suggestions(String typed) {
		return WlmApplication.getResolver().query(
				Uri.parse("content://com.callevex.wlm.provider.search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50"),
				null, " ?", new String[] { typed }, null);
	}

	private static String text(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}
}
