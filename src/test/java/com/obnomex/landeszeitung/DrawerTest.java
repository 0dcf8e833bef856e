package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.landeszeitung.fragments.ArchiveFragment;
import com.obnomex.landeszeitung.fragments.BookmarksFragment;
import com.obnomex.landeszeitung.fragments.InfoFragment;
import com.obnomex.landeszeitung.fragments.OnlineArchiveFragment;
import com.obnomex.landeszeitung.fragments.SearchFragment;
import com.obnomex.landeszeitung.fragments.ThemenMonitorFragment;
import com.obnomex.p4p.Settings;
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J12, J13, J14: the drawer's menu and settings pages, the info pages and the online archive. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void openDrawer(MainActivity a) throws Exception {
        a.findViewById(R.id.topBarBurgerButton).performClick();
        assertTrue(frames(a, () -> a.getNavigationDrawerFragment().isDrawerOpen()));
    }

    /** Draws frames (the drawer moves as it is drawn) until the condition holds. */
    private static boolean frames(MainActivity a, BooleanSupplier condition) {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return condition.getAsBoolean();
    }

    /** Clicks a view of the open drawer and lets the app work until the condition holds. */
    private static void click(MainActivity a, int id) throws Exception {
        View v = a.findViewById(id);
        assertTrue(v.performClick());
        AppRun.settle(() -> false, 300);
    }

    private static String loadedUrl(MainActivity a, int webViewId) {
        return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void menuItemsReachTheirScreensAndPages() throws Exception {
        MainActivity a = (MainActivity) AppRun.launchAndSettle();
        String base = server.baseUrl();
        Object[][] items = {
                {R.id.navigationDrawerSearchButton, SearchFragment.class},
                {R.id.navigationMeineAusgabenButton, ArchiveFragment.class},
                {R.id.navigationBookmarksButton, BookmarksFragment.class},
                {R.id.navigationThemenMonitorButton, ThemenMonitorFragment.class},
                {R.id.navigationOnlineArchiveButton, OnlineArchiveFragment.class},
                {R.id.navigationHelpButton, InfoFragment.class},
                {R.id.navigationImprintButton, InfoFragment.class},
                {R.id.navigationDataPrivacyButton, InfoFragment.class},
        };
        for (Object[] item : items) {
            openDrawer(a);
            click(a, (Integer) item[0]);
            assertEquals(item[1], a.getCurrentFragment().getClass());
            assertTrue(frames(a, () -> !a.getNavigationDrawerFragment().isDrawerOpen()));
            if (item[1] == OnlineArchiveFragment.class) {
                assertEquals(base + "/pages/archive.html", loadedUrl(a, R.id.onlineArchiveFragmentWebView));
            } else if ((Integer) item[0] == R.id.navigationHelpButton) {
                assertEquals(base + "/pages/help.html", loadedUrl(a, R.id.infoWebView));
            } else if ((Integer) item[0] == R.id.navigationImprintButton) {
                assertEquals(base + "/pages/impressum.html", loadedUrl(a, R.id.infoWebView));
            }
        }
        // the privacy page with its tracking switch
        assertEquals(base + "/pages/privacy.html", loadedUrl(a, R.id.infoWebView));
        View trackingSwitch = a.findViewById(R.id.privacySwitch);
        assertEquals(View.VISIBLE, trackingSwitch.getVisibility());
        boolean on = TrackingManager.getInstance().isTrackingOn();
        trackingSwitch.performClick();
        assertEquals(!on, TrackingManager.getInstance().isTrackingOn());
    }

    public void settingsPages() throws Exception {
        MainActivity a = (MainActivity) AppRun.launchAndSettle();
        openDrawer(a);
        click(a, R.id.navigationSettingsButton);
        // terms
        click(a, R.id.navigationDrawerSettingsAGBButton);
        assertEquals(server.baseUrl() + "/pages/terms.html", loadedUrl(a, R.id.infoWebView));
        // contact mail
        openDrawer(a);
        click(a, R.id.navigationSettingsButton);
        click(a, R.id.navigationDrawerSettingsContactButton);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("app-feedback@example.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // push and analytics
        click(a, R.id.navigationDrawerSettingsPushButton);
        System.out.println("TEXTS " + AppRun.visibleTexts(a.getWindow().getDecorView()));
        click(a, R.id.p4p_analytics_switch);
        System.out.println("LOG " + server.requestLog());
        click(a, R.id.backBtn);
        // app id: shown, sent by mail
        click(a, R.id.navigationDrawerSettingsAppIDButton);
        String appId = Settings.getInstance().getAppId();
        assertEquals(appId, ((TextView) a.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());
        click(a, R.id.settAppIdSendByMailButton);
        mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(appId));
        // unregister this device: the server gives it a new id
        click(a, R.id.settAppIdUnregisterButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle(() -> !appId.equals(Settings.getInstance().getAppId()), 10000);
        System.out.println("DIALOG " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        System.out.println("LOG " + server.requestLog());
        assertNotEquals(appId, Settings.getInstance().getAppId());
    }
}
