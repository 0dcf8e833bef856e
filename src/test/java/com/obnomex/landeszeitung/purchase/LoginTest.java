package com.obnomex.landeszeitung.purchase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.fragments.LoginDialogFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** J11: the login to an external subscription is refused, and the app shows the refusal. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * As a class rule, one server runs around all tests of this class.
     */
    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    /** The texts of the dialog shown last, or none. */
    static String lastDialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty when there is no dialog or it is closed, so a waiting check keeps polling.
        return dialog == null || !dialog.isShowing() ? "" : AppRun.visibleTexts(dialog.getWindow().getDecorView()).toString();
    }

    @Test
    public void loginIsRefusedAndShown() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        activity.findViewById(R.id.login_button).performClick();
        // Gives the dialog fragment time to be added.
        AppRun.settle(() -> false, 500);
        LoginDialogFragment login = null;
        // Found by type; if there were several, the last one is kept.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginDialogFragment) login = (LoginDialogFragment) f;
        }
        assertNotNull(login);
        EditText name = login.getView().findViewById(R.id.loginFragmentLoginEditText);
        EditText password = login.getView().findViewById(R.id.loginFragmentPasswordEditText);

        // an empty field: nothing is sent
        name.setText("leser@example.org");
        login.getView().findViewById(R.id.loginFragmentLoginConfirmButton).performClick();
        AppRun.settle(() -> false, 1000);
        // With the password empty, no request to /lz/abo may be sent.
        assertFalse(server.get().requestLog().stream().anyMatch(r -> r.contains("/lz/abo")));

        password.setText("geheim");
        login.getView().findViewById(R.id.loginFragmentLoginConfirmButton).performClick();
        // The refusal's text must appear in a shown dialog; the dialog texts are the failure
        // message.
        assertTrue(lastDialogTexts(), AppRun.settle(() -> lastDialogTexts().contains("Benutzername oder Passwort ist falsch."), 30000));
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.contains("/lz/abo")));
        // A refused login leaves no active external subscription.
        assertFalse(LuneburgerApp.getInstance2().hasActiveExternalAbo());

    }
}
