package com.obnomex.landeszeitung;

import static com.obnomex.landeszeitung.StorageTest.shownDialog;
import static com.obnomex.landeszeitung.StorageTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** J22: the app started while the memory card holding the issues is out; the user picks the device's own storage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.ShadowCardStorage.class)
public class StorageCardMissingTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void ownStorageChosenAtStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Unlike in StorageTest, the card directory is never created and is reported as removed
        // from the start.
        File card = new File(app.getFilesDir().getParentFile(), "card");
        // This is set before launch so that getExternalFilesDirs already lists the card when the
        // app first asks.
        StorageTest.ShadowCardStorage.card = card;
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_REMOVED);
        // The stored path points at the missing card, as if it had been chosen on an earlier run.
        App.getPreferencesEditor().putString("prefP4PStoragePrimaryStoragePath", card.getPath()).commit();

        Activity a = AppRun.launchAndSettle();
        AlertDialog notice = (AlertDialog) shownDialog();
        assertTrue(shows(notice, a.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp)));
        // The negative button leads on to the storage choice rather than closing the app.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog options = (AlertDialog) shownDialog();
        ((RadioGroup) options.findViewById(R.id.p4pstorageDialogRadioGroup)).getChildAt(0).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.settle(() -> shows(ShadowDialog.getLatestDialog(), a.getString(R.string.p4pstorageSuccessDialogTitle)), 10000));
        assertEquals(a.getExternalFilesDir(null), P4PStorageManager.getInstance().getPrimaryStorage(true).getDirectory());
    }
}
