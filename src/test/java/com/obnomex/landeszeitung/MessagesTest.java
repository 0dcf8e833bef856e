package com.obnomex.landeszeitung;

import static com.obnomex.landeszeitung.DrawerTest.click;
import static com.obnomex.landeszeitung.DrawerTest.openDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.landeszeitung.fragments.LZInAppMessageDialogFragment;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.uilib.InAppMessageDialogFragment;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J16: hello, update and in-app messages from the server stand-in, shown and confirmed. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    /** The shown message fragment of the class (the hello one is a subclass of the in-app one). */
    private static Fragment shown(MainActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type && f.isAdded()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void helloUpdateAndInAppMessagesAreShownAndConfirmed() throws Exception {
        server.get().setHelloMessagesActive(true);
        // an older HTML message first, whose page the server lacks (the app keeps the newest message only)
        server.get().addInappMessage(new JSONObject().put("id", 500).put("msg", server.get().baseUrl() + "/inappmsg/500.html")
                .put("format", "html").put("type", "HTML"));
        server.get().addInappMessage(new JSONObject().put("id", 501).put("msg", "Neu: der Themenmonitor")
                .put("format", "text").put("type", "TEXT"));
        MainActivity a = (MainActivity) AppRun.launchAndSettle();

        // the in-app message is shown and confirmed to the server
        assertTrue(AppRun.settle(() -> AppRun.visibleTexts(a.getWindow().getDecorView()).contains("Neu: der Themenmonitor"), 10000));
        assertTrue(AppRun.settle(() -> server.get().requestLog().stream()
                .anyMatch(r -> r.startsWith("POST /p4plife/api/msg/inappmsg/confirm")), 10000));
        Fragment inApp = shown(a, InAppMessageDialogFragment.class);
        // closed with the close text the panel shows
        assertTrue(AppRun.visibleTexts(inApp.getView()).contains("Schließen"));
        inApp.getView().findViewById(R.id.HelloMessageDialog_TextCloseButton).performClick();
        AppRun.settle(() -> false, 300);
        assertFalse(inApp.isAdded());

        // the hello and the update message, each on its tab
        Fragment hello = shown(a, LZInAppMessageDialogFragment.class);
        assertTrue(hello.getView().findViewById(R.id.HelloMessageDialog_HelloButton).isEnabled());
        assertTrue(hello.getView().findViewById(R.id.HelloMessageDialog_UpdateButton).isEnabled());
        hello.getView().findViewById(R.id.HelloMessageDialog_TextCloseButton).performClick();
        AppRun.settle(() -> false, 300);
        assertFalse(hello.isAdded());

        // the drawer's settings show them again
        openDrawer(a);
        click(a, R.id.navigationSettingsButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.navigationDrawerSettingsInAppMessage).getVisibility());
        click(a, R.id.navigationDrawerSettingsInAppMessage);
        assertTrue(AppRun.settle(() -> AppRun.visibleTexts(a.getWindow().getDecorView()).contains("Neu: der Themenmonitor"), 10000));
        openDrawer(a);
        click(a, R.id.navigationDrawerSettingsHelloMessage);
        assertTrue(shown(a, LZInAppMessageDialogFragment.class) != null);

        // the HTML message's missing page left no empty page in its place
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.startsWith("GET /inappmsg/500.html -> 404")));
        assertFalse(new File(InappMsgService.getInstance().getDirectory(), "500/index.html").exists());
    }
}
