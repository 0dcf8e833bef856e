package com.obnomex.examples;


import com.obnomex.landeszeitung.AppLauncher;
import com.obnomex.landeszeitung.AppRun;
import com.obnomex.p4p.App;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * Runs one short example of each library part neither program uses (`mvn -q test-compile exec:exec@examples`):
 * the app started under Robolectric against the server stand-in, then each example, printing what it produced.
 */
public final class LibraryExamples {

    public static void main(String[] args) throws Exception {
        AppLauncher.runAndExit(Run.class, null);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        /**
         * A class rule, so the server is up before the launch in examples() and stays up through
         * every example.
         */
        @ClassRule
        public static final AppRun.Server server = new AppRun.Server();

        @Test
        public void examples() throws Exception {
            AppRun.launchAndSettle(); // mounts the device's storage, as on a phone
            // The render example reads the first issue this step downloaded, so it must run after
            // it and needs at least one downloaded issue.
            AutoDownloadExample.NewestIssues downloaded = AutoDownloadExample.run();
            PdfPageRenderExample.run(App.getInstance().getDownloadDir(downloaded.issues()[0]).getDir());
            HtmlReaderExample.run();
            SsoExample.run();
        }
    }
}
