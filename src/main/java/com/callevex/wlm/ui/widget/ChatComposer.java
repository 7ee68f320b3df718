/*
 * Provides the chat compose bar: a rich text field, a send button and an attachment button that
 * write outgoing messages and start file pickers for one conversation. attachToConversation must
 * run first, because it sets the outgoing-message Uri and the per-chat columns that sendMessage
 * reuses from one shared ContentValues before inserting through the ContentResolver. A send with
 * blank text opens a quick-answer popup read from the quick-answer provider table, and that table
 * is seeded from a string array when the current owner and locale have no rows. The attachment
 * popup stores upload extras in static fields and then starts a picker or camera activity; the
 * host activity must pass the result to onGalleryActivityResult, which uploads the chosen Uri.
 * Text changes drive a Handler that broadcasts a composing chat state and, after six idle seconds,
 * an active one.
 */
package com.callevex.wlm.ui.widget;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.provider.MessengerProvider;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.ChatStateNotification;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.actions.QuickAction;
import com.callevex.wlm.ui.actions.QuickActionItem;
import com.callevex.wlm.ui.actions.QuickActionItemButton;
import com.callevex.wlm.ui.actions.QuickActionSeparator;
import com.callevex.wlm.ui.activity.QuickAnswerActivity;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utility;
import com.callevex.wlm.utilities.Utils;

import java.io.File;

/**
 * The hosting Context must be a FragmentActivity, or the cast in initLayout throws. It must also
 * implement SmileyController, because the compound-click callbacks cast the context to that
 * interface.
 */
public class ChatComposer extends RelativeLayout implements RichEditText.onCompoundClickListener,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, Handler.Callback {

    /**
     * Request codes run from 1 to 8, each one above the last, so ACTIVITY_SELECT_TAKEVIDEO is 1 +
     * 6 = 7. The same code goes to startActivityForResult, comes back through
     * onGalleryActivityResult and picks the extension in getDefaultExtension.
     */
    public static final int ACTIVITY_SELECT_IMAGE = 1;
    public static final int ACTIVITY_SELECT_TAKEPHOTO = ACTIVITY_SELECT_IMAGE + 1;
    public static final int ACTIVITY_SELECT_VIDEO = ACTIVITY_SELECT_IMAGE + 2;
    public static final int ACTIVITY_SELECT_MUSIC = ACTIVITY_SELECT_IMAGE + 3;
    public static final int ACTIVITY_SELECT_OTHER = ACTIVITY_SELECT_IMAGE + 4;
    public static final int ACTIVITY_CROP_IMAGE = ACTIVITY_SELECT_IMAGE + 5;
    public static final int ACTIVITY_SELECT_TAKEVIDEO = ACTIVITY_SELECT_IMAGE + 6;
    public static final int ACTIVITY_SELECT_RECORDAUDIO = ACTIVITY_SELECT_IMAGE + 7;
    /**
     * Sentinel id telling updateQuickAnswer to insert a new row instead of editing an existing
     * one; real ids come from the cursor's _id column.
     */
    protected static final int NEW_QUICK_MESSAGE = -1;

    /**
     * Shared by every outgoing message. attachToConversation writes five per-chat columns and
     * sendMessage overwrites four per-message columns on each send, which makes the nine entries
     * the capacity allows for.
     */
    private final ContentValues mContentValues = new ContentValues(9);
    /**
     * Set once by the first attachToConversation call and never cleared, so later calls only
     * re-attach when the chat id differs.
     */
    private boolean mIsAttached;
    /**
     * Stays null until attachToConversation runs; sendMessage inserts into this Uri.
     */
    private Uri mUriForOutgoingMessage;
    private long mConversationId;

    /**
     * The arguments of the last attach, kept so onSaveInstanceState can parcel them and a restore
     * can re-attach the same chat.
     */
    private Bundle mStateArguments;

    private FragmentActivity mContext;
    private RichEditText mEditTextView;
    private Button mSendButton;
    private View mFilesButton;
    private String[] mBuddiesList;
    private String mBuddyJid;
    /**
     * True when hosted by QuickAnswerActivity; the flag is passed to the field's clear call after
     * a send.
     */
    private boolean mQuickMode;
    private ContentResolver mContentResolver;
    /**
     * Language code of the current locale, for example "en". Quick answers are stored and queried
     * per locale and owner.
     */
    private String mLocale;
    private boolean mIsFbChat;

