package com.obnomex.pdftest;

import com.obnomex.landeszeitung.AppLauncher;

import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the PDF test program: `mvn -q test-compile exec:exec@start-pdftest`. As the app's start
 * (AppLauncher), but from the program's own manifest: the server stand-in, PdfTestApp and the
 * launcher PdfTestMainActivity, its visible texts printed and a picture saved to target/screen.png.
 */
public final class PdfTestLauncher {

    public static void main(String[] args) throws Exception {
        AppLauncher.runAndExit(Run.class, "The program's error output: ");
    }

    /**
     * Run adds nothing of its own; the runner annotation alone makes it start the PDF test program
     * instead of the app.
     */
    @RunWith(PdfTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run extends AppLauncher.Run {
    }
}
