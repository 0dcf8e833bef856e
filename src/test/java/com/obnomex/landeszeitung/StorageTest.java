package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;

import org.junit.ClassRule;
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
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * J22: the issues kept on a memory card; the card is taken out while the user is away, and back in
 * the app the activity's storage monitor lets the user choose another storage: the card put back,
 * the user moves the issues to the device's own storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.ShadowCardStorage.class)
public class StorageTest {

    /** A memory card besides the device's own storage (Robolectric's device has only the latter). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowCardStorage extends ShadowContextImpl {
        /**
         * This is static and shared by every shadow instance, so each test sets it before
         * launching the app.
         */
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The device's own storage comes first and the card second; the card entry is null if
            // no test has set it.
            return new File[] {getExternalFilesDir(type), card};
        }
    }

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    static Dialog shownDialog() throws Exception {
        // The condition never holds, so this always waits a full second for the dialog to appear.
        AppRun.settle(() -> false, 1000);
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog is no longer showing.
        assertTrue(d.isShowing());
        return d;
    }

    static boolean shows(Dialog d, String text) {
        // A text matches only when it equals the whole text of a visible view.
        return AppRun.visibleTexts(d.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void cardTakenOutThenIssuesMovedToOwnStorage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The path has the shape of an app's files directory on a memory card.
        File card = new File(app.getFilesDir().getParentFile(), "card/Android/data/" + app.getPackageName() + "/files");
        card.mkdirs();
        ShadowCardStorage.card = card;
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        // The card is registered with free blocks so it reports space for downloads.
        ShadowStatFs.registerStats(card, 100000, 100000, 100000);
        // chosen on an earlier run
        App.getPreferencesEditor().putString("prefP4PStoragePrimaryStoragePath", card.getPath()).commit();

        Activity a = AppRun.launchAndSettle();
        assertEquals(card, P4PStorageManager.getInstance().getPrimaryStorage(true).getDirectory());
        // a prospect read: its download lands on the card
        RecyclerView prospects = a.findViewById(R.id.prospects_recycler_view);
        prospects.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.supplement_cover).performClick();
        // The started reader shows that the prospect's download finished.
        assertTrue(AppRun.settle(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 60000));
        String[] downloads = new File(card, ".zips").list();
        // The prospect leaves exactly one entry under .zips on the card.
        assertEquals(1, downloads.length);

        // the card taken out while the user is away
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        inst.callActivityOnPause(a);
        inst.callActivityOnStop(a);
        // The card state changes only while the activity is stopped, so the monitor sees it on
        // start and resume, as after a return.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        inst.callActivityOnStart(a);
        inst.callActivityOnResume(a);

        AlertDialog notice = (AlertDialog) shownDialog();
        assertTrue(shows(notice, a.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp)));
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the storages that are there: the device's own
        AlertDialog options = (AlertDialog) shownDialog();
        RadioGroup group = options.findViewById(R.id.p4pstorageDialogRadioGroup);
        // Only the device's own storage is offered while the card is out.
        assertEquals(1, group.getChildCount());
        RadioButton own = (RadioButton) group.getChildAt(0);
        assertEquals(a.getString(R.string.p4pstorageInternalSdcardName), own.getText().toString());
        own.performClick();
        // the card put back in before the choice is confirmed
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // what becomes of the issues on the card: moved
        AlertDialog mode = (AlertDialog) shownDialog();
        assertTrue(shows(mode, a.getString(R.string.p4pstorageChooseMigrationMode)));
        // The positive button chooses moving; the assertions below check that the files left the
        // card.
        mode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.settle(() -> shows(ShadowDialog.getLatestDialog(), a.getString(R.string.p4pstorageSuccessDialogTitle)), 30000));
        // After the move, the downloaded entry exists as a directory on the device's own storage.
        assertTrue(new File(a.getExternalFilesDir(null), ".zips/" + downloads[0]).isDirectory());
        assertFalse(new File(card, ".zips").exists());
        // The stored path must point to the new storage so later starts use it.
        assertEquals(a.getExternalFilesDir(null).getPath(), App.getPreferences().getString("prefP4PStoragePrimaryStoragePath", null));
        assertEquals(a.getExternalFilesDir(null), P4PStorageManager.getInstance().getPrimaryStorage(true).getDirectory());
    }
}
