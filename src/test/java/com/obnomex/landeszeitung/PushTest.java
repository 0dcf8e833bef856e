package com.obnomex.landeszeitung;

import static com.obnomex.landeszeitung.DrawerTest.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CompoundButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.pushlib.PushService;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * J15: push state and token registration with the push stand-in, push channels from the drawer's
 * settings, a message becomes a notification with its image, and its opening (after a second message) is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    private boolean requested(String part) {
        // Counts only requests logged as ending in 200.
        return server.get().requestLog().stream().anyMatch(r -> r.contains(part) && r.endsWith("200"));
    }

    @Test
    public void tokenChannelsAndNotification() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        Application app = RuntimeEnvironment.getApplication();
        // at start the app asks the push service for this device's push state and switches it on
        assertTrue(AppRun.settle(() -> requested("opcode=getpushstate") && requested("opcode=setpushstateon"), 10000));

        // the service the manifest registers for Firebase's messaging event
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(event, 0);
        // Exactly one service may answer the event.
        assertEquals(1, found.size());
        @SuppressWarnings("unchecked")
        Class<? extends PushService> cls = (Class<? extends PushService>) Class.forName(found.get(0).serviceInfo.name);
        PushService service = Robolectric.buildService(cls, event).create().get();

        // The token is handed in directly, as Firebase would. The register request must carry it.
        service.onNewToken("fcm-token-1");
        assertTrue(AppRun.settle(() -> PushManager.getInstance().hasToken(), 10000));
        assertTrue(requested("opcode=register&token=fcm-token-1"));

        // the drawer's settings, push page: the news channel switched off and on again
        activity.findViewById(R.id.topBarBurgerButton).performClick();
        // Waits frames until the drawer is open before tapping inside it.
        frames(activity, () -> ((MainActivity) activity).getNavigationDrawerFragment().isDrawerOpen());
        activity.findViewById(R.id.navigationSettingsButton).performClick();
        activity.findViewById(R.id.navigationDrawerSettingsPushButton).performClick();
        CompoundButton pushes = activity.findViewById(R.id.pushes_switch);
        assertTrue(frames(activity, pushes::isShown) && pushes.isEnabled());
        // Only requests after this index count, so subscribe calls from start-up are left out.
        int before = server.get().requestLog().size();
        pushes.performClick();
        pushes.performClick();
        // Switching off and on again must send exactly one bulksubscribe with an empty channel.
        assertTrue(AppRun.settle(() -> server.get().requestLog().subList(before, server.get().requestLog().size()).stream()
                .filter(r -> r.contains("opcode=bulksubscribe&channel=&")).count() == 1, 10000));
        // Whatever the final switch state is, channel "20682" must agree with it.
        assertEquals(pushes.isChecked(), DirectPushManager.getInstance().getChannel("20682").isSubscribed());

        // the user leaves the app; a message with an image arrives
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // The image comes from the test server, so the notification can fetch it. EXTRA_PICTURE
        // below is where the big picture lands.
        String image = server.get().baseUrl() + "/pdf/published/company/17/pdfplace/101/pages/10501/pdf-10501-page-0-cover-big.jpg";
        // The action's trackId push-7 is what the server must see reported as opened at the end.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", "Die neue Ausgabe ist da").addData("media-url", image)
                .addData("acction", "{\"trackId\":\"push-7\"}").build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRun.settle(() -> shadowOf(nm).getAllNotifications().size() > 0, 20000));
        // Taken while it is still the only notification, so index 0 is this message.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Die neue Ausgabe ist da", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // then a second message, without an action: a notification of its own
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Wetterwarnung").build());
        // A count of 2 means the second message didn't replace the first.
        assertTrue(AppRun.settle(() -> shadowOf(nm).getAllNotifications().size() == 2, 20000));

        // the user taps the first: the app opens with its message and tells the server that push was opened
        n.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("Die neue Ausgabe ist da", opened.getStringExtra("message"));
        // Built from the notification's intent, so the app runs its opening path with the message
        // extra.
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertTrue(AppRun.settle(() -> server.get().pushOpens().contains("push-7"), 20000));
    }
}
