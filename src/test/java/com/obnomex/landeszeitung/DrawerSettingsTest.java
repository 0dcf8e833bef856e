package com.obnomex.landeszeitung;

import static com.obnomex.landeszeitung.DrawerTest.click;
import static com.obnomex.landeszeitung.DrawerTest.loadedUrl;
import static com.obnomex.landeszeitung.DrawerTest.openDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.p4p.Settings;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J14: the drawer's settings pages (analytics switch, app id through the AppId*Task classes, terms, contact mail). */
@RunWith(RobolectricTestRunner.class)
public class DrawerSettingsTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    /** Waits for the dialog the app shows next (not its progress dialog), confirms it, returns its message. */
    private static String confirm(MainActivity a) throws Exception {
        // The app's progress dialog shows this message. Skipping it makes the wait stop only at
        // the dialog shown after it.
        String loading = a.getString(R.string.app_loading);
        assertTrue(AppRun.settle(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !loading.contentEquals(shadowOf(d).getMessage());
        }, 15000));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This gives the confirmed action 300 ms to start its work, or its next dialog, before the
        // message is read.
        AppRun.settle(() -> false, 300);
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void settingsPages() throws Exception {
        MainActivity a = (MainActivity) AppRun.launchAndSettle();
        openDrawer(a);
        click(a, R.id.navigationSettingsButton);
        // terms
        click(a, R.id.navigationDrawerSettingsAGBButton);
        assertEquals(server.get().baseUrl() + "/pages/terms.html", loadedUrl(a, R.id.infoWebView));
        // contact mail to the config's feedback address
        openDrawer(a);
        click(a, R.id.navigationSettingsButton);
        click(a, R.id.navigationDrawerSettingsContactButton);
        // The mail intent is recorded on the application, not the activity.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("app-feedback@example.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // push and analytics: the analytics switch tapped as soon as the page shows, before the switches
        // the page loads from the server have come; the change is sent once they have
        new Handler(Looper.getMainLooper()).post(() -> a.findViewById(R.id.p4p_analytics_switch).performClick());
        click(a, R.id.navigationDrawerSettingsPushButton);
        // The log entry carries the response status, so this waits for a POST that succeeded.
        assertTrue(AppRun.settle(() -> server.get().requestLog().stream().anyMatch(r -> r.startsWith("POST /p4plife/api/channels -> 200")), 10000));
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.startsWith("GET /p4plife/api/channels")));
        // The switch is still on after the server's switches loaded, so the early tap wasn't
        // overwritten.
        assertTrue(((CompoundButton) a.findViewById(R.id.p4p_analytics_switch)).isChecked());
        // This returns to the settings list before the app id page is opened.
        click(a, R.id.backBtn);
        // app id: shown and sent by mail
        click(a, R.id.navigationDrawerSettingsAppIDButton);
        String appId = Settings.getInstance().getAppId();
        TextView current = a.findViewById(R.id.settAppIdCurrAppIdTextView);
        assertEquals(appId, current.getText().toString());
        click(a, R.id.settAppIdSendByMailButton);
        mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(appId));
        // unregister this device: it gets a new id
        click(a, R.id.settAppIdUnregisterButton);
        // Each action shows two dialogs in turn: the question, then the result.
        assertEquals(a.getString(R.string.settAppIdSureUnregisterDevice), confirm(a));
        assertEquals(a.getString(R.string.settAppIdUnregisterDeviceSuccess), confirm(a));
        assertNotEquals(appId, Settings.getInstance().getAppId());
        // The page shows the new id once unregistering finished.
        assertEquals(Settings.getInstance().getAppId(), current.getText().toString());
        // register it again under the first id
        ((EditText) a.findViewById(R.id.settAppIdEdit)).setText(appId);
        click(a, R.id.settAppIdRegisterButton);
        assertEquals(a.getString(R.string.settAppIdDeviceRegisterSuccess), confirm(a));
        assertEquals(appId, Settings.getInstance().getAppId());
        assertEquals(appId, current.getText().toString());
        // unregister all devices of the id
        click(a, R.id.settAppIdUnregisterAllButton);
        assertEquals(a.getString(R.string.settAppIdSureUnregisterAllDevices), confirm(a));
        assertEquals(a.getString(R.string.settAppIdUnregisterAllDevicesSuccess), confirm(a));
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.startsWith("GET /p4p/appid/reset")));
    }
}
