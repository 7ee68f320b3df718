/*
 * Shows one contact's profile in a popup and, when it is the user's own profile, lets the user
 * edit the mood and choose a new avatar. onCreate reads "user_id" and "is_fb_contact" from the
 * intent extras, fills the views once through loadProfileFromDb, and for other contacts asks
 * WlmRestService to fetch fresh user data and avatar, at most once per user per 30 minutes. A
 * ContentObserver on that user's URI sets mUpdated and reloads, so later loads also play the
 * loading animation and arm the 60-second mCancelLoading timeout. Mood edits go through onClick
 * into updateMyMoodToDB. Avatar picks go through onItemClick, onActivityResult and cropImage, and
 * end in an ACTION_POST_AVATAR upload, often through the shared EXT_STORAGE_TEMPFILE.
 */
package com.callevex.wlm.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.data.provider.WLMTables;
import com.callevex.wlm.net.restClient.WlmRestService;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.ui.adapter.AvatarChooserAdapter;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.ChatComposer;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.ui.widget.RichEditText;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utility;
import com.callevex.wlm.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;

/**
 * Shows the profile of a contact and lets the user edit his own mood.
 */
public class ProfileActivity extends NoSearchActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, RichEditText.onCompoundClickListener {

    /**
     * One temp file on external storage shared by both avatar paths: the camera writes its capture
     * here through EXTRA_OUTPUT, and the cropped bitmap is later re-encoded as PNG into the same
     * file before upload, overwriting whatever was there.
     */
    private static final File EXT_STORAGE_TEMPFILE = new File(
            Environment.getExternalStorageDirectory(), ".wlm_temp_file.tmp");

    /**
     * Root of the vcard layout; most view lookups in loadProfileFromDb and showFacebookProfile go
     * through it instead of the activity.
     */
    private ViewGroup myView;
    /**
     * Key for both provider queries, for the observer URI and, through its hashCode, for the
     * refresh throttle in onCreate.
     */
    private String mUserId = "";
    /**
     * Mood as last loaded from the database; onClick compares the edited text against it, so it
     * stays "" when the stored mood is empty.
     */
    private String mOrgMood = "";
    /**
     * False for the first load from onCreate; the observer sets it to true, so only reloads caused
     * by provider changes show the loading animation and timeout.
     */
    private boolean mUpdated = false;
    private View btOk;
    private View btDelete;
    /**
     * Taken from the "is_fb_contact" extra; it decides where the owner id comes from, skips the
     * REST refresh, hides the delete button and is passed on to WebActivity.browse.
     */
    private boolean mFbContact = false;

    private ContentResolver mContentResolver;
    private RichEditText mEditMood;
    /**
     * Built with a Handler created on the thread running field initialisation, so onChange is
     * delivered there and may touch views. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final ContentObserver mUserObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // Must be set before the reload so loadProfileFromDb treats this pass as a refresh and
            // runs the loading animation.
            mUpdated = true;
            loadProfileFromDb();
        }
    };

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, otherwise the platform throws;
        // setFeatureDrawableResource only works after the content is set, which is why the icon is
        // applied last.
        if (Utils.IS_HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            setContentView(R.layout.popup_profile);
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.popup_profile);
        }

        myView = (ViewGroup)findViewById(R.id.vcard_layout);
        btOk = findViewById(R.id.vcard_bt_ok);
        btDelete = findViewById(R.id.vcard_bt_delete);
        findViewById(R.id.vcard_bt_cancel).setOnClickListener(this);
        mEditMood = (RichEditText)myView.findViewById(R.id.my_mood);
        mEditMood.setCompoundClickListener(this);
        // Caps the mood text at the length given by the mood_length integer resource.
        mEditMood.setFilters(new  InputFilter[] { new  InputFilter.LengthFilter(getResources().getInteger(R.integer.mood_length)) });
        mContentResolver = getContentResolver();
        Bundle extras = this.getIntent().getExtras();
        // Any exception in this block, for example from missing extras, is only logged: nothing is
        // loaded and the observer is not registered.
        try {
            mUserId = ((String)extras.get("user_id"));
            mFbContact = extras.getBoolean("is_fb_contact");

            // With an empty id nothing is loaded or requested, but the observer below is still
            // registered on the user URI with an empty path.
            if (!TextUtils.isEmpty(mUserId)) {
                loadProfileFromDb();
                if (mFbContact) {
                    showFacebookProfile(extras);
                } else if (!Utils.getMainThreadHandler().hasMessages(mUserId.hashCode())) {
                    // The original extras are forwarded unchanged, so the service receives the
                    // same "user_id" entry.
                    WlmRestService.startService(WlmRestService.ACTION_GET_USER_DATA, null, extras);
                    WlmRestService.startService(WlmRestService.ACTION_GET_AVATAR, null, extras);
                    // blocks a new refresh of this contact for the next 30 minutes
                    Utils.getMainThreadHandler().sendEmptyMessageDelayed(mUserId.hashCode(),
                            1800000L);
                } else {
                    // No fetch was started, so no provider change will arrive to end the spinner;
                    // it is hidden right away.
                    findViewById(R.id.profile_loading).setVisibility(View.GONE);
                }
            }
            // notifyForDescendants is false, so only changes notified on exactly this user's URI
            // trigger a reload.
            getContentResolver().registerContentObserver(
                    Uri.withAppendedPath(ProviderConstants.CONTENT_URI_USER, mUserId), false,
                    mUserObserver);
        } catch (Exception e) {
            Logging.i("Error at bundle ", e);
        }

    }


    /** {@inheritDoc} */
    @Override
    protected final void onDestroy() {
        // Drops any pending timeout so mCancelLoading cannot run against this activity after it is
        // destroyed.
        Utils.getMainThreadHandler().removeCallbacks(mCancelLoading);
        getContentResolver().unregisterContentObserver(mUserObserver);
        super.onDestroy();
    }

