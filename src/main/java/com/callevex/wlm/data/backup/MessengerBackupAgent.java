/*
 * Registers two backup helpers, one for the SQLite database file and one for the default shared
 * preferences file, each under its own key. Every backup and restore pass runs while holding
 * MessengerActivity.sDataLock, so both helpers copy files only while no other holder of that lock
 * is inside its synchronized block.
 */
package com.callevex.wlm.data.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

import java.io.IOException;

public final class MessengerBackupAgent extends BackupAgentHelper {

    /**
     * Built from the package name returned by Utils plus "_preferences", which is the pattern
     * Android uses to name the default shared preferences file.
     */
    private static final transient String  PREFS = Utils.getManifestPackageName()
                .concat("_preferences");
    /**
     * The "database.db" file, relative to the files folder (FileBackupHelper takes names relative
     * to it; the databases folder is its sibling).
     */
    private static final transient String  DATA = "../databases/database.db";

    /**
     * BackupAgentHelper sends restored data to a helper by its key, so renaming a key leaves data
     * saved under the old key with no helper to restore it.
     */
    private static final transient String  PREFS_BACKUP_KEY = "prefs";
    private static final transient String  DATA_BACKUP_KEY = "datas";

    @Override
    public final void onCreate() {
        Logging.d("onCreate called.", DATA, PREFS);

        FileBackupHelper datas = new FileBackupHelper(this, DATA);
        addHelper(DATA_BACKUP_KEY, datas);

        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, prefs);

    }

    @Override
    public final void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState) throws IOException {
        Logging.d("onBackup in-lock");
        // The helpers read and write the files inside this block, so the copy does not overlap
        // other code that holds the same lock.
        synchronized (MessengerActivity.sDataLock) {
            Logging.d("onBackup called");
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public final void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
                throws IOException {
        Logging.d("onRestore called");
        synchronized (MessengerActivity.sDataLock) {
            Logging.d("onRestore in-lock");
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
