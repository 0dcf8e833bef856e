package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J25: the rating popup, after the running time the config's P4PRatingShow (60 minutes) sets. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    private static AlertDialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && AppRun.visibleTexts(d.getWindow().getDecorView()).contains(text)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void ratingPopupAfterTheConfiguredRunningTime() throws Exception {
        // an hour of use so far, under an earlier setting of two hours before the popup
        Context c = RuntimeEnvironment.getApplication();
        // The stored values are put under the installed version code.
        int version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        // commit writes at once, so the values are stored before launch. Of the stored times, 120
        // * 60 * 1000 = 7,200,000 ms is two hours and 60 * 60 * 1000 = 3,600,000 ms is one hour.
        c.getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE).edit()
                .putInt("spAppVersion", version).putInt("spSowTime", 120 * 60 * 1000)
                .putLong("spTimeRunningStart", 60 * 60 * 1000).commit();

        AppRun.launchAndSettle();
        String ask = c.getString(R.string.ratingDialog1Title);
        // Each dialog is found by a text it shows; the first one by its title.
        assertTrue(AppRun.settle(() -> dialog(ask) != null, 15000));
        dialog(ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String rate = c.getString(R.string.ratingDialog2Msg);
        assertTrue(AppRun.settle(() -> dialog(rate) != null, 5000));
        dialog(rate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the second click time to start the store activity.
        AppRun.settle(() -> false, 300);

        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The rating must open the store through a market URI for this package.
        assertEquals("market://details?id=" + c.getPackageName(), market.getDataString());
    }
}
