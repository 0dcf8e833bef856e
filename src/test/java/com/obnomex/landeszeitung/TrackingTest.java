package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.p4p.App;
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/** J17: the started app's events (start, issue opened) reach the tracking service; none once the privacy switch is off. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static List<String> sent() {
        return server.trackedEvents().stream().map(e -> e.optString("c") + "@" + e.optString("_udid")).collect(Collectors.toList());
    }

    /** Taps the first prospect on home, opens the reader the app starts for it and closes it once the issue shows. */
    private static void readProspect(Activity main) throws Exception {
        RecyclerView prospects = main.findViewById(R.id.prospects_recycler_view);
        prospects.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.supplement_cover).performClick();
        Intent[] started = {null};
        assertTrue(AppRun.settle(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000));
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class, started[0]).setup();
        assertTrue(AppRun.settle(() -> ((ViewPager) reader.get().findViewById(R.id.pdfViewPager)).getAdapter() != null, 20000));
        AppRun.settle(() -> false, 1000);
        reader.pause().stop().destroy();
    }

    @Test
    public void eventsSentUntilPrivacySwitchOff() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        String udid = App.getInstance().getInstanceParams().getUdid();

        readProspect(activity);
        assertTrue(AppRun.settle(() -> sent().contains("open_issue@" + udid), 20000));
        assertTrue(sent().toString(), sent().contains("session_start@" + udid));
        int count = sent().size();

        // tracking switched off on the privacy page, then the app left (which ends the session ten
        // seconds later and sends at once): nothing more is sent
        activity.findViewById(R.id.navigationDataPrivacyButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.privacySwitch) != null, 5000);
        activity.findViewById(R.id.privacySwitch).performClick();
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        inst.callActivityOnPause(activity);
        inst.callActivityOnStop(activity);
        AppRun.settle(() -> false, 12000);
        assertEquals(count, sent().size());
    }
}
