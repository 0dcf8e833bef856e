package com.obnomex.pdftest;

import android.os.Environment;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Runs the PDF test program under Robolectric: its own manifest and resource apk
 * (com/obnomex/pdftest/test_config.properties) instead of the app's.
 */
public class PdfTestRunner extends RobolectricTestRunner {

    public PdfTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = PdfTestRunner.class.getResourceAsStream("test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    /** The device's storage as on a phone: mounted, with room for downloads (call in the test). */
    public static void mountStorage() {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(files, 100000, 100000, 100000);
    }
}
