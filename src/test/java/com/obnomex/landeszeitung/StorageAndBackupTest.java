package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.backup.BackupAgent;
import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.stubserver.StubServer;
import com.obnomex.util.DeviceIdentificationHash;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;

/** J22: the activity's storage monitor as the device storage goes and comes back; J24: backup of first-start data. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndBackupTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void leaveAndReturn(Activity a, String storageState) throws Exception {
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        inst.callActivityOnPause(a);
        inst.callActivityOnStop(a);
        ShadowEnvironment.setExternalStorageState(storageState);
        ShadowEnvironment.setExternalStorageState(a.getExternalFilesDir(null), storageState);
        inst.callActivityOnStart(a);
        inst.callActivityOnResume(a);
        AppRun.settle(() -> false, 1000);
    }

    @Test
    public void storageMonitorAsTheStorageGoesAndComesBack() throws Exception {
        Activity a = AppRun.launchAndSettle();
        assertEquals(a.getExternalFilesDir(null), P4PStorageManager.getInstance().getPrimaryStorage(true).getDirectory());

        leaveAndReturn(a, Environment.MEDIA_REMOVED);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertTrue(AppRun.visibleTexts(notice.getWindow().getDecorView())
                .contains(a.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp)));

        leaveAndReturn(a, Environment.MEDIA_MOUNTED);
        assertFalse(notice.isShowing());
    }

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
