package com.obnomex.landeszeitung;

import android.app.Activity;
import com.obnomex.stubserver.StubServer;
import com.obnomex.pushlib.PushManager;
import com.obnomex.pushlib.DirectPushManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchI13Test {
    static StubServer server;
    @BeforeClass public static void s() throws Exception { server = AppRun.startServer(); }
    @AfterClass public static void e() { server.stop(); }
    @Test public void explore() throws Exception {
        Activity a = AppRun.launchAndSettle();
        AppRun.settle(() -> false, 5000);
        for (String r : server.requestLog()) System.out.println("REQ " + r);
        System.out.println("EVENTS " + server.trackedEvents());
        System.out.println("PM " + PushManager.getInstance() + " token=" + (PushManager.getInstance()==null?null:PushManager.getInstance().hasToken()) + " enabled=" + (PushManager.getInstance()==null?null:PushManager.getInstance().isPushEnabled()));
        System.out.println("DPM " + DirectPushManager.getInstance());
        Object t = com.obnomex.analytics.P4PLifeTracker.getInstance();
        java.lang.reflect.Field fi = t.getClass().getDeclaredField("initializer"); fi.setAccessible(true);
        Object ini = fi.get(t);
        java.lang.reflect.Field fc = ini.getClass().getDeclaredField("configFileName"); fc.setAccessible(true);
        System.out.println("TRACKER cfg=" + fc.get(ini));
        java.lang.reflect.Field fco = t.getClass().getDeclaredField("config"); fco.setAccessible(true);
        Object co = fco.get(t);
        java.lang.reflect.Field fj = co.getClass().getDeclaredField("json"); fj.setAccessible(true);
        System.out.println("TRACKER json=" + fj.get(co) + " off=" + com.obnomex.analytics.TrackingManager.getInstance().isTrackingOff());
        for (org.robolectric.shadows.ShadowLog.LogItem li : org.robolectric.shadows.ShadowLog.getLogs()) if (li.tag != null && (li.tag.contains("Life") || li.tag.contains("Push"))) System.out.println("LOG " + li.tag + " " + li.msg + " " + li.throwable);
    }
}
