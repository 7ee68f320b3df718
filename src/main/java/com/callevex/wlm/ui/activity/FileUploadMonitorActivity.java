/*
 * Lists outgoing file transfers from the send-file content provider, each row with a progress bar,
 * and closes the activity once no rows remain. A ThrottledLoader feeds the list. A ContentObserver
 * on the same URI both nudges the loader and refreshes the copy of a row shown in an open cancel
 * dialog. Tapping the close button of an unfinished row opens that dialog, and confirming it
 * deletes the row from the provider, which the loader then reflects in the list.
 */
package com.callevex.wlm.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callevex.wlm.R;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.ThrottledLoader;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.utilities.Pair;
import com.callevex.wlm.utilities.Utils;

public class FileUploadMonitorActivity extends MonitoredActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Binds a transfer row to a view. The close button on every inflated view reports clicks to
     * the activity, which uses the button's tag to find the row.
     */
    private static class FileUploadCursorAdapter extends CursorAdapter {
        public FileUploadMonitorActivity mActivity;

        /**
         * @param activity
         */
        public FileUploadCursorAdapter(FileUploadMonitorActivity activity) {
            super(activity, null, false);
            mActivity = activity;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor
         * , android.view.ViewGroup)
         */
        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.fileupload_list_item, parent,
                    false);
            View closeBtn = view.findViewById(android.R.id.closeButton);
            closeBtn.setOnClickListener(mActivity);
            return view;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context,
         * android.database.Cursor)
         */
        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            // Column positions follow PROJECTION: 0 is the id, 1 the file name, 2 send_state read
            // as the amount sent, 3 the size and 4 the buddy.
            String id = cursor.getString(0);
            String filePath = cursor.getString(1);
            String buddy = cursor.getString(4);
            int progress = cursor.getInt(2);
            int total = cursor.getInt(3);
            TextView fileName = (TextView) view.findViewById(android.R.id.title);
            ProgressBar progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
            TextView progressText = (TextView) view.findViewById(android.R.id.secondaryProgress);
            View closeBtn = view.findViewById(android.R.id.closeButton);

            fileName.setText(context.getString(R.string.sendfiles_title, filePath,
                    DbUtils.getDisplayNames(buddy)));

            // A finished transfer loses its close button and tag, so onClick ignores it, and it
            // shows an indeterminate bar; otherwise the tag holds the row id. For example,
            // send_state 512 with size 1024 gives a determinate bar at half with the close button
            // visible, while 1024 of 1024 hides the button.
            if (progress >= total) {
                closeBtn.setTag(null);
                closeBtn.setVisibility(View.GONE);
                progressBar.setIndeterminate(true);
            } else {
                closeBtn.setTag(id);
                closeBtn.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                progressBar.setMax(total);
                progressBar.setProgress(progress);
            }

            progressText.setText(UIUtils.displaySizeUploaded(progress, total));
        }
    }

    /**
     * Order matters here, because bindView reads these columns by index, not by name.
     */
    private static final String[] PROJECTION = {
            "_id", // 0
            "file_name", // 1
            "send_state", // 2
            "size", // 3
            "buddy", // 4
    };

    private ListView mListView;
    private FileUploadCursorAdapter mListAdapter;

    private Loader<Cursor> mLoader;
    /**
     * The Handler is bound to the looper of the thread that constructs the activity, so onChange
     * runs there. Each change asks the loader to reload and refreshes any open dialog row.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(final boolean selfChange) {
            mLoader.onContentChanged();
            bindExternal(mDialogView);
        }
    };

    /**
     * @param externalView
     */
    private void bindExternal(Pair<String, View> externalView) {
        // Nothing happens unless a dialog row is open. If that row has been deleted, the query
        // finds nothing and the view keeps its last values.
        if (externalView != null && externalView.first != null && externalView.second != null) {
            Cursor cursor = getContentResolver().query(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE,
                    PROJECTION, "_id= ?", new String[] {
                        externalView.first
                    }, null);
            if (cursor.moveToFirst()) {
                mListAdapter.bindView(externalView.second, this, cursor);
            }
            cursor.close();
            // The dialog supplies its own buttons, so the copy's close button is hidden even
            // though bindView may have shown it.
            externalView.second.findViewById(android.R.id.closeButton).setVisibility(View.GONE);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileuploadmonitor);

        mListView = (ListView) findViewById(android.R.id.list);
        mListAdapter = new FileUploadCursorAdapter(this);
        mListView.setAdapter(mListAdapter);

        mLoader = getSupportLoaderManager().initLoader(R.id.loader_fileuploadmonitor, null, this);
        // The observer is registered with notifyForDescendants set to true, so changes to any URI
        // under the send-file URI also trigger it. It is unregistered in onDestroy.
        getContentResolver().registerContentObserver(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE,
                true, mObserver);
    }

    private Pair<String, View> mDialogView = null;

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View view) {
        // Only unfinished rows carry a String tag, so taps on any other view do nothing.
        if (view.getTag() instanceof String) {
            final String id = (String) view.getTag();
            if (!TextUtils.isEmpty(id)) {
                // A fresh, detached row view is inflated for the dialog, with the content view
                // used only as its layout parent. It is stored in mDialogView so the observer
                // keeps its progress current.
                mDialogView = new Pair<String, View>(id, mListAdapter.newView(this, null,
                        (ViewGroup) findViewById(android.R.id.content)));
                bindExternal(mDialogView);

                AlertDialog.Builder builder = new AlertDialog.Builder(FileUploadMonitorActivity.this);
                if (Utils.IS_HONEYCOMB) {
                    builder.setIconAttribute(android.R.attr.alertDialogIcon);
                } else {
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                }
                builder.setTitle(R.string.upload_cancel_title)
                        .setView(mDialogView.second)
                        .setNegativeButton(R.string.upload_continue,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog,
                                            final int which) {
                                        dialog.dismiss();
                                        // Clearing mDialogView stops the observer from rebinding a
                                        // view that is no longer shown.
                                        mDialogView = null;
                                    }
                                })
                        .setPositiveButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog,
                                            final int which) {
                                        // Deleting the row is what cancels the transfer here, and
                                        // the provider change then reaches the loader through the
                                        // observer.
                                        getContentResolver().delete(
                                                ProviderConstants.CONTENT_URI_IMDB_SEND_FILE,
                                                "_id = ?",
                                                new String[] {
                                                    id
                                                });
                                        dialog.dismiss();
                                        mDialogView = null;
                                    }
                                }).create().show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return new ThrottledLoader(this, ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, PROJECTION,
                null, null, null);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        int count = data.getCount();
        // An empty result means no transfers remain, so the adapter drops its cursor and the
        // activity finishes. Otherwise the title shows the row count through the plurals resource.
        if (count == 0) {
            mListAdapter.changeCursor(null);
            finish();
        } else {
            mListAdapter.changeCursor(data);
            setTitle(getResources()
                    .getQuantityString(R.plurals.sendfiles_progress, count, count));
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader discards its data.
        mListAdapter.changeCursor(null);
    }
}
