package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.obnomex.p4p.ClientConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The opener the pdftest FileOpenerActivity uses (job P2): the document path and the debug flag
 * it sets reach the reader intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfReaderOpenerTest {

    @Before
    public void setUp() {
        ClientConfig.instance = new ClientConfig("ua", "1.0", "test", "k3", "user", "pass",
                "http://127.0.0.1:1", 300, "", "", "k1", "k2", null, null);
        PdfReader.instance = new PdfReader();
        PdfReader.instance.readerActivityClass = PdfReaderActivity.class;
    }

    @After
    public void tearDown() {
        PdfReader.instance = null;
        ClientConfig.instance = null;
    }

    @Test
    public void documentPathAndDebugModeGoIntoTheReaderIntent() {
        Application app = RuntimeEnvironment.getApplication();
        PdfReader.Opener opener = PdfReader.createOpener(app, new File("/data/first.pdf"));
        Intent intent = opener.getIntent();
        assertEquals("/data/first.pdf", intent.getStringExtra(PdfReaderBaseActivity.PDF_FILE_PATH));
        assertFalse(intent.getBooleanExtra("PDF_DEBUG_MODE", false));

        opener.setDocumentPath("/sdcard/other.pdf").setDebugMode(true);

        assertEquals("/sdcard/other.pdf", intent.getStringExtra(PdfReaderBaseActivity.PDF_FILE_PATH));
        assertTrue(intent.getBooleanExtra("PDF_DEBUG_MODE", false));
        assertEquals(PdfReaderActivity.class.getName(), intent.getComponent().getClassName());
    }
}
