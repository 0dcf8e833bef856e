package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;

import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.landeszeitung.fragments.ArchiveFragment;
import com.obnomex.landeszeitung.fragments.BookmarksFragment;
import com.obnomex.landeszeitung.fragments.InfoFragment;
import com.obnomex.landeszeitung.fragments.OnlineArchiveFragment;
import com.obnomex.landeszeitung.fragments.SearchFragment;
import com.obnomex.landeszeitung.fragments.ThemenMonitorFragment;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** J12, J13, J14: every drawer menu item reaches its screen; info pages and online archive from the config. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    static void openDrawer(MainActivity a) throws Exception {
        a.findViewById(R.id.topBarBurgerButton).performClick();
        // This allows up to 200 frames for the drawer to open.
        assertTrue(frames(a, () -> a.getNavigationDrawerFragment().isDrawerOpen()));
    }

    /** Draws frames (the drawer and the settings pages move as they are drawn) until the condition holds. */
    static boolean frames(Activity a, BooleanSupplier condition) {
        return frames(a, condition, 200);
    }

    static boolean frames(Activity a, BooleanSupplier condition, int max) {
        View root = a.getWindow().getDecorView();
        // The window must be laid out: createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With 200 frames this is up to 3.2 s of looper time and at least 2 s of real time.
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            root.draw(new Canvas(bitmap));
            // 16 ms is about one frame at 60 Hz.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as failed.
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Clicks a view and lets the app work and draw for a moment. Robolectric's ViewAnimator shows
     * its child without the animation, so when the click pushed or popped a settings page, the
     * settings container's animations are run to their end here as the framework would.
     */
    static void click(MainActivity a, int id) throws Exception {
        NavigationViewContainer nav = a.findViewById(R.id.settingsMainContainer);
        // A change in child count is how a pushed or popped settings page is detected.
        int pages = nav.getChildCount();
        a.findViewById(id).performClick();
        if (nav.getChildCount() != pages) {
            for (Animation an : new Animation[]{nav.getInAnimation(), nav.getOutAnimation()}) {
                if (an != null) {
                    an.reset();
                    an.setStartTime(Animation.START_ON_FIRST_FRAME);
                    // Initializing is required before getTransformation. The sizes are 1 because
                    // only the timing matters.
                    an.initialize(1, 1, 1, 1);
                    an.getTransformation(0, new Transformation());
                    // The first call, at time 0, fixes the start. This one lies past the end, so
                    // the animation finishes and its end listeners run.
                    an.getTransformation(an.getDuration() + 1, new Transformation());
                }
            }
        }
        // 40 frames let the app work and draw for about 640 ms of looper time.
        frames(a, () -> false, 40);
    }

    static String loadedUrl(MainActivity a, int webViewId) {
        return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void menuItemsReachTheirScreensAndPages() throws Exception {
        MainActivity a = (MainActivity) AppRun.launchAndSettle();
        Object[][] items = {
                {R.id.navigationDrawerSearchButton, SearchFragment.class, null},
                {R.id.navigationMeineAusgabenButton, ArchiveFragment.class, null},
                {R.id.navigationBookmarksButton, BookmarksFragment.class, null},
                {R.id.navigationThemenMonitorButton, ThemenMonitorFragment.class, null},
                {R.id.navigationOnlineArchiveButton, OnlineArchiveFragment.class, "archive.html"},
                {R.id.navigationHelpButton, InfoFragment.class, "help.html"},
                {R.id.navigationImprintButton, InfoFragment.class, "impressum.html"},
                {R.id.navigationDataPrivacyButton, InfoFragment.class, "privacy.html"},
        };
        for (Object[] item : items) {
            openDrawer(a);
            click(a, (Integer) item[0]);
            assertEquals(item[1], a.getCurrentFragment().getClass());
            // Each choice must close the drawer, and the next item opens it again.
            assertTrue(frames(a, () -> !a.getNavigationDrawerFragment().isDrawerOpen()));
            if (item[2] != null) {
                // The info pages share one WebView, while the online archive has its own.
                int webView = item[1] == InfoFragment.class ? R.id.infoWebView : R.id.onlineArchiveFragmentWebView;
                assertEquals(server.get().baseUrl() + "/pages/" + item[2], loadedUrl(a, webView));
            }
        }
    }
}
