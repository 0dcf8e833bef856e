package com.obnomex.landeszeitung;

import android.app.Activity;


import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Starts the e-paper app: `mvn -q test-compile exec:exec@start`. Starts the server stand-in,
 * runs the launcher activity under Robolectric until start-up settles, prints the screen's visible
 * texts and saves a picture of the screen to target/screen.png.
 */
public final class AppLauncher {

    public static void main(String[] args) throws Exception {
        runAndExit(Run.class, "The app's error output: ");
    }

    /**
     * Runs the class under JUnit, prints its failures and exits with its result. The app prints its
     * own stack traces (e.g. the Wi-Fi MAC lookup); they go to target/app-stderr.log, whose path
     * follows logLabel when one is given.
     */
    public static void runAndExit(Class<?> run, String logLabel) throws IOException {
        File log = new File("target/app-stderr.log");
        // Standard error is redirected before the run so the app's own stack traces go to the log
        // instead of mixing with the screen texts. Autoflush keeps the file complete even though
        // System.exit follows.
        System.setErr(new PrintStream(new FileOutputStream(log), true));
        Result result = JUnitCore.runClasses(run);
        if (logLabel != null) {
            System.out.println(logLabel + log.getAbsolutePath());
        }
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status is 0 only when every test of the class passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @ClassRule
        public static final AppRun.Server server = new AppRun.Server();

        @Test
        public void start() throws Exception {
            Activity activity = AppRun.launchAndSettle();
            System.out.println("Screen texts:");
            for (String text : AppRun.visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            File picture = new File("target/screen.png");
            AppRun.savePicture(activity, picture);
            System.out.println("Picture of the screen: " + picture.getAbsolutePath());
        }
    }
}
