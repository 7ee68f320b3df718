/*
 * Drives the profile and avatar flows of a signed-in app end to end, checking the requests
 * recorded under each HTTPS path, the rows in the content provider and what the views show. REST
 * work runs off the main thread, so every check polls with Host.runUntil. openMyCard waits for my
 * own contact row before it taps the header, so the card opens in its editable form. uploaded
 * treats an upload as done only once the send-file table is empty.
 */
package com.callevex.wlm.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import com.callevex.wlm.Host;
import com.callevex.wlm.R;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.restClient.WlmRestService;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.ProfileActivity;
import com.callevex.wlm.ui.widget.ContactDivot;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import standin.Accounts;
import standin.HttpsStandIn;
import standin.Pictures;

/** J6 (my mood), J19 (a contact's card), J20 (avatars) and J21 (my avatar from the chooser). */
public class ProfileAndAvatarJobsTest extends RestJobsBase {

	@Test
	public void myMoodEditedOnMyCardReachesTheServerAndMyRow() {
		final MessengerActivity main = startSignedIn();
		final ProfileActivity card = openMyCard(main, R.id.myMood);
		assertEquals(View.VISIBLE, card.findViewById(R.id.user_mood_editzone).getVisibility());

		((EditText) card.findViewById(R.id.my_mood)).setText("Back at my desk");
		card.findViewById(R.id.vcard_bt_ok).performClick();
		// The mood goes as a JSON body to /v5.0/me/share; by then the card must be finishing and
		// my contact row must hold the new xmpp_mood.
		assertTrue(Host.runUntil(() -> HttpsStandIn.received("/v5.0/me/share").contains("{\"message\":\"Back at my desk\"}"), 20000));
		assertTrue(card.isFinishing());
		assertEquals("Back at my desk", column(ProviderConstants.CONTENT_URI_CONTACT, "xmpp_mood", "user_id = ?", ALICE_ID));
		final TextView shown = (TextView) main.findViewById(R.id.myMood);
		assertTrue(Host.runUntil(() -> "Back at my desk".equals(shown.getText().toString()), 10000));
	}

	@Test
	public void contactCardIsFilledFromTheServer() {
		// Set before the start so that Bob's birthday shows as 30/11/1979, whatever the locale's
		// default.
		Settings.System.putString(app().getContentResolver(), Settings.System.DATE_FORMAT, "dd/MM/yyyy");
		final MessengerActivity main = startSignedIn();
		assertTrue(Host.runUntil(() -> rosterRow(main, BOB_ID) != null, 20000));
		// A tap on the avatar in Bob's roster row opens his card.
		avatar(rosterRow(main, BOB_ID)).performClick();
		assertTrue(Host.runUntil(() -> Host.top() instanceof ProfileActivity, 10000));
		final Activity card = Host.top();
		// The notify below only helps once Bob's user row is stored.
		assertTrue(Host.runUntil(() -> column(ProviderConstants.CONTENT_URI_USER, "id", "id = ?", BOB_ID) != null, 20000));
		// Android's content service also tells the observers of USER/<id> about a change of USER; Robolectric's doesn't
		app().getContentResolver().notifyChange(Uri.withAppendedPath(ProviderConstants.CONTENT_URI_USER, BOB_ID), null);
		final TextView name = (TextView) card.findViewById(R.id.name_v);
		assertTrue(Host.runUntil(() -> "Bob Durand".equals(name.getText().toString()), 10000));
		assertEquals("male", text(card, R.id.gender_v));
		assertEquals("bob@live.com", text(card, R.id.mail_account_v));
		assertEquals("30/11/1979", text(card, R.id.anniversary_v));
		// Someone else's card has no avatar chooser and does offer delete.
		assertEquals(View.GONE, card.findViewById(R.id.avatar_choser).getVisibility());
		assertEquals(View.VISIBLE, card.findViewById(R.id.vcard_bt_delete).getVisibility());
	}

	@Test
	public void avatarsAreStoredAndShown() throws Exception {
		final MessengerActivity main = startSignedIn();
		// Bob serves a picture, Carol's redirects to the default picture
		assertTrue(Host.runUntil(() -> "-1".equals(avatarId(BOB_ID)) && "0".equals(avatarId(CAROL_ID)), 30000));
		// The stored hash is the SHA-1 of the PNG served for Bob.
		assertEquals(Pictures.sha1(bob()), column(ProviderConstants.CONTENT_URI_CONTACT, "avatar_hash", "user_id = ?", BOB_ID));
		assertTrue(ContactDivot.getAvatarFile(BOB_ID).length() > 0);
		assertFalse(ContactDivot.getAvatarFile(CAROL_ID).exists());

		final int avatar0 = ContactDivot.AVATAR_ARRAY.getResourceId(0, 0);
		// Carol's drawable comes from the first resource of the avatar array; Bob's has no
		// resource id (-1) because it is not built from a resource.
		assertTrue(Host.runUntil(() -> rosterRow(main, CAROL_ID) != null
				&& shadowOf(avatar(rosterRow(main, CAROL_ID)).getDrawable()).getCreatedFromResId() == avatar0
				&& shadowOf(avatar(rosterRow(main, BOB_ID)).getDrawable()).getCreatedFromResId() == -1, 20000));
	}

