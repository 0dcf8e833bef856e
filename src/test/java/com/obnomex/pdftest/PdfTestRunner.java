package com.obnomex.pdftest;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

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

    /**
     * Replaces the build system's properties (manifest, resources) with the PDF test program's. A
     * missing resource makes Properties.load throw a NullPointerException, not the IOException
     * caught here.
     */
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
}