    /**
     * The file created by taking a picture or a video.
     */
    private static Uri sPhotoTakenUri;
    /**
     * Static so the extras outlive this view while another activity is in front. Every composer
     * instance shares it, so the last prepareUploadExtras call wins. It is consumed and cleared by
     * onGalleryActivityResult.
     */
    private static Bundle sUploadExtras;

    /**
     * Resolved once at class load; getStorageDirectory also creates the folder. Captured photos
     * and videos are written here.
     */
    public static final File SDCARD_IMAGES;
    static {
        SDCARD_IMAGES = getStorageDirectory(Utils.IS_FROYO ? Environment.DIRECTORY_DCIM : "DCIM");
    }

    /**
     * Uses this view as its callback, so chat-state messages end up in handleMessage on the thread
     * that built the view.
     */
    private final transient Handler mHandler = new Handler(this);
    /**
     * Message codes for the handler: sActive triggers the active broadcast and sComposing the
     * composing broadcast.
     */
    private static final int sActive = 1, sComposing = 2;

    public ChatComposer(Context context) {
        super(context);
        initLayout();
    }

    public ChatComposer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * Runs from both constructors. It fails with a ClassCastException unless the context is a
     * FragmentActivity. inflate adds the toolbar layout's children under this RelativeLayout.
     */
    private final void initLayout() {

        mContext = (FragmentActivity) getContext();
        mLocale = mContext.getResources().getConfiguration().locale.getLanguage();

        inflate(mContext, R.layout.toolbar_chat_compose, this);
        mContentResolver = mContext.getContentResolver();

        // Quick mode depends only on the host activity's class.
        mQuickMode = (mContext instanceof QuickAnswerActivity);
    }

