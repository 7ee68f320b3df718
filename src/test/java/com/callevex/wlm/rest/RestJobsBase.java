package com.callevex.wlm.rest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.callevex.wlm.AppTest;
import com.callevex.wlm.ui.actions.AbstractAction;
import com.callevex.wlm.ui.widget.ContactDivot;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;


/** What the REST job tests share: ways to look at rows, screens and the server. */
abstract class RestJobsBase extends AppTest {

	static final String ALICE_ID = "a11ce00000000001";
	static final String BOB_ID = "b0b0000000000002";
	static final String CAROL_ID = "ca40100000000003";
	static final String DAVE_ID = "da4e000000000004";
	static final String ALICE_TOKEN = "EwLiveAccessAlice01";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The first row's value of that column, or null. */
	static String column(Uri uri, String column, String selection, String... args) {
		final Cursor cursor = app().getContentResolver().query(uri, new String[] { column }, selection, args, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The row of the roster list (android.R.id.list of the activity) that shows that contact, or null. */
	static View rosterRow(Activity activity, String userId) {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			final ContactDivot avatar = avatar(list.getChildAt(i));
			if (avatar != null && userId.equals(avatar.getBoundUser())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The avatar view inside a view, or null. */
	static ContactDivot avatar(View view) {
		if (view instanceof ContactDivot) {
			return (ContactDivot) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final ContactDivot found = avatar(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the action of that title in the quick-action popup on screen. */
	static void tapAction(String title) {
		final PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		final View found = find(popup.getContentView(), title);
		if (found == null) {
			throw new AssertionError("no action " + title);
		}
		found.performClick();
	}

	private static View find(View view, String title) {
		if (view.getTag() instanceof AbstractAction && title.equals(((AbstractAction) view.getTag()).getTitle())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final View found = find(((ViewGroup) view).getChildAt(i), title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The drive item of that name in Alice's drive root, as the stand-in serves it, or null. */
	static JSONObject driveFile(String name) throws Exception {
		final JSONArray items = new JSONObject(new String(get("https://apis.live.net/v5.0/me/skydrive/files?access_token="
				+ ALICE_TOKEN), "UTF-8")).getJSONArray("data");
		for (int i = 0; i < items.length(); i++) {
			if (name.equals(items.getJSONObject(i).getString("name"))) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	static byte[] get(String url) throws Exception {
		final InputStream in = new URL(url).openStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	/** A file of the device's storage with those bytes, as a picker or another app hands it over. */
	static Uri file(String name, byte[] bytes) throws Exception {
		final File file = new File(app().getExternalFilesDir(null), name);
		final FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		return Uri.fromFile(file);
	}
}
