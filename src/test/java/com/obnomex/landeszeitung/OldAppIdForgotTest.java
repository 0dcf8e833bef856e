package com.obnomex.landeszeitung;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.landeszeitung.fragments.HomeFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up hook: "forgot id" in the old app id dialog unregisters the old id and start-up goes on. */
@RunWith(RobolectricTestRunner.class)
public class OldAppIdForgotTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void forgottenOldAppIdIsUnregistered() throws Exception {
        // On return, the server holds an id the app doesn't, and the old-id dialog is showing.
        String oldId = OldAppIdTest.launchReinstalled(server.get());
        MainActivity a = (MainActivity) App.getInstance().getActivity();
        ((AlertDialog) OldAppIdTest.oldIdDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The negative button is the "forgot id" choice. Start-up must still reach home.
        assertTrue(AppRun.settle(() -> a.getCurrentFragment() instanceof HomeFragment, 60000));
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.startsWith("GET /p4p/device/unregister")));
        assertNotNull(Settings.getInstance().getAppId());
        // A new id must replace the old one; neither keeping the old id nor having none passes.
        assertNotEquals(oldId, Settings.getInstance().getAppId());
    }
}
