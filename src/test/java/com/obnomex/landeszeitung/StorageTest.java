package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * J22: the issues kept on a memory card; the card is taken out while the user is away, and back in
 * the app the activity's storage monitor lets the user choose the device's own storage instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.ShadowCardStorage.class)
public class StorageTest {

    /** A memory card besides the device's own storage (Robolectric's device has only the latter). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowCardStorage extends ShadowContextImpl {
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            return new File[] {getExternalFilesDir(type), card};
        }
    }

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Dialog shownDialog() throws Exception {
        AppRun.settle(() -> false, 1000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static boolean shows(Dialog d, String text) {
        return AppRun.visibleTexts(d.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void cardTakenOutThenOwnStorageChosen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File card = new File(app.getFilesDir().getParentFile(), "card/Android/data/" + app.getPackageName() + "/files");
        card.mkdirs();
        ShadowCardStorage.card = card;
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // chosen on an earlier run
        App.getPreferencesEditor().putString("prefP4PStoragePrimaryStoragePath", card.getPath()).commit();

        Activity a = AppRun.launchAndSettle();
        assertEquals(card, P4PStorageManager.getInstance().getPrimaryStorage(true).getDirectory());

        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        inst.callActivityOnPause(a);
        inst.callActivityOnStop(a);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        inst.callActivityOnStart(a);
        inst.callActivityOnResume(a);

        AlertDialog notice = (AlertDialog) shownDialog();
        assertTrue(shows(notice, a.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp)));
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the storages that are there: the device's own
        AlertDialog options = (AlertDialog) shownDialog();
        RadioGroup group = options.findViewById(R.id.p4pstorageDialogRadioGroup);
        assertEquals(1, group.getChildCount());
        RadioButton own = (RadioButton) group.getChildAt(0);
        assertEquals(a.getString(R.string.p4pstorageInternalSdcardName), own.getText().toString());
        own.performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.settle(() -> shows(ShadowDialog.getLatestDialog(), a.getString(R.string.p4pstorageSuccessDialogTitle)), 10000));
        assertEquals(a.getExternalFilesDir(null).getPath(), App.getPreferences().getString("prefP4PStoragePrimaryStoragePath", null));
        assertEquals(a.getExternalFilesDir(null), P4PStorageManager.getInstance().getPrimaryStorage(true).getDirectory());
    }
}
