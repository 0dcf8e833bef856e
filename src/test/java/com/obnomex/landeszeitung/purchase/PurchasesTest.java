package com.obnomex.landeszeitung.purchase;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J14, the purchase parts of the drawer's settings: a coupon is refused, restore fetches the
 * purchase a test granted, and my purchases lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void couponRefusedRestoreFetchesTheGrantAndMyPurchasesListIt() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        activity.findViewById(R.id.navigationSettingsButton).performClick();
        // Opens the drawer's settings before its buttons are used.
        AppRun.settle(() -> false, 500);

        activity.findViewById(R.id.navigationDrawerSettingsCodeActivationButton).performClick();
        AppRun.settle(() -> false, 500);
        ((EditText) activity.findViewById(R.id.couponRedeemAboCodeEdit)).setText("LZ-GESCHENK-1");
        activity.findViewById(R.id.couponRedeemSendButton).performClick();
        // The server refuses the code, and the app shows its message.
        assertTrue(LoginTest.lastDialogTexts(), AppRun.settle(() -> LoginTest.lastDialogTexts().contains("Der Gutscheincode ist ungültig"), 20000));
        // Leaves the coupon screen for the settings.
        activity.findViewById(R.id.backBtn).performClick();

        // Granted only after launch, so only the restore can bring it into the app.
        server.get().grantPurchase(null, "lz.abo.monat", 101, -1, 30);
        activity.findViewById(R.id.navigationDrawerSettingsRestoreButton).performClick();
        assertTrue(LoginTest.lastDialogTexts(), AppRun.settle(() -> LoginTest.lastDialogTexts().contains("Ihre Käufe wurden wiederhergestellt."), 20000));

        activity.findViewById(R.id.navigationDrawerSettingsMeineKaufeButton).performClick();
        // My purchases lists the restored subscription.
        assertTrue(AppRun.settle(() -> AppRun.visibleTexts(activity.findViewById(R.id.settActiveAbosListView)).toString().contains("Abonnement"), 5000));
    }
}
