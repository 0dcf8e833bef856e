package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * J1: the app starts through LuneburgerApp and MainActivity against the server stand-in, and starts
 * again as a new process on the files the first start left.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void startReachesHomeWithTheServersIssues() throws Exception {
        Activity activity = AppRun.launchAndSettle();

        assertEquals(1, App.getInstance().getAppState().getStatusCode());
        RecyclerView issues = activity.findViewById(R.id.issues_recycler_view);
        assertNotNull(issues);
        assertTrue(issues.getAdapter().getItemCount() > 0);
        List<String> texts = AppRun.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Heide-Magazin"));
        assertTrue(texts.toString(), texts.contains("Wochenmarkt-Prospekt"));
        // Request log entries begin with the method and path, so this shows at least one place PDF
        // was fetched.
        assertTrue(server.get().requestLog().toString(), server.get().requestLog().stream().anyMatch(r -> r.startsWith("GET /pdf/places/")));

        // The id is read before newProcess drops the singletons. Equal ids afterwards show it came
        // back from the files, not from memory.
        String appId = Settings.getInstance().getAppId();
        AppRun.newProcess();
        // The first activity isn't finished. This launch builds a new one on the new application
        // object.
        AppRun.launchAndSettle();
        assertEquals(1, App.getInstance().getAppState().getStatusCode());
        assertEquals(appId, Settings.getInstance().getAppId());
    }
}
