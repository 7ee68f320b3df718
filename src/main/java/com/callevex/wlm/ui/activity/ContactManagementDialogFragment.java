/*
 * Shows one of three confirmation dialogs for roster changes: adding a contact by a typed address,
 * removing a contact, or answering an incoming subscription request. The user's choice is reported
 * as a CONTACT_SUBSCRIPTION broadcast carrying the address and an action code. The static show
 * methods pack the action, plus an optional name and address, into the arguments. onCreateDialog
 * reads the action into mAction and builds the matching dialog, and onClick later uses mAction to
 * pick the broadcast. For the add dialog the fragment also watches the text field, enabling the
 * positive button and accepting the keyboard's send action only when the text matches the address
 * pattern.
 */
package com.callevex.wlm.ui.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.smiley.MessageParser;
import com.callevex.wlm.ui.widget.RichEditText;
import com.callevex.wlm.utilities.DisplayToast;
import com.callevex.wlm.utilities.Utils;

import org.jivesoftware.smack.util.StringUtils;

public final class ContactManagementDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * The action codes are distinct powers of two. Only ADD, REMOVE and SUBSCRIBE open a dialog,
     * while UNSUBSCRIBE is only sent out when a subscription request is declined.
     */
    public static final transient int UNKNOWN = 0;
    public static final transient int ADD = 1;
    public static final transient int REMOVE = 2;
    public static final transient int SUBSCRIBE = 4;
    public static final transient int UNSUBSCRIBE = 8;

    public static final transient String KEY_EXTRA_CONTACT_ADDRESS = "extra_contact_address";
    public static final transient String KEY_EXTRA_CONTACT_NAME = "extra_contact_name";
    public static final transient String KEY_EXTRA_CONTACT_SUBSCRIPTION
            = "extra_contact_subscription";

    private static final transient String EMAIL_ADDRESS_PATTERN = "[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}"
            + "\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

    public static void show(final int action, final FragmentManager fragmentManager) {
        show(action, null, fragmentManager);
    }

    public static void show(final int action, final String address,
            final FragmentManager fragmentManager) {
        show(action, address, null, fragmentManager);
    }

    /**
     * A null or empty name or address is left out of the arguments, so the dialogs read it back as
     * null, while the action is always stored. The fragment is shown without a tag.
     */
    public static void show(final int action, final String address, final String name,
            final FragmentManager fragmentManager) {
        Bundle args = new Bundle(3);
        if (!TextUtils.isEmpty(name)) {
            args.putString(KEY_EXTRA_CONTACT_NAME, name);
        }
        if (!TextUtils.isEmpty(address)) {
            args.putString(KEY_EXTRA_CONTACT_ADDRESS, address);
        }
        args.putInt(KEY_EXTRA_CONTACT_SUBSCRIPTION, action);
        ContactManagementDialogFragment instance = new ContactManagementDialogFragment();
        instance.setArguments(args);
        instance.show(fragmentManager, null);
    }

    private transient View mPositiveBtn = null;
    private transient RichEditText mEdit = null;
    private transient int mAction = UNKNOWN;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Without arguments the action is UNKNOWN. For UNKNOWN or any other unlisted code no
        // dialog is built and null is returned.
        mAction = getArguments() == null ? UNKNOWN
                : getArguments().getInt(KEY_EXTRA_CONTACT_SUBSCRIPTION);
        AlertDialog dialog = null;
        switch (mAction) {
            case ADD:
                dialog = showAddContact();
                break;
            case REMOVE:
                dialog = showRemoveContact();
                break;
            case SUBSCRIBE:
                dialog = showAcceptContact();
                break;
            default:
                break;
        }
        return dialog;
    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface
     * , int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                switch (mAction) {
                    case ADD: {
                        // The pattern is not rechecked here, because the positive button is only
                        // enabled by afterTextChanged while the text matches.
                        Editable address = mEdit.getText();
                        if (!TextUtils.isEmpty(address)) {
                            // An address already in the roster only produces a toast posted to the
                            // main thread, and no broadcast is sent.
                            if (DbUtils.isUserInRosterList(address.toString())) {
                                Utils.getMainThreadHandler().post(new DisplayToast(WlmApplication
                                        .getStr(R.string.friends_request_exists), null,
                                        WlmApplication.getInstance()));
                            } else {
                                Intent intent = new Intent(
                                        "com.callevex.wlm.intent.action.CONTACT_SUBSCRIPTION");
                                intent.putExtra(KEY_EXTRA_CONTACT_ADDRESS, address.toString());
                                intent.putExtra(KEY_EXTRA_CONTACT_SUBSCRIPTION, ADD);
                                getActivity().sendBroadcast(intent);
                            }
                        }
                    }
                        break;
                    case REMOVE: {
                        String address = getArguments().getString(KEY_EXTRA_CONTACT_ADDRESS);
                        if (!TextUtils.isEmpty(address)) {
                            Intent intent = new Intent("com.callevex.wlm.intent.action.CONTACT_SUBSCRIPTION");
                            // The stored address is passed through XmppUtils.makeXmppJid before
                            // broadcasting, and the host activity is finished afterwards. When no
                            // address was given, nothing is sent and the activity stays open.
                            intent.putExtra(KEY_EXTRA_CONTACT_ADDRESS,
                                    XmppUtils.makeXmppJid(address));
                            intent.putExtra(KEY_EXTRA_CONTACT_SUBSCRIPTION, REMOVE);
                            getActivity().sendBroadcast(intent);
                            getActivity().finish();
                        }
                    }
                        break;
                    case SUBSCRIBE: {
                        // Accepting a request sends SUBSCRIBE with the address exactly as stored,
                        // while declining under the negative button sends UNSUBSCRIBE for the same
                        // address.
                        String address = getArguments().getString(KEY_EXTRA_CONTACT_ADDRESS);
                        if (!TextUtils.isEmpty(address)) {
                            Intent intent = new Intent("com.callevex.wlm.intent.action.CONTACT_SUBSCRIPTION");
                            intent.putExtra(KEY_EXTRA_CONTACT_ADDRESS, address);
                            intent.putExtra(KEY_EXTRA_CONTACT_SUBSCRIPTION, SUBSCRIBE);
                            getActivity().sendBroadcast(intent);
                        }
                    }
                        break;
                    default:
                        break;
                }
                break;
            // Cancel on the add and remove dialogs sends nothing and only falls through to the
            // dismissal below.
            case AlertDialog.BUTTON_NEGATIVE:
                switch (mAction) {
                    case SUBSCRIBE: {
                        String address = getArguments().getString(KEY_EXTRA_CONTACT_ADDRESS);
                        if (!TextUtils.isEmpty(address)) {
                            Intent intent = new Intent("com.callevex.wlm.intent.action.CONTACT_SUBSCRIPTION");
                            intent.putExtra(KEY_EXTRA_CONTACT_ADDRESS, address);
                            intent.putExtra(KEY_EXTRA_CONTACT_SUBSCRIPTION, UNSUBSCRIBE);
                            getActivity().sendBroadcast(intent);
                        }
                    }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // mEdit exists only for the add dialog, and for every button the keyboard is hidden before
        // dismissing.
        if (mEdit != null) {
            mEdit.hideInputMethod();
        }
        dismiss();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView,
     * int, android.view.KeyEvent)
     */
    @Override
    public final boolean onEditorAction(final TextView v, final int actionId,
            final KeyEvent event) {
        boolean handled = false;
        switch (actionId) {
            // Send and Done are treated alike. The text must be non-empty, not just whitespace,
            // and match the address pattern before an ADD broadcast is sent and the dialog
            // dismissed.
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_DONE: {
                Editable address = mEdit.getText();
                if (!TextUtils.isEmpty(address) && 0 != TextUtils.getTrimmedLength(address)
                        && address.toString().matches(EMAIL_ADDRESS_PATTERN)) {
                    Intent intent = new Intent("com.callevex.wlm.intent.action.CONTACT_SUBSCRIPTION");
                    intent.putExtra(KEY_EXTRA_CONTACT_ADDRESS, address.toString());
                    intent.putExtra(KEY_EXTRA_CONTACT_SUBSCRIPTION, ADD);
                    getActivity().sendBroadcast(intent);
                    dismiss();
                }
                // The action is reported as handled even when the text is rejected, so the editor
                // action stops here and the dialog stays open for correction.
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after) {
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public final void afterTextChanged(final Editable s) {
        if (mPositiveBtn != null) {
            mPositiveBtn.setEnabled(!TextUtils.isEmpty(s) && 0 != TextUtils.getTrimmedLength(s)
                    && s.toString().matches(EMAIL_ADDRESS_PATTERN));
        }
    }

    private final AlertDialog showAddContact() {
        AlertDialog.Builder builder = getBuilder();
        builder.setIcon(0);
        builder.setTitle(R.string.menu_add_contact);
        builder.setMessage(R.string.add_contact_label);
        // The edit field is created in code rather than from a layout, so mEdit is non-null only
        // when the add dialog was built.
        mEdit = new RichEditText(getActivity());
        mEdit.addTextChangedListener(this);
        mEdit.setOnEditorActionListener(this);
        mEdit.setHint(R.string.add_contact_hint);
        mEdit.setTextColor(getResources().getColor(R.color.holo_blue_bright));
        mEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Replacing the filters with a username filter drops typed characters that the filter does
        // not accept.
        mEdit.setFilters(new InputFilter[] {
            new LoginFilter.UsernameFilterGeneric()
        });
        String nickName = getArguments().getString(KEY_EXTRA_CONTACT_NAME);
        String address = getArguments().getString(KEY_EXTRA_CONTACT_ADDRESS);
        // A nickname takes precedence over the address for the prefill, and any smileys in it are
        // converted by MessageParser.
        if (!TextUtils.isEmpty(nickName)) {
            mEdit.append(MessageParser.parseSmiley(getActivity(), nickName));
        } else if (!TextUtils.isEmpty(address)) {
            mEdit.append(address);
        }
        builder.setView(mEdit);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(R.string.add_contact_positive_btn, this);
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The button can only be fetched once the dialog is shown. It starts disabled
                // whatever was prefilled, and afterTextChanged enables it on the next edit that
                // leaves valid text.
                mPositiveBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                mPositiveBtn.setEnabled(false);
                mEdit.showInputMethod();
            }
        });
        return alert;
    }

    /**
     * @return AlertDialog
     */
    private final AlertDialog showRemoveContact() {
        AlertDialog.Builder builder = getBuilder();
        // Before Honeycomb the alertDialogIcon theme attribute is not available, so a fixed
        // drawable is used instead.
        if (Utils.IS_HONEYCOMB) {
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        builder.setTitle(R.string.delete_contact);
        builder.setMessage(R.string.delete_confirmation);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        return builder.create();
    }

    private final AlertDialog showAcceptContact() {
        AlertDialog.Builder builder = getBuilder();
        final String nickName = getArguments().getString(KEY_EXTRA_CONTACT_NAME);
        final String address = getArguments().getString(KEY_EXTRA_CONTACT_ADDRESS);
        builder.setIcon(0);
        builder.setTitle(R.string.app_shortcut_name);
        builder.setMessage(MessageParser.parseSmiley(getActivity(), WlmApplication
                .getStr(R.string.subscribe_contact_label, TextUtils.isEmpty(nickName) ? (TextUtils
                                .isEmpty(address) ? getString(android.R.string.unknownName)
                                : StringUtils.parseBareAddress(address)) : nickName)));
        builder.setPositiveButton(R.string.subscribe_contact_positive_btn, this);
        builder.setNegativeButton(R.string.subscribe_contact_negative_btn, this);
        return builder.create();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private final AlertDialog.Builder getBuilder() {
        // On Honeycomb and later the builder uses the DialogAlert_Light theme. The two-argument
        // constructor does not exist on earlier platforms, which is why the TargetApi annotation
        // is present.
        return Utils.IS_HONEYCOMB
                ? new AlertDialog.Builder(getActivity(), R.style.DialogAlert_Light)
                : new AlertDialog.Builder(getActivity());
    }
}
