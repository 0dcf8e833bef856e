/*
 * Backs up the app's "backup_appPreferences" shared preferences file through Android's key-value
 * backup; each callback delegates to BackupAgentHelper and then logs.
 */
package com.obnomex.p4p;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class P4PLibBackupAgent extends BackupAgentHelper {

    static final String TAG = P4PLibBackupAgent.class.getSimpleName();



    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        // The helper key "backupPreferences" ties saved data to this helper on restore, so
        // renaming it leaves earlier backups unread.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, new String[]{"backup_appPreferences"});
        addHelper("backupPreferences", helper);

    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        Log.i(TAG, "onBackup");

    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        super.onFullBackup(data);
        Log.i(TAG, "onFullBackup");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        Log.i(TAG, "onRestore");
    }


}
