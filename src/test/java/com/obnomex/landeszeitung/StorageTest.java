package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Environment;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** J22: the activity's storage monitor as the device storage goes and comes back. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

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
}
