package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;

import android.app.backup.BackupAgent;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.obnomex.util.DeviceIdentificationHash;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.util.Collections;

/** J24: the first start on this device is kept for backup and backed up by the agent the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void firstStartDataBackedUpByTheManifestsAgent() throws Exception {
        AppRun.launchAndSettle();
        Context app = RuntimeEnvironment.getApplication();
        // the first start on this device is kept in the preferences the backup agent backs up
        assertEquals(Collections.singleton(new DeviceIdentificationHash(app).getIdentifier()),
                app.getSharedPreferences("backup_appPreferences", Context.MODE_PRIVATE).getStringSet("prefAppRunnedOnDevicesSet", null));

        // Android's backup creates the agent the manifest names and asks it for a key/value backup
        @SuppressWarnings("unchecked")
        Class<? extends BackupAgent> cls = (Class<? extends BackupAgent>) Class.forName(app.getApplicationInfo().backupAgentName);
        BackupAgent agent = Robolectric.buildBackupAgent(cls).create().get();
        File state = new File(app.getCacheDir(), "backup.state");
        try (ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);
        }
    }
}