    public final EditText getEditText() {
        return mEditTextView;
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        // Wires the field's three listeners to this view: compound clicks go to the smiley picker,
        // text changes to the send label and typing notices, and editor actions to the
        // Enter-to-send path.
        mEditTextView = (RichEditText) findViewById(R.id.compose_field);
        mEditTextView.setCompoundClickListener(this);
        mEditTextView.addTextChangedListener(this);
        mEditTextView.setOnEditorActionListener(this);

        mSendButton = (Button) findViewById(R.id.compose_send);
        mSendButton.setOnClickListener(this);

        mFilesButton = findViewById(R.id.compose_files);
        mFilesButton.setOnClickListener(this);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The label matches what a click will do. Text with at least one non-whitespace character
     * shows the send label; empty or blank text shows the quick-answer label, just as onClick
     * opens the quick-answer popup when trimmed text is empty.
     */
    @Override
    public final void afterTextChanged(Editable s) {
        // Looked up again here in case text changes before onFinishInflate has stored the button.
        if (mSendButton == null) {
            mSendButton = (Button) findViewById(R.id.compose_send);
        }

        if (mSendButton != null) {
            mSendButton.setText(!TextUtils.isEmpty(s) && TextUtils.getTrimmedLength(s) != 0
                    ? R.string.conversation_compose_send_button
                    : R.string.conversation_compose_quick_answer);
        }

        /**
         * Handle is typing notification in the chat screen
         */
        if (!mHandler.hasMessages(sActive)) {
            // No pending active notice means a new typing burst, so composing is broadcast, and
            // handleMessage then schedules active six seconds later. For example, a key at 0 s
            // sends composing with active due at 6 s; a key at 2 s moves active to 8 s; if no more
            // keys come, active fires at 8 s.
            mHandler.sendEmptyMessage(sComposing);
        } else {
            // A burst is already running, so no new composing notice is sent; the active notice is
            // only pushed six seconds past this keystroke.
            mHandler.removeMessages(sActive);
            mHandler.sendEmptyMessageDelayed(sActive, 1000 * 6);
        }
    }

    public final void attachToConversation(final Bundle args) {
        // Only the first call for a conversation takes effect. Later calls for the same chat,
        // including the one from onRestoreInstanceState, are ignored. args must be non-null and
        // hold a non-empty "buddy" array, because element 0 becomes the JID.
        if (!mIsAttached || mConversationId != args.getLong("chat_id")) {
            mIsAttached = true;
            Logging.i("attached to", args.toString());
            mConversationId = args.getLong("chat_id");

            mBuddiesList = args.getStringArray("buddy");
            mIsFbChat = args.getBoolean( "is_fb_contact", false );
            
            // The JID comes from the first buddy only, built with the Facebook helper for Facebook
            // contacts and with the plain XMPP helper otherwise.
            mBuddyJid = !mIsFbChat ? XmppUtils.makeXmppJid(mBuddiesList[0]) : XmppUtils.makeXmppFbJid(mBuddiesList[0]);
            mUriForOutgoingMessage = MessengerProvider.getUriForOutgoingMessage(mConversationId);
            
            // These columns are fixed for the conversation: each stored row belongs to this chat
            // and buddy, is marked outgoing and already read, and starts with out_sent false.
            mContentValues.put( "chat_id", mConversationId );
            mContentValues.put( "buddy", mBuddyJid );
            mContentValues.put( "incoming", false );
            mContentValues.put( "in_read", true );
            mContentValues.put( "out_sent", false );

            // Kept as given, so onSaveInstanceState later parcels this same bundle.
            mStateArguments = args;
        }
    }

    /**
     * The field's left compound drawable toggles the host's smiley picker, and the Facebook flag
     * is passed along to it.
     */
    @Override
    public final void onLeftClick(final View v) {
        ((SmileyController) mContext).onToggleSmileyPicker( mIsFbChat );
    }

    @Override
    public final void onRightClick(View v) {
    }

    /**
     * Any editing in the field asks the host to hide the smiley picker, with forced set to false.
     */
    @Override
    public void onEditingText(View v) {
        ((SmileyController) mContext).onHideSmileyPicker( false );
    }

    /**
     * Fills the per-message columns on top of what attachToConversation stored, so it relies on
     * mUriForOutgoingMessage and the chat columns having been set. Each call overwrites the
     * previous message's body and timestamp in the shared ContentValues.
     */
    private final void sendMessage(String replyTxt, String owner) {
        mContentValues.put( "type", XMPPLiveClient.MessageType.chat.ordinal() );
        mContentValues.put( "body", replyTxt );
        mContentValues.put( "timestamp", System.currentTimeMillis() );
        // Facebook chats take the owner from the Facebook session store; other chats use the OAuth
        // owner that the click handler passed in.
        mContentValues.put( "owner", mIsFbChat ? SessionStore.getOwner( mContext ) : owner );
        mContentResolver.insert( mUriForOutgoingMessage, mContentValues );
    }

    /**
     * Closes the popup and opens a dialog for one quick answer. ID is NEW_QUICK_MESSAGE when
     * adding and a row id when editing, and quickAnswerStr is the current text or null. Cancel and
     * the negative button bring back the same popup; the positive button saves and then builds a
     * fresh popup.
     */
    private final void updateQuickAnswer(final int ID, final String quickAnswerStr, final QuickAction quickActionObj, final String owner) {

        quickActionObj.dismiss();
        final RichEditText editQuickAnswer = new RichEditText(mContext);
        if (quickAnswerStr != null) {
            editQuickAnswer.append(quickAnswerStr);
        }
        // The delete icon on the right clears the dialog's field through the anonymous listener's
        // onRightClick.
        editQuickAnswer.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_input_delete, 0);
        editQuickAnswer.setCompoundClickListener(new RichEditText.onCompoundClickListener() {
            @Override
            public final void onRightClick(View v) {
                editQuickAnswer.clear(true);
            }

            @Override
            public final void onLeftClick(View v) {
            }

            @Override
            public void onEditingText(View v) {
            }
        });
        // Decides the positive button label and whether a non-empty result is inserted or updated.
        final boolean adding = (ID == NEW_QUICK_MESSAGE);
        new AlertDialog.Builder(mContext).setView(editQuickAnswer)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        UIUtils.hidesoftKeyboard(editQuickAnswer);
                        quickActionObj.show();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        UIUtils.hidesoftKeyboard(editQuickAnswer);
                        quickActionObj.show();
                    }
                }).setPositiveButton(adding ? R.string.conversation_quickresponse_add_popup : R.string.conversation_quickresponse_update_popup,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int whichButton) {
                                final Editable value = editQuickAnswer.getText();
                                if (value != null) {
                                    final String newText = value.toString().trim();
                                    // Unchanged text writes nothing. When adding, quickAnswerStr
                                    // is null, so equals is false for any text and the save path
                                    // runs.
                                    if (!newText.equals(quickAnswerStr)) {
                                        // Non-empty text is stored. Empty text deletes the row
                                        // when editing, so clearing an answer removes it, and does
                                        // nothing when adding.
                                        if (newText.length() > 0) {
                                            final ContentValues values = new ContentValues(1);
                                            values.put( "qa", newText );
                                            if (adding) {
                                                values.put( "owner", owner );
                                                values.put( "locale", mLocale );
                                                mContentResolver.insert( ProviderConstants.CONTENT_URI_QUICK_ANSWER, values );
                                            } else { // update
                                                // Matching on both _id and owner limits the change
                                                // to the current owner's row.
                                                mContentResolver.update( ProviderConstants.CONTENT_URI_QUICK_ANSWER, values, "_id = ? AND owner= ?", new String[]{String.valueOf(ID), owner} );
                                            }
                                        } else {
                                            if (!adding) {
                                                mContentResolver.delete( ProviderConstants.CONTENT_URI_QUICK_ANSWER, "_id = ? AND owner= ?", new String[]{String.valueOf(ID), owner} );
                                            }
                                        }

                                    }
                                }
                                UIUtils.hidesoftKeyboard(editQuickAnswer);
                                dialog.dismiss();
                                // Queries again instead of showing the old popup, so the list
                                // shows the row just added, changed or deleted, anchored on the
                                // send button.
                                showQuickAnswerPopup(mSendButton, owner);
                            }
                        }).create().show();
    }

    /**
     * Lists the owner's quick answers for the current locale. The first item adds a new answer and
     * a separator follows. Each stored answer gets an item with two runnables: one sends the text
     * as a message, the other opens it for editing.
     */
    private final void showQuickAnswerPopup(final View v, final String owner) {
        final Cursor quickAnswerCursor = mContentResolver.query(ProviderConstants.CONTENT_URI_QUICK_ANSWER, new String[]{"_id", "qa"}, "locale= ? AND owner= ?", new String[]{mLocale, owner}, null);
        if (quickAnswerCursor.getCount() > 0) {
            final QuickAction quickAction = new QuickAction(v);
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    updateQuickAnswer(NEW_QUICK_MESSAGE, null, quickAction, owner);
                }
            };

            // The add item passes the same runnable for both of its actions, so either one opens
            // the add dialog.
            quickAction.addActionItem( new QuickActionItemButton( mContext.getString( R.string.conversation_quickresponse_add ), R.drawable.ic_menu_add, r, r ) );
            quickAction.addActionItem(new QuickActionSeparator());

            while (quickAnswerCursor.moveToNext()) {
                final int quickMessageID = quickAnswerCursor.getInt(0);
                final String quickMessageText = quickAnswerCursor.getString(1);
                // Rows whose text is null get no item.
                if (quickMessageText != null) {
                    quickAction.addActionItem(new QuickActionItemButton(
                            quickMessageText, R.drawable.ic_menu_edit_small, new Runnable() {
                                @Override
                                public final void run() {
                                    sendMessage(quickMessageText, owner);
                                }
                            }, new Runnable() {
                                @Override
                                public final void run() {
                                    updateQuickAnswer(quickMessageID, quickMessageText, quickAction, owner);
                                }
                            }));
                }
            }
            quickAnswerCursor.close();
            quickAction.show();
        } else {
            quickAnswerCursor.close();
            // no quick answers stored yet: seed the predefined ones and show again
            final String[] qa_array = getResources().getStringArray(R.array.predefined_quick_answer);
            final int count = qa_array.length;
            if(count > 0){
                ContentValues[] dbOperationsQA = new ContentValues[count];
                for( int i = 0; i < count; i++ ){
                    ContentValues cv = new ContentValues( 3 );
                    cv.put( "qa", qa_array[i] );
                    cv.put( "owner", owner );
                    cv.put( "locale", mLocale );
                    dbOperationsQA[i] = cv;
                }
                mContentResolver.bulkInsert( ProviderConstants.CONTENT_URI_QUICK_ANSWER, dbOperationsQA );
                // Calls itself once more so the popup is built from the rows just seeded. For
                // example, a predefined array of three strings inserts three rows for this owner
                // and locale, and the second call lists them. An empty array shows nothing.
                showQuickAnswerPopup(v, owner);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // With no OAuth owner, both buttons ignore clicks entirely, so nothing is sent and no
        // popup opens.
        final String owner = OAuthSessionManager.getOwner();
        
        if (owner != null) {

            switch (v.getId()) {
                case R.id.compose_send: {
                    final Editable editable = mEditTextView.getText();
                    final String replyTxt = editable.toString().trim(); 
                    // The field is cleared before the insert, and the trimmed text is what gets
                    // stored.
                    if (replyTxt.length() > 0) {
                        mEditTextView.clear(mQuickMode);
                        sendMessage(replyTxt, owner);
                    } else {
                        showQuickAnswerPopup(v, owner);
                    }

                    // Dropping both message kinds means no composing or active notice is broadcast
                    // after a send, including one queued by text changes during this step.
                    mHandler.removeMessages(sActive);
                    mHandler.removeMessages(sComposing);
                    
                    break;
                }

                case R.id.compose_files: {
                    // Hides the keyboard so the attachment popup is not covered. Every item calls
                    // prepareUploadExtras before starting its activity, so the result can be tied
                    // to this chat.
                    mEditTextView.hideInputMethod();
                    final QuickAction quickAction = new QuickAction(v);
                    quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.sendfiles_images), R.drawable.ic_attach_picture, new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        final Intent intentToOpenGallery = new Intent(Intent.ACTION_PICK);
                                        intentToOpenGallery.setType("image/*");
                                        prepareUploadExtras();
                                        mContext.startActivityForResult(intentToOpenGallery, ACTIVITY_SELECT_IMAGE);
                                    } catch (Exception ex) {
                                        Logging.printException(ex);
                                    }
                                }
                            }));

                    quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.sendfiles_takePhoto), R.drawable.ic_attach_capture_picture, new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // With external storage unmounted, the camera starts
                                        // without an output file and without a request code, so no
                                        // result reaches onGalleryActivityResult.
                                        if (!Utils.isExternalStorageMounted()) {
                                            prepareUploadExtras();
                                            mContext.startActivity(intent);
                                        } else {
                                            // The output file is created up front and its Uri kept
                                            // statically, because onGalleryActivityResult falls
                                            // back to it when the camera returns no data Uri.
                                            sPhotoTakenUri = Uri.fromFile(Utils.createUniqueFile(SDCARD_IMAGES, Utils.createFileNameOnDate(Utils.MEDIA_TYPE_IMAGE, "jpg")));
                                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, sPhotoTakenUri);
                                            prepareUploadExtras();
                                            mContext.startActivityForResult(intent, ACTIVITY_SELECT_TAKEPHOTO);
                                        }
                                    } catch (Exception ex) {
                                        Logging.printException(ex);
                                    }
                                }
                            }));

                    quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.sendfiles_videos), R.drawable.ic_attach_video, new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                final Intent intentToOpenGallery = new Intent(Intent.ACTION_PICK);
                                intentToOpenGallery.setType("video/*");
                                prepareUploadExtras();
                                mContext.startActivityForResult(intentToOpenGallery, ACTIVITY_SELECT_VIDEO);
                            } catch (Exception ex) {
                                Logging.printException(ex);
                            }
                        }
                    }));

                    quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.sendfiles_takeVideo), R.drawable.ic_attach_capture_video, new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                if (!Utils.isExternalStorageMounted()) {
                                    prepareUploadExtras();
                                    mContext.startActivity(intent);
                                } else {
                                    sPhotoTakenUri = Uri.fromFile(Utils.createUniqueFile(SDCARD_IMAGES, Utils.createFileNameOnDate(Utils.MEDIA_TYPE_VIDEO, "mp4")));
                                    // A video quality of 0 asks the camera for low quality, which
                                    // fits the size and duration limits set below.
                                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, sPhotoTakenUri);
                                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5 * 1024 * 1024); // 5Mb
                                                                                                   // size
                                                                                                   // limit
                                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60 * 1000); // 60sec
                                                                                                 // time
                                                                                                 // limit
                                    prepareUploadExtras();
                                    mContext.startActivityForResult(intent, ACTIVITY_SELECT_TAKEVIDEO);
                                }
                            } catch (Exception ex) {
                                Logging.printException(ex);
                            }
                        }
                    }));
                    // The generic file picker is offered only for non-Facebook chats.
                    if (!mIsFbChat) {
                        quickAction.addActionItem(new QuickActionItem(WlmApplication.getStr(R.string.sendfiles_other), R.drawable.ic_quickaction_gallery_other, new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            final Intent intentToOpenFileBrowser = new Intent(Intent.ACTION_GET_CONTENT);
                                            intentToOpenFileBrowser.setType("application/*");
                                            intentToOpenFileBrowser.addCategory(Intent.CATEGORY_DEFAULT);
                                            prepareUploadExtras();
                                            mContext.startActivityForResult(intentToOpenFileBrowser, ACTIVITY_SELECT_OTHER);
                                        } catch (Exception ex) {
                                            Logging.printException(ex);
                                        }
                                    }
                                }));
                    }
                    quickAction.show();
                }
                    break;
            }
        }
    }

    /**
     * The host activity must forward its activity result here. The Uri comes from the result
     * intent; for the two camera codes it falls back to the file created before capture. For
     * example, a TAKEPHOTO result with null data uploads the DCIM file stored in sPhotoTakenUri.
     */
    public final void onGalleryActivityResult(final int requestCode, final Intent data) {
        Uri uri = null;
        if (data != null) {
            uri = data.getData();
        }

        switch (requestCode) {
            case ACTIVITY_SELECT_TAKEVIDEO:
            case ACTIVITY_SELECT_TAKEPHOTO:
                uri = (uri != null) ? uri : sPhotoTakenUri;
                // Cleared on every camera result, used or not, so a stale capture file is never
                // reused.
                sPhotoTakenUri = null;
                break;
        }
        // With no Uri, nothing is uploaded and the extras stay until the next prepareUploadExtras
        // call replaces them.
        if (uri != null) {
            Logging.i("got", uri.toString());
            Utils.uploadFile( mContext, requestCode, uri, sUploadExtras );
            // Extras are consumed once, so a later result without its own prepare call uploads
            // with null extras.
            sUploadExtras = null;
        }
    }

    /**
     * Stores the chat id as a string and all buddies joined into one string for Utils.uploadFile.
     */
    private void prepareUploadExtras() {
        sUploadExtras = new Bundle(2);
        sUploadExtras.putString("chat_id", String.valueOf(mConversationId));
        sUploadExtras.putString("buddy", DbUtils.joinBuddies(mBuddiesList));
    }

    public static String getDefaultExtension(final int type) {
        final String ext;
        // The case labels are the ACTIVITY_* request codes: image and photo give jpg, video gives
        // avi, music gives mp3, recorded audio gives 3gpp, and taken video gives mp4. Everything
        // else, including other files and crop, falls to pdf.
        switch (type) {
            case ACTIVITY_SELECT_IMAGE:
            case ACTIVITY_SELECT_TAKEPHOTO:
                ext = ".jpg";
                break;
            case ACTIVITY_SELECT_VIDEO:
                ext = ".avi";
                break;
            case ACTIVITY_SELECT_MUSIC:
                ext = ".mp3";
                break;
            case ACTIVITY_SELECT_RECORDAUDIO:
                ext = ".3gpp";
                break;
            case ACTIVITY_SELECT_TAKEVIDEO:
                ext = ".mp4";
                break;
            default:
                ext = ".pdf";
                break;
        }
        return ext;
    }

    public final static File getStorageDirectory(final String storageType) {
        // Froyo and later use the public-directory API; older builds use a folder of that name
        // under the external storage root. The File is returned whether or not mkdirs created it.
        final File storageDir = Utils.IS_FROYO ? Environment.getExternalStoragePublicDirectory(storageType) : new File(Environment.getExternalStorageDirectory(), storageType);
        storageDir.mkdirs();
        return storageDir;
    }

    /**
     * Tries the content file name first. Only if that is null or empty does it query the
     * MediaStore DATA column and take the first row. A null cursor or no rows leaves the first
     * result, which may be null or empty.
     */
    public final static String getRealPathFromURI(final Uri contentUri) {
        String realname = Utility.getContentFileName(WlmApplication.getInstance(), contentUri);
        if (TextUtils.isEmpty(realname)) {
            final ContentResolver resolver = WlmApplication.getResolver();
            final Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        realname = cursor.getString(0);
                    }
                } finally {
                    // The finally block closes the cursor even if reading the column throws.
                    cursor.close();
                }
            }
        }
        return realname;
    }

    /**
     * Contract the host activity must implement. This view calls only onToggleSmileyPicker and
     * onHideSmileyPicker, casting its context each time.
     */
    public static interface SmileyController {
        boolean isSmileyPickerVisible();

        void onHideSmileyPicker(boolean forced);

        void onToggleSmileyPicker( boolean fb );

        ChatComposer getFocusedComposer();

    }

    @Override
    public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
        // Only an Enter key-down event sends. IME actions arrive with a null event or another key
        // and return false, so the field handles them itself.
        if( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mSendButton == null) {
                mSendButton = (Button) findViewById(R.id.compose_send);
            }
            
            // Clicking the button sends through onClick, with the same owner check and the
            // quick-answer popup for blank text.
            mSendButton.performClick();
            return true;
        }
        return false;
    }
    /**
     * For retaining information between restarts
     */
    @Override
    protected final Parcelable onSaveInstanceState() {
        // mStateArguments is null when the view was never attached; onRestoreInstanceState then
        // skips re-attaching.
        final Parcelable superState = super.onSaveInstanceState();
        Logging.v("Saving state", mStateArguments);
        return new SavedState(superState, mStateArguments);
    }

    @Override
    protected final void onRestoreInstanceState(final Parcelable state) {
        // Only states built by onSaveInstanceState are unwrapped; any other Parcelable goes
        // straight to the base class.
        if (state instanceof SavedState) {
            final SavedState outerState = (SavedState) state;
            super.onRestoreInstanceState(outerState.getSuperState());
            if (outerState.mCurrentState != null) {
                // Re-attaches with the saved arguments. attachToConversation ignores a second call
                // for the chat already attached, so this changes nothing when the view kept its
                // state.
                attachToConversation(outerState.mCurrentState);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Adds the attach arguments to the View's own saved state so the conversation survives process
     * or activity recreation.
     */
    private static class SavedState extends BaseSavedState {
        public final Bundle mCurrentState;

        SavedState(final Parcelable superState, final Bundle bundle) {
            super(superState);
            mCurrentState = bundle;
        }

        private SavedState(final Parcel in) {
            super(in);
            // The bundle is read after the base fields, the same order writeToParcel writes them.
            mCurrentState = in.readBundle();
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeBundle(mCurrentState);
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild SavedState from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Sends the chat-state broadcast, using the Facebook or WLM action for this chat and
     * addressing it to mBuddyJid. Returning false lets the Handler's own handleMessage run too.
     */
    @Override
    public final boolean handleMessage(final Message msg) {
        final Intent intent;
        switch (msg.what) {
            case sActive: // active
                // The active broadcast carries no chat_state extra, only the recipient JID.
                intent = new Intent( mIsFbChat ? "com.callevex.wlm.intent.action.FB_CHAT_STATE_NOTIFICATIONS" : "com.callevex.wlm.intent.action.WLM_CHAT_STATE_NOTIFICATIONS" );
                intent.putExtra( "chat_to", mBuddyJid );
                getContext().sendBroadcast(intent);
                break;
                
            case sComposing: // composing
                intent = new Intent( mIsFbChat ? "com.callevex.wlm.intent.action.FB_CHAT_STATE_NOTIFICATIONS" : "com.callevex.wlm.intent.action.WLM_CHAT_STATE_NOTIFICATIONS" );
                intent.putExtra( "chat_to", mBuddyJid );
                // The composing state is sent as the ordinal of the composing enum value.
                intent.putExtra( "chat_state", ChatStateNotification.Type.composing.ordinal() );
                getContext().sendBroadcast(intent);

                // Schedules the active notice that afterTextChanged keeps pushing back while
                // typing goes on.
                mHandler.sendEmptyMessageDelayed(sActive, 1000 * 6); // -> active
                break;
        }
        // Clears any duplicates of the message just handled. If two keys come in before the first
        // composing message runs, both queue sComposing, and this removes the second so only one
        // composing broadcast goes out.
        mHandler.removeMessages(msg.what);
        return false;
    }

}