    /**
     * @return the profile loaded
     */
    public final boolean loadProfileFromDb() {
        // Reads the contact row and then the user row for mUserId under the current owner and
        // shows the fields that are present; the result is true when at least one of the two rows
        // was found, and false without touching any view when the owner id is null.
        boolean loaded = false;
        String userId = mUserId;
        // Index 0 is the current user's own id and index 1 the owner used in both queries; when
        // mFbContact is set index 0 is null, so is_me below can never be true for these contacts.
        String myUserId_owner[] = mFbContact ? new String[]{null , SessionStore.getOwner(ProfileActivity.this)}
        : OAuthSessionManager.getMyCurrentIds();
        if ((userId != null && myUserId_owner[1] != null)) {
            // Only reloads fired by the observer reach this block; the first load from onCreate
            // leaves the loading view as the layout or onCreate set it.
            if (mUpdated) {
                final View loading = findViewById(R.id.profile_loading);
                final Animation anim = AnimationUtils.loadAnimation(ProfileActivity.this,
                        R.anim.shrink_from_bottomright_to_topleft);

                // When the shrink animation ends, the loading view is hidden and the timeout is
                // cancelled, since the refresh has visibly finished.
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loading.setVisibility(View.GONE);
                        Utils.getMainThreadHandler().removeCallbacks(mCancelLoading);
                    }
                });
                // Online: show and animate the loading view and restart the 60000 ms (60 s)
                // timeout; removing first keeps at most one timeout pending. Offline: hide it at
                // once and cancel any timeout.
                if (Utility.hasNetworkConnectivity()) {
                    loading.setVisibility(View.VISIBLE);
                    loading.startAnimation(anim);
                    Utils.getMainThreadHandler().removeCallbacks(mCancelLoading);
                    Utils.getMainThreadHandler().postDelayed(mCancelLoading, 60000);
                } else {
                    loading.setVisibility(View.GONE);
                    Utils.getMainThreadHandler().removeCallbacks(mCancelLoading);
                }
            }

            String text = null;
            final String WHERE_CLAUSE = "user_id = ? AND owner = ?";

            // The same two arguments are bound to both queries: user_id/owner for the contact
            // table and id/owner for the user table.
            String[] selectionArgs = { userId, myUserId_owner[1]};
            
            // These defaults are what the views below would use if no contact row is found; in
            // that case the contact section is skipped entirely.
            int is_favorite = 0; // "is_favorite"; //0 : not favorite 1 : favorite
            boolean is_me = false; // "is_me"; // 0 not me 1 : me

            int live_presence = 0; // "live_presence"; //presence
            int live_avatar_addr_type = 0; // "avatar_uri"; //avatar addr type
            boolean is_fb_contact = false;
            boolean is_blocked = false;
            String avatar_url = null;
            String profile_url = null;

            String displayed_name = "";
            boolean loaded_contact_infos = false;
            boolean loaded_user_infos = false;
            /*
             * Query data from contact table
             */
            Cursor cursor = mContentResolver.query(
                    ProviderConstants.CONTENT_URI_CONTACT,
                    new String[] { "is_favorite", "xmpp_mood", "is_me", "live_presence", "avatar_uri",
                            "xmpp_name", "name", "is_fb_contact", "is_blocked", "avatar_url", "profile_url" },
                    WHERE_CLAUSE, selectionArgs, null);
            try {
                // Only the first matching row is read; any further rows are ignored.
                if (cursor.moveToFirst()) {
                    Logging.print(cursor);
                    is_favorite = cursor.getInt(0);
                    text = cursor.getString(1);
                    // Being "me" needs both the id to match the current user and the stored is_me
                    // flag to be nonzero.
                    is_me = userId.equals(myUserId_owner[0]) && (cursor.getInt(2)) != 0;
                    live_presence = cursor.getInt(3);
                    live_avatar_addr_type = cursor.getInt(4);
                    displayed_name = cursor.getString(5);
                    is_fb_contact = (cursor.getInt(7)) != 0;
                    is_blocked = (cursor.getInt(8)) != 0;
                    avatar_url = cursor.getString(9);
                    profile_url = cursor.getString(10);
                    // The "name" column is only a fallback when xmpp_name is empty or null.
                    if (TextUtils.isEmpty(displayed_name)) {
                        displayed_name = cursor.getString(6);
                    }
                    loaded_contact_infos = true;
                } else {
                    Logging.e("could not load", userId, myUserId_owner[1]);
                }
            } finally {
                // Closing in finally releases the cursor even if one of the getters throws.
                cursor.close();
            }
            
            if (loaded_contact_infos) {
                {
                    TextView tv = (TextView)myView.findViewById(R.id.profile_category);
                    // Only the own profile replaces the category title; for other contacts the
                    // text from the layout stays.
                    if (is_me) {
                        tv.setText(R.string.profile_title_me);
                    }
                    tv.setVisibility(View.VISIBLE);
                }
                {
                    if (!TextUtils.isEmpty(displayed_name)) {
                        TextView tv = (TextView)myView.findViewById(R.id.display_name);
                        tv.setText(MessageParser.parseSmiley(getApplicationContext(), displayed_name));
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                ContactDivot avatar = (ContactDivot)myView.findViewById(R.id.avatar);
                avatar.bindToContact(userId, false, live_avatar_addr_type, live_presence,is_fb_contact ,is_blocked,avatar_url,profile_url);
                // The avatar only displays here; making it non-clickable stops taps from doing
                // anything.
                avatar.setClickable(false);
                // Own profile: show the mood editor and avatar gallery, whose clicks reach
                // onItemClick, and wire the OK button; OK gets its listener only in this branch.
                if (is_me) {
                    View editzone = findViewById(R.id.user_mood_editzone);
                    editzone.setVisibility(View.VISIBLE);
                    Gallery chooser = (Gallery)findViewById(R.id.avatar_choser);
                    chooser.setAdapter(new AvatarChooserAdapter(this, userId, live_avatar_addr_type));
                    chooser.setOnItemClickListener(this);
                    // mOrgMood is updated only for a non-empty stored mood, so with an empty one
                    // the OK button compares the edited text against "".
                    if (!TextUtils.isEmpty(text)) {
                        // set edit mood
                        mOrgMood = text;
                        mEditMood.setText(mOrgMood);
                        // Puts the cursor after the last character so typing continues the
                        // existing mood.
                        mEditMood.setSelection(mOrgMood.length());
                    }
                    btOk.setOnClickListener(this);
                    btDelete.setVisibility(View.GONE);
                } else {
                    // Other contacts: the delete button is shown and wired except when mFbContact
                    // is set; the avatar viewer replaces the chooser gallery.
                    if (mFbContact) {
                        btDelete.setVisibility(View.GONE);
                    } else {
                        btDelete.setOnClickListener(this);
                        btDelete.setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.avatar_viewer).setVisibility(View.VISIBLE);
                    findViewById(R.id.avatar_choser).setVisibility(View.GONE);
                    // Only the value 1 shows the favourite marker; any other value leaves it as
                    // the layout has it.
                    if (is_favorite == 1) {
                        ImageView imageFavorite = (ImageView)myView.findViewById(R.id.is_favorite);
                        imageFavorite.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(text)) {
                        TextView tv = (TextView)myView.findViewById(R.id.user_mood);
                        tv.setText(MessageParser.parseSmiley(getApplicationContext(), text));
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            }
                // This second query runs whether or not the contact row was found. Indexes below
                // follow the column order of WLMTables.TABLE_USER_OBJECT, and the trailing
                // comments name each column.
                cursor = mContentResolver.query(
                        ProviderConstants.CONTENT_URI_USER,
                        WLMTables.TABLE_USER_OBJECT, 
                        "id = ? AND owner = ?",
                        selectionArgs,
                        null);
                // With no user row, loaded_user_infos stays false and the result depends only on
                // the contact query.
                if (cursor.moveToFirst()) {

                    boolean display_info_category = false;
                    boolean display_phone_category = false;
                    boolean display_email_category = false;
                    boolean display_work_category = false;
                    boolean display_address_category = false;

                    {
                        // The nickname wins; otherwise first and last names are joined. First
                        // "Ann", last null gives "Ann"; first null, last "Lee" gives " Lee", which
                        // trim turns into "Lee" on display.
                        text = cursor.getString(4);// "nickname";
                        if (TextUtils.isEmpty(text)) {
                            String namePart = cursor.getString(2);// "first_name";
                            text = namePart != null ? namePart : "";
                            namePart = cursor.getString(3);// "last_name";
                            text = TextUtils.isEmpty(namePart) ? text : text + " " + namePart;
                        }
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.name_v);
                            tv.setText(text.trim());
                            myView.findViewById(R.id.name_r).setVisibility(View.VISIBLE);
                            display_info_category = true;
                        }
                    }
                    {
                        // manageAutoLink picks the click handler from the view's autoLinkMask,
                        // which comes from the layout, before the text is set.
                        text = cursor.getString(5); // "home_page";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.link_v);
                            manageAutoLink(tv);
                            tv.setText(text.trim());
                            myView.findViewById(R.id.link_r).setVisibility(View.VISIBLE);
                            display_info_category = true;
                        }
                    }
                    {
                        // A birthday is shown only when day, month and year are all positive. For
                        // 14, 3, 1985 the deprecated Date constructor gets year 85 and month 2,
                        // since it counts years from 1900 and months from zero.
                        int birthDay = cursor.getInt(6);
                        int birthMonth = cursor.getInt(7);
                        int birthYear = cursor.getInt(8);
                        text = "";
                        if ((birthDay > 0) && (birthMonth > 0) && (birthYear > 0)) {
                            try {
                                Date date = new Date(birthYear - 1900, birthMonth - 1, birthDay);
                               // The date is formatted with the system DATE_FORMAT setting; a null
                               // or invalid pattern makes SimpleDateFormat throw, which the catch
                               // turns into an empty text so the row stays hidden.
                               String timeFormat = Settings.System.getString(
                                        mContentResolver,
                                        Settings.System.DATE_FORMAT);
                               SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
                                text = sdf.format(date);
                                // "anniversary";
                            } catch (Exception e) {
                                text = "";
                            }
                            if (!TextUtils.isEmpty(text)) {
                                TextView tv = (TextView)myView.findViewById(R.id.anniversary_v);
                                tv.setText(text);
                                myView.findViewById(R.id.anniversary_r).setVisibility(View.VISIBLE);
                                display_info_category = true;
                            }
                        }
                    }

                    {
                        // Gender is shown exactly as stored, without trimming or translation.
                        text = cursor.getString(11);// "gender";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.gender_v);
                            tv.setText(text);
                            myView.findViewById(R.id.gender_r).setVisibility(View.VISIBLE);
                            display_info_category = true;
                        }
                    }
                    // A category header is shown only when at least one of its rows became
                    // visible; the same rule is used for email, address, phone and work below.
                    if (display_info_category) {
                        myView.findViewById(R.id.infos_category).setVisibility(View.VISIBLE);
                    }

                    // emails
                    {
                        // Each email row gets the link handling from manageAutoLink before its
                        // text is set, as for the home page.
                        text = cursor.getString(12);// "preferred_email";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.mail_preferred_v);
                            manageAutoLink(tv);
                            tv.setText(text);
                            myView.findViewById(R.id.mail_preferred_r).setVisibility(View.VISIBLE);
                            display_email_category = true;
                        }
                    }
                    {
                        text = cursor.getString(13);// "account_email";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.mail_account_v);
                            manageAutoLink(tv);
                            tv.setText(text);
                            myView.findViewById(R.id.mail_account_r).setVisibility(View.VISIBLE);
                            display_email_category = true;
                        }
                    }
                    {
                        text = cursor.getString(14);// "personal_email";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.mail_personnal_v);
                            manageAutoLink(tv);

                            tv.setText(text);
                            myView.findViewById(R.id.mail_personnal_r).setVisibility(View.VISIBLE);
                            display_email_category = true;
                        }
                    }
                    {
                        text = cursor.getString(15);// "business_email";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.mail_business_v);
                            manageAutoLink(tv);
                            tv.setText(text);
                            myView.findViewById(R.id.mail_business_r).setVisibility(View.VISIBLE);
                            display_email_category = true;
                        }
                    }
                    if (display_email_category) {
                        myView.findViewById(R.id.email_category).setVisibility(View.VISIBLE);
                    }

                    {
                        // Each non-empty part is trimmed and appended after one space, and the
                        // final trim removes the leading one. Street "1 Main St", city
                        // "Springfield" and country "US" give " 1 Main St Springfield US", shown
                        // as "1 Main St Springfield US".
                        StringBuilder buffer = new StringBuilder(200);
                        // personnal address
                        text = cursor.getString(18);// "personal_street";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(19);// "personal_building";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(20);// "personal_locality";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(21);// "personal_city";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(22);// "personal_postal_code";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(23);// "personal_country";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = buffer.toString();
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView
                                    .findViewById(R.id.personnal_address_business_v);
                            tv.setText(text.trim());
                            myView.findViewById(R.id.personnal_address_business_r).setVisibility(
                                    View.VISIBLE);
                            display_address_category = true;
                        }
                    }
                    {
                        // Built the same way as the personal address, from the work columns.
                        StringBuilder buffer = new StringBuilder(200);
                        // work adress
                        text = cursor.getString(24);// "work_street";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(25);// "work_building";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(26);// "work_locality";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(27);// "work_city";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = cursor.getString(28);// "work_postal_code";
                        if (!TextUtils.isEmpty(text)) {
                            text.trim();
                            buffer.append(" ").append(text);
                        }
                        text = cursor.getString(29);// "work_country";
                        if (!TextUtils.isEmpty(text)) {
                            buffer.append(" ").append(text.trim());
                        }
                        text = buffer.toString();
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.work_address_business_v);
                            tv.setText(text.trim());
                            myView.findViewById(R.id.work_address_business_r).setVisibility(
                                    View.VISIBLE);
                            display_address_category = true;
                        }
                    }
                    if (display_address_category) {
                        myView.findViewById(R.id.address_category).setVisibility(View.VISIBLE);
                    }

                    {
                        // phones
                        text = cursor.getString(30);// "personal_phone";
                        // Phone numbers are set as plain text; manageAutoLink is not called for
                        // them.
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.personnal_phone_v);
                            tv.setText(text);
                            myView.findViewById(R.id.personnal_phone_r).setVisibility(View.VISIBLE);
                            display_phone_category = true;
                        }
                    }
                    {
                        text = cursor.getString(31);// "work_phone";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.business_phone_v);
                            tv.setText(text);
                            myView.findViewById(R.id.business_phone_r).setVisibility(View.VISIBLE);
                            display_phone_category = true;
                        }
                    }
                    {
                        text = cursor.getString(32);// "cell";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.mobile_phone_v);
                            tv.setText(text);
                            myView.findViewById(R.id.mobile_phone_r).setVisibility(View.VISIBLE);
                            display_phone_category = true;
                        }
                    }
                    if (display_phone_category) {
                        myView.findViewById(R.id.phone_category).setVisibility(View.VISIBLE);
                    }

                    {
                        // work infos
                        text = cursor.getString(9);// "business_name";
                        // Employer and position are trimmed before display, like the name fields.
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.work_employer_v);
                            tv.setText(text.trim());
                            myView.findViewById(R.id.work_employer_r).setVisibility(View.VISIBLE);
                            display_work_category = true;
                        }
                    }
                    {
                        text = cursor.getString(10);// "business_title";
                        if (!TextUtils.isEmpty(text)) {
                            TextView tv = (TextView)myView.findViewById(R.id.work_position_v);
                            tv.setText(text.trim());
                            myView.findViewById(R.id.work_position_r).setVisibility(View.VISIBLE);
                            display_work_category = true;
                        }
                    }
                    if (display_work_category) {
                        myView.findViewById(R.id.work_category).setVisibility(View.VISIBLE);
                    }
                    // Set after all sections so that finding the row at all counts as loaded, even
                    // if every field in it was empty.
                    loaded_user_infos = true;
                }
                cursor.close();
                // Either query finding its row is enough for a true result.
                loaded = loaded_user_infos || loaded_contact_infos;
        }
        
        return loaded;
    }

    /**
     * Writes newMood into the current user's contact row and returns true when the provider
     * reports at least one updated row; only then does it start ACTION_POST_MOOD with the mood
     * under "message" and call ContactDivot.broadcast. A null own id or null mood returns false
     * without any write.
     */
    public final boolean updateMyMoodToDB(String newMood) {

        boolean changed = false;
        String myIds[] = OAuthSessionManager.getMyCurrentIds();
        if (myIds[0] != null && newMood != null) {
            ContentValues cValues = new ContentValues(1);
            cValues.put("xmpp_mood", newMood);
            // The selection binds myIds[0] to user_id and myIds[1] to owner, so this relies on
            // getMyCurrentIds returning the id first and the owner second.
            int updatedRows = mContentResolver.update(
                    ProviderConstants.CONTENT_URI_CONTACT,
                    cValues,
                    "user_id = ? AND ? = owner",
                    myIds
                    );
            if (updatedRows != 0) {
                changed = true;
            }
            if (changed) {
                Bundle extras = new Bundle(1);
                extras.putString("message", newMood);
                WlmRestService.startService(WlmRestService.ACTION_POST_MOOD, null, extras);
                Logging.i("Set a new mood to DB =", newMood, "for user=", 
                        myIds[0], " and SEND ACTION_BROADCAST_MYSTATUS from updateMoodToDB");
                ContactDivot.broadcast(true, null,null,null);
            } else {
                Logging.i("No change old mood equals new mood :", newMood);
            }
        }

        return changed;
    }

    /**
     * Opens web and e-mail links of the given view through our own handlers.
     */
    private final void manageAutoLink(final TextView tv) {
        // The handler depends only on the autoLinkMask from the layout; when both bits are set,
        // web handling wins over email. Links are made non-clickable so a tap reaches the view's
        // click listener, which opens the text through WebActivity.
        final int linkMask = tv.getAutoLinkMask();
        if ((linkMask & Linkify.WEB_URLS) != 0) {
            Logging.i("Web autolink");
            tv.setLinksClickable(false);
            tv.setOnClickListener(mOnLinkClickListener);
        } else if ((linkMask & Linkify.EMAIL_ADDRESSES) != 0) {
            tv.setLinksClickable(false);
            tv.setOnClickListener(mOnEmailClickListener);
        }
    }

    /**
     * The whole text of the tapped view is taken as the link; any exception while opening it ends
     * in a toast instead of a crash.
     */
    private final View.OnClickListener mOnLinkClickListener = new View.OnClickListener() {
        /** {@inheritDoc} */
        @Override
        public final void onClick(View v) {
            try {
                String link = ((TextView)v).getText().toString();
                Logging.i("opening", link);
                WebActivity.browse(ProfileActivity.this, link,mFbContact);
            } catch (Exception e) {
                Toast.makeText(ProfileActivity.this, "Link can't be displayed...", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The tapped text is inserted into the webview_url_mailto string resource and the result is
     * opened through WebActivity, with the same toast on failure.
     */
    private final View.OnClickListener mOnEmailClickListener = new View.OnClickListener() {
        /** {@inheritDoc} */
        @Override
        public final void onClick(View v) {
            try {
                String mailTo = ((TextView)v).getText().toString();
                Logging.i("mailto:", mailTo);
                WebActivity.browse(ProfileActivity.this, getString(R.string.webview_url_mailto, mailTo),mFbContact);
            } catch (Exception e) {
                Toast.makeText(ProfileActivity.this, "Email can't be displayed...", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**{@inheritDoc}
     */
    @Override
    public final void onClick(View v) {
        // The switch only handles the three button ids; any other view is ignored.
        if (v != null) {
            switch (v.getId()) {
                case R.id.vcard_bt_ok: {
                    String newMood = mEditMood.getText().toString();
                    Logging.i("setnewMood=", newMood);
                    // Nothing happens when the text equals the loaded mood, and the popup stays
                    // open. The comparison uses the untrimmed text, so "hi " against a stored "hi"
                    // counts as a change and is saved as "hi".
                    if (!mOrgMood.equals(newMood)) {
                        updateMyMoodToDB(newMood == null ? "" : newMood.trim());
                        mEditMood.hideInputMethod();
                        finish();
                    }
                }
                    break;
                // The confirmation dialog gets the shown display name when there is one, otherwise
                // only the user id.
                case R.id.vcard_bt_delete: {
                    TextView tv = (TextView)myView.findViewById(R.id.display_name);
                    if (TextUtils.isEmpty(tv.getText())) {
                        ContactManagementDialogFragment.show(ContactManagementDialogFragment.REMOVE,
                                mUserId, getSupportFragmentManager());
                    } else {
                        ContactManagementDialogFragment.show(ContactManagementDialogFragment.REMOVE,
                                mUserId, tv.getText().toString(), getSupportFragmentManager());
                    }
                }
                break;

                // The keyboard is hidden before finishing so it does not stay on screen over the
                // previous activity.
                case R.id.vcard_bt_cancel:
                    mEditMood.hideInputMethod();
                    finish();
                    break;
                default:
                    
                    break;
            }
        }
    }

   

    /**
     * Timeout armed for 60 s by loadProfileFromDb during a refresh. If the loading view is still
     * visible when it fires, it hides the view and shows the generic sync error. It is cancelled
     * when the animation ends, when offline and in onDestroy.
     */
    private final Runnable mCancelLoading = new Runnable() {

        @Override
        public final void run() {
            final View loading = findViewById(R.id.profile_loading);
            switch (loading.getVisibility()) {
                case View.VISIBLE:
                    runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            loading.setVisibility(View.GONE);
                            Toast.makeText(ProfileActivity.this,
                                    getString(R.string.sync_error_generic), Toast.LENGTH_LONG)
                                    .show();

                        }
                    });

                default:
                    break;
            }
        }
    };

    /**{@inheritDoc}
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View v, final int position, final long id) {
        // The toast appears for every gallery tap, before the chosen action runs.
        Toast.makeText(this, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        switch (position) {
            // Position 0 takes a camera photo, 1 opens an image picker, 2 does nothing, and any
            // other position asks for confirmation and then uploads the adapter's image for that
            // position.
            case 0:
            {
                // User wants to grab picture from camera.
                Intent choosePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes into the temp file instead of returning data, which is why
                // onActivityResult reads that file for this request code.
                choosePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(EXT_STORAGE_TEMPFILE));
                startActivityForResult(choosePictureIntent, ChatComposer.ACTIVITY_SELECT_TAKEPHOTO);
            }
                break;
            case 1: {
                Intent choosePictureIntent = new Intent(Intent.ACTION_PICK);
                choosePictureIntent.setType("image/*");

                startActivityForResult(choosePictureIntent, ChatComposer.ACTIVITY_SELECT_IMAGE);
            }
                break;
            case 2:
                // user choose default
                break;
            default: {
                // newAlertDialog supplies a themed builder where the API level allows it.
                AlertDialog.Builder builder = newAlertDialog();
                    builder.setIcon(0)
                            .setTitle(R.string.new_avatar)
                            .setMessage(R.string.new_avatar_upload_msg)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                /**{@inheritDoc}
                                 */
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // position is final so this listener can use it after
                                    // onItemClick has returned.
                                    Uri uri = AvatarChooserAdapter.getUriForPosition(position);
                                    WlmRestService.startService(WlmRestService.ACTION_POST_AVATAR,uri, new Bundle());
                                }
                            }).create().show();
                    
            }
                    break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected AlertDialog.Builder newAlertDialog() {
       // The constructor taking a theme only exists from API level 11, which @TargetApi declares;
       // Utils.IS_HONEYCOMB chooses between the themed and the plain builder.
       return Utils.IS_HONEYCOMB ? new  AlertDialog.Builder(this, R.style.DialogAlert_Light) : new  AlertDialog.Builder(this);
    }

    /**{@inheritDoc}
     */
    @Override
    public final void onLeftClick(final View v) {

    }

    /**{@inheritDoc}
     */
    @Override
    public final void onRightClick(View v) {
        // A tap on the right compound drawable of the mood field clears its text through
        // RichEditText.clear(true).
        mEditMood.clear(true);
    }

    /**{@inheritDoc}
     */
    @Override
    public final void onEditingText(final View v) {

    }

    /**
     * Process the returned Uri.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Only RESULT_OK is handled; any other result code, and an OK with an unknown request
        // code, falls through to super.
        switch (resultCode) {
            case RESULT_OK:

                switch (requestCode) {

                    case ChatComposer.ACTIVITY_SELECT_TAKEPHOTO: {

                        // The camera returned its image through EXTRA_OUTPUT, so the URI is
                        // rebuilt from the temp file and not read from the result intent.
                        Uri uri = Uri.fromFile(EXT_STORAGE_TEMPFILE);
                        cropImage(uri);
                        return;
                    }

                    case ChatComposer.ACTIVITY_SELECT_IMAGE: {
                        // The picker returns the chosen image's content URI as the result intent's
                        // data.
                        Uri uri = imageReturnedIntent.getData();
                        cropImage(uri);
                        return;
                    }

                    case ChatComposer.ACTIVITY_CROP_IMAGE: {
                        // The crop activity returns the bitmap under "data" because cropImage
                        // asked for "return-data". It is written as PNG into the temp file, where
                        // the quality value 100 has no effect since PNG is lossless, and then
                        // uploaded from there.
                        Bitmap bitmap = imageReturnedIntent.getParcelableExtra("data");
                        Logging.w(bitmap.getRowBytes(), bitmap.getHeight());
                        FileOutputStream formFileToUpload = null;
                        try {
                            formFileToUpload = new FileOutputStream(EXT_STORAGE_TEMPFILE);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, formFileToUpload);
                            WlmRestService.startService(WlmRestService.ACTION_POST_AVATAR,
                                    Uri.fromFile(EXT_STORAGE_TEMPFILE), new Bundle());
                        } catch (Exception e) {
                            Logging.printException(e);
                        } finally {
                            // closeQuietly accepts null and ignores errors, so a stream that
                            // failed to open is handled too.
                            IOUtils.closeQuietly(formFileToUpload);
                        }
                        return;
                    }
                }
            // Reached from the inner switch only for an unknown request code, because every known
            // one returns.
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Asks the platform crop activity for a square 96 by 96 image returned in the result intent;
     * without such an activity the image is uploaded as it is.
     */
    private final void cropImage(Uri imageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The type is always given as image/jpeg, whatever format the camera file or picked image
        // has.
        intent.setDataAndType(imageUri, "image/jpeg");
        intent.putExtra("return-data", true);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        try {
            startActivityForResult(intent, ChatComposer.ACTIVITY_CROP_IMAGE);
        } catch (ActivityNotFoundException e) {
            // no cropper available: upload the picture as it is
            WlmRestService.startService(WlmRestService.ACTION_POST_AVATAR,imageUri, new Bundle());
        }

    }
    
    /**
     * Fills the profile of a contact with mFbContact set from the extras alone: the "profile_url"
     * extra becomes a clickable link row, the info category is always shown, and the spinner is
     * hidden because no REST refresh is started for these contacts.
     */
    private final void showFacebookProfile(Bundle extras) {
        String profile_url = extras==null ? null :extras.getString("profile_url");
        if (!TextUtils.isEmpty(profile_url)) {
            TextView tv = (TextView)myView.findViewById(R.id.link_v);
            manageAutoLink(tv);
            tv.setText(profile_url);
            myView.findViewById(R.id.link_r).setVisibility(View.VISIBLE);
        }
        // The info header is shown even when no profile link was present.
        myView.findViewById(R.id.infos_category).setVisibility(View.VISIBLE);
        findViewById(R.id.profile_loading).setVisibility(View.GONE);
    }

}
