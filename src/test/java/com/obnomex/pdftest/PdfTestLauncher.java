package com.obnomex.pdftest;

import com.obnomex.landeszeitung.AppLauncher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Starts the PDF test program: `mvn -q test-compile exec:exec@start-pdftest`. As the app's start
 * (AppLauncher), but from the program's own manifest: the server stand-in, PdfTestApp and the
 * launcher PdfTestMainActivity, its visible texts printed and a picture saved to target/screen.png.
 */
public final class PdfTestLauncher {

    public static void main(String[] args) throws Exception {
        File log = new File("target/app-stderr.log");
        System.setErr(new PrintStream(new FileOutputStream(log), true));
        Result result = JUnitCore.runClasses(Run.class);
        System.out.println("The program's error output: " + log.getAbsolutePath());
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(PdfTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run extends AppLauncher.Run {
    }
}
