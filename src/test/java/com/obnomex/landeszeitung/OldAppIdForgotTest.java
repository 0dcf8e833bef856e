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
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up hook: "forgot id" in the old app id dialog unregisters the old id and start-up goes on. */
@RunWith(RobolectricTestRunner.class)
public class OldAppIdForgotTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void forgottenOldAppIdIsUnregistered() throws Exception {
        String oldId = OldAppIdTest.launchReinstalled(server);
        MainActivity a = (MainActivity) App.getInstance().getActivity();
        ((AlertDialog) OldAppIdTest.oldIdDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertTrue(AppRun.settle(() -> a.getCurrentFragment() instanceof HomeFragment, 60000));
        assertTrue(server.requestLog().stream().anyMatch(r -> r.startsWith("GET /p4p/device/unregister")));
        assertNotNull(Settings.getInstance().getAppId());
        assertNotEquals(oldId, Settings.getInstance().getAppId());
    }
}
