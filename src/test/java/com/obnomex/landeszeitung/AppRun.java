package com.obnomex.landeszeitung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the app the way Android starts it: the server stand-in on this machine, the app's server
 * setting pointed at it, then the launcher activity the manifest declares.
 */
public final class AppRun {

    /** The event queue holds its receivers weakly. */
    private static EvReceiver initDoneReceiver;

    private AppRun() {
    }

    /** Starts the server stand-in on a free port and points the app's server setting at it. */
    public static StubServer startServer() throws IOException {
        StubServer server = StubServer.start(new File("stubs/server/data"), 0);
        System.setProperty("obnomex.serverUrl", server.baseUrl());
        return server;
    }

    /**
     * The server stand-in of a test class ({@code @ClassRule}): started before its tests, so before
     * the app is created, and stopped after them.
     */
    public static final class Server extends ExternalResource {
        private StubServer server;

        @Override
        protected void before() throws IOException {
            server = startServer();
        }

        @Override
        protected void after() {
            server.stop();
        }

        public StubServer get() {
            return server;
        }

        /** Starts the stand-in again on its port, after a test stopped it. */
        public void restart() throws IOException {
            // This reuses the port from the previous base URL, so the server property set at start
            // stays valid. It is only valid after before() has run.
            server = StubServer.start(new File("stubs/server/data"), java.net.URI.create(server.baseUrl()).getPort());
        }
    }

    /** The launcher activity of the manifest, created, started and resumed. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The device's storage is mounted and has room, as on a phone (Robolectric starts with it
        // removed and empty).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // The figures are total, free and available blocks, all equal, so the storage reads as
        // empty and roomy.
        ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 100000, 100000);
        // This is null if the manifest declares no launcher activity, and the next statement then
        // fails.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create and resume.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Ends the app's process as a phone does, telling the app nothing, and starts a new one on the
     * files it left: each app class's singleton (a static field of its own type) is dropped and a
     * new application object of the manifest's class is created on the same context.
     */
    public static void newProcess() throws Exception {
        Application old = RuntimeEnvironment.getApplication();
        Path classes = Paths.get("target/classes");
        List<Path> files;
        // The walk is closed by try-with-resources because Files.walk keeps directory handles open
        // until closed.
        try (Stream<Path> walk = Files.walk(classes.resolve("com/obnomex"))) {
            files = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : files) {
            // For example, target/classes/com/obnomex/p4p/App$1.class becomes
            // com.obnomex.p4p.App$1.
            String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            try {
                // Passing false loads the class without running its static initializers. The app's
                // own loader is used so the fields cleared are those the running app sees.
                Class<?> c = Class.forName(name, false, old.getClass().getClassLoader());
                for (Field f : c.getDeclaredFields()) {
                    // Final fields can't be reset, so only non-final static fields whose type is
                    // the class itself are dropped.
                    if (f.getType() == c && Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (Throwable notInThisBuild) {
            }
        }
        Application app = old.getClass().getDeclaredConstructor().newInstance();
        // The hidden attach is called on the old base context, so the new application sees the
        // same files and preferences the old one left.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, old.getBaseContext()));
        // This is replaced before onCreate so that getApplication() already returns the new object
        // while it starts, and so does the next launch().
        RuntimeEnvironment.application = app;
        app.onCreate();
    }

    /**
     * Lets the main looper (its clock going along with real time, so delayed posts and animations
     * run) and the background work run until the condition holds or time is up.
     */
    public static boolean settle(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // The looper clock moves 50 ms, then the thread sleeps 50 ms for background threads.
            // Looper time therefore advances at about real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // On timeout, anything already due runs once more before the last check. The result is
        // false rather than an exception, so callers decide whether to assert.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Launches the launcher activity and waits until start-up settles: the app posted its
     * "init done" event (or ended in a state other than loaded, which it reports by a dialog) and
     * the screen's texts then stayed the same for two seconds (lists and covers filled). Gives up
     * after two minutes.
     */
    public static Activity launchAndSettle() throws Exception {
        // A one-element array lets the lambda set a flag that a captured local couldn't.
        final boolean[] initDone = {false};
        // The receiver is kept in the static field, not a local, so the weakly held receiver stays
        // reachable until the event comes.
        initDoneReceiver = (event, data) -> {
            initDone[0] = true;
            return false;
        };
        // The receiver is registered before launch so an event posted during creation isn't
        // missed.
        EV.register("evAppInitDone", initDoneReceiver);
        Activity activity = launch();
        // The result is ignored: on timeout the stability wait below still runs.
        settle(() -> initDone[0] || failedState(), 120000);
        // Null makes the first read always count as a change.
        List<String> last = null;
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 60000;
        // The loop ends once the texts have been unchanged for 2 s, or after at most 60 s. For
        // example, with a last change at 0.7 s, it returns at about 2.7 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 2000) {
            settle(() -> false, 250);
            List<String> now = visibleTexts(activity.getWindow().getDecorView());
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            }
        }
        return activity;
    }

    private static boolean failedState() {
        com.obnomex.p4p.AppState state = com.obnomex.p4p.App.getInstance().getAppState();
        // A null state and codes 0, 1 and 2 keep waiting (1 is what a loaded start reports). Any
        // other code, such as -1 for an unreachable server, ends the wait early.
        return state != null && state.getStatusCode() != 0 && state.getStatusCode() != 1 && state.getStatusCode() != 2;
    }

    /** The texts of the visible text views below the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that isn't visible hides its whole subtree, so its children aren't visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePicture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a window not yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
