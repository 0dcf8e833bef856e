package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.obnomex.p4p.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J1's error path: the server can't be reached on the first start, so nothing is cached. */
@RunWith(RobolectricTestRunner.class)
public class AppStartNoServerTest {

    @BeforeClass
    public static void pointAtAStoppedServer() throws Exception {
        AppRun.startServer().stop();
    }

    @Test
    public void unreachableServerShowsTheNoNetworkDialog() throws Exception {
        Activity activity = AppRun.launchAndSettle();

        // Status -1 is also what makes failedState end launchAndSettle's first wait early.
        assertEquals(-1, App.getInstance().getAppState().getStatusCode());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String message = activity.getString(R.string.errorLoadingAppNoNetwork);
        // The message is looked for in the dialog's own window, not the activity's.
        assertTrue(AppRun.visibleTexts(dialog.getWindow().getDecorView()).contains(message));
    }
}
