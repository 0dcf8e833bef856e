package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.landeszeitung.fragments.HomeFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Settings;
import com.obnomex.stubserver.StubServer;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Start-up hook: a device the server knows under an app id the app doesn't hold asks for it. */
@RunWith(RobolectricTestRunner.class)
public class OldAppIdTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    private static String get(String url) throws Exception {
        // Reads the whole response as UTF-8. The try closes the stream even on failure.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Dialog oldIdDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The old-id dialog is told apart from others by its text field. Only dialogs still
            // showing count.
            if (d.isShowing() && d.findViewById(R.id.gsdEditText) != null) {
                return d;
            }
        }
        return null;
    }

    /** An earlier installation on this device got and confirmed an app id; launches the app, returns that id. */
    static String launchReinstalled(StubServer server) throws Exception {
        // (the udid is Settings.getHashedAndroidId(); Settings opens only as the app starts)
        String udid = Settings.md5Hex(Settings.getAndroidId(App.getInstance()) + ClientConfig.instance.defaultUserAgent);
        // The first entry's appId is taken as the old id. An empty array makes this throw.
        String oldId = new JSONArray(get(server.baseUrl() + "/p4p/appid/get?udid=" + udid)).getJSONObject(0).getString("appId");
        get(server.baseUrl() + "/p4p/appid/resetflag?appid=" + oldId);
        // Only launched, not settled to home: the dialog stops start-up short of home, so the wait
        // is for the dialog.
        AppRun.launch();
        assertTrue(AppRun.settle(() -> oldIdDialog() != null, 60000));
        return oldId;
    }

    @Test
    public void reinstalledAppAsksForTheOldAppId() throws Exception {
        String oldId = launchReinstalled(server.get());
        MainActivity a = (MainActivity) App.getInstance().getActivity();
        Dialog d = oldIdDialog();
        // The message text identifies the dialog as the one asking for the id.
        assertEquals(a.getString(R.string.settAppIdEnterId), ((TextView) d.findViewById(R.id.gsdMessageText)).getText().toString());
        ((EditText) d.findViewById(R.id.gsdEditText)).setText(oldId);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.settle(() -> a.getCurrentFragment() instanceof HomeFragment, 60000));
        assertEquals(oldId, Settings.getInstance().getAppId());
        assertEquals(1, App.getInstance().getAppState().getStatusCode());
    }
}
