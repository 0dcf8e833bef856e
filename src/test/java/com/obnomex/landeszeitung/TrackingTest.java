package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.p4p.App;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/** J17: the started app's events (start, issue opened) reach the tracking service; none once the privacy switch is off. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    private static List<String> sent() {
        // Each event becomes "c@_udid"; optString gives "" for a missing key, so a missing user id
        // still yields an entry.
        return server.get().trackedEvents().stream().map(e -> e.optString("c") + "@" + e.optString("_udid")).collect(Collectors.toList());
    }

    @Test
    public void eventsSentUntilPrivacySwitchOff() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        String udid = App.getInstance().getInstanceParams().getUdid();

        // the first prospect on home read, then closed
        ActivityController<PdfActivity> reader = IssueReaderTest.tapAndOpen(activity, R.id.prospects_recycler_view, 0, R.id.supplement_cover);
        AppRun.settle(() -> false, 1000);
        reader.pause().stop().destroy();
        // open_issue is sent after the reader closes, so the test waits for it before checking the
        // session start.
        assertTrue(AppRun.settle(() -> sent().contains("open_issue@" + udid), 20000));
        assertTrue(sent().toString(), sent().contains("session_start@" + udid));
        // The count is taken before tracking is switched off; no later event may add to it.
        int count = sent().size();

        // tracking switched off on the privacy page, then the app left (which ends the session ten
        // seconds later and sends at once): nothing more is sent
        activity.findViewById(R.id.navigationDataPrivacyButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.privacySwitch) != null, 5000);
        // One click turns tracking off, which assumes the switch starts in the on position.
        activity.findViewById(R.id.privacySwitch).performClick();
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        inst.callActivityOnPause(activity);
        inst.callActivityOnStop(activity);
        // 12 s covers the ten seconds before the session ends plus the immediate send that would
        // follow.
        AppRun.settle(() -> false, 12000);
        assertEquals(count, sent().size());
    }
}