	@Test
	public void forbiddenPictureIsStoredAsTheDefaultAvatar() {
		startSignedIn();
		// Dave's picture is refused (403): asked for as an avatar view asks, it becomes the default avatar
		final Bundle extras = new Bundle();
		extras.putString("user_id", DAVE_ID);
		// Asked for through the service with a user_id extra; the outcome is read from the sticky
		// broadcast named ACTION_BROADCAST_STATUS plus the id.
		WlmRestService.startService(WlmRestService.ACTION_GET_AVATAR, null, extras);
		assertTrue(Host.runUntil(() -> {
			// With a null receiver, registerReceiver returns the current sticky intent, or null if
			// none has been sent yet.
			final Intent status = app().registerReceiver(null, new IntentFilter(ContactDivot.ACTION_BROADCAST_STATUS + DAVE_ID));
			return status != null && status.getIntExtra("avatar_uri", ContactDivot.AVATAR_MISSING) == 0;
		}, 20000));
		assertFalse(ContactDivot.getAvatarFile(DAVE_ID).exists());
	}

	@Test
	public void myAvatarFromTheChooserIsUploaded() throws Exception {
		final MessengerActivity main = startSignedIn();
		final ProfileActivity card = openMyCard(main, R.id.MyAvatarImage);
		final Gallery chooser = (Gallery) card.findViewById(R.id.avatar_choser);
		assertTrue(Host.runUntil(() -> chooser.getAdapter() != null, 10000));

		// a preset picture, confirmed
		chooser.performItemClick(chooser.getChildAt(3 - chooser.getFirstVisiblePosition()), 3, 3);
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> uploaded("avatar.png") != null, 20000));
		final byte[] preset = IOUtils.toByteArray(app().getResources().openRawResource(ContactDivot.AVATAR_ARRAY.getResourceId(0, 0)));
		// The uploaded file's "source" is fetched and must match the raw bytes of the first preset
		// avatar.
		assertArrayEquals(preset, get(uploaded("avatar.png").getString("source")));

		// a picture from the gallery, cropped into the app's temporary file (kept in a static made on the first
		// test's device, whose storage this device has too)
		final Field tempField = ProfileActivity.class.getDeclaredField("EXT_STORAGE_TEMPFILE");
		tempField.setAccessible(true);
		final File temp = (File) tempField.get(null);
		temp.getParentFile().mkdirs();
		chooser.performItemClick(chooser.getChildAt(1 - chooser.getFirstVisiblePosition()), 1, 1);
		final Uri picked = file("picked.png", bob());
		// Two results in order: the pick hands back the picked URI, then the crop returns a 96 by
		// 96 bitmap in "data", which the app writes to the temp file read below.
		shadowOf(card).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
				new Intent().setData(picked));
		shadowOf(card).receiveResult(new Intent("com.android.camera.action.CROP").setDataAndType(picked, "image/jpeg"),
				Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
		final byte[] cropped = FileUtils.readFileToByteArray(temp);
		assertTrue(Host.runUntil(() -> {
			try {
				// A missing upload or a failed fetch counts as not yet and keeps the poll going.
				return Arrays.equals(cropped, get(uploaded("avatar.png").getString("source")));
			} catch (Exception e) {
				return false;
			}
		}, 20000));
	}

	/** My card, opened by a tap on a view of the roster's header. */
	private static ProfileActivity openMyCard(MessengerActivity main, int view) {
		assertTrue(Host.runUntil(() -> column(ProviderConstants.CONTENT_URI_CONTACT, "user_id", "user_id = ? AND is_me",
				ALICE_ID) != null, 20000));
		main.findViewById(view).performClick();
		assertTrue(Host.runUntil(() -> Host.top() instanceof ProfileActivity
				&& Host.top().findViewById(R.id.user_mood_editzone).getVisibility() == View.VISIBLE, 20000));
		return (ProfileActivity) Host.top();
	}

	/** The drive file once the upload has ended (no upload left on the device), or null. */
	private static JSONObject uploaded(String name) {
		try {
			// Null while any row is left in the send-file table; errors from driveFile also give
			// null, so callers just poll again.
			return column(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, "_id", null) == null ? driveFile(name) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] bob() {
		// Bob's PNG, built from his Live account entry: the same bytes his picture is served with.
		return Pictures.png(Accounts.find(Accounts.LIVE, "id", BOB_ID));
	}

	private static String avatarId(String userId) {
		return column(ProviderConstants.CONTENT_URI_CONTACT, "avatar_uri", "user_id = ?", userId);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
