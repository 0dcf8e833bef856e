package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obnomex.p4p.App;
import com.obnomex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** J17: the started app's session events reach the tracking service; none once the privacy switch is off. */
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

    @Test
    public void sessionEventsSentUntilPrivacySwitchOff() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        String udid = App.getInstance().getInstanceParams().getUdid();

        // the user leaves the app: ten seconds later the session ends and its events are sent
        inst.callActivityOnPause(activity);
        inst.callActivityOnStop(activity);
        assertTrue(AppRun.settle(() -> sent().size() >= 2, 20000));
        assertEquals(List.of("session_start@" + udid, "session_end@" + udid), sent());

        // back in the app, tracking switched off on the privacy page, then left again: nothing more is sent
        inst.callActivityOnStart(activity);
        inst.callActivityOnResume(activity);
        activity.findViewById(R.id.navigationDataPrivacyButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.privacySwitch) != null, 5000);
        activity.findViewById(R.id.privacySwitch).performClick();
        inst.callActivityOnPause(activity);
        inst.callActivityOnStop(activity);
        AppRun.settle(() -> false, 15000);
        assertEquals(2, sent().size());
    }
}
