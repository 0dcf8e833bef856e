package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class TextUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sizesAreShownInGermanUnits() {
        assertEquals("512 B", TextUtils.formatByteSize(512));
        assertEquals("1,5 KB", TextUtils.formatByteSize(1536));
        assertEquals("12,3 MB", TextUtils.formatFileSize(12_900_000));
        assertEquals("2,0 GB", TextUtils.formatByteSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    public void progressIsAWholePercentageWithinBounds() {
        assertEquals("25 %", TextUtils.formatProgress(250, 1000));
        assertEquals("99 %", TextUtils.formatProgress(999, 1000));
        assertEquals("0 %", TextUtils.formatProgress(5, 0));
        assertEquals("100 %", TextUtils.formatProgress(1200, 1000));
    }

    @Test
    public void htmlEntitiesAreDecoded() {
        assertEquals("Straße & Brücke € A <b> &unknown;",
                TextUtils.decodeHtml("Stra&szlig;e &amp; Br&uuml;cke &#8364; &#x41; &lt;b&gt; &unknown;"));
        assertNull(TextUtils.decodeHtml(null));
        assertEquals("Hallo Welt", TextUtils.cleanText("<b>Hallo</b>&nbsp;\n Welt "));
    }

    @Test
    public void textFilesAreReadAsUtf8AndMissingOnesGiveNull() throws Exception {
        File file = tmp.newFile("media.json");
        FileOutputStream out = new FileOutputStream(file);
        out.write("{\"t\":\"Grüße\"}\n".getBytes("UTF-8"));
        out.close();
        assertEquals("{\"t\":\"Grüße\"}\n", TextUtils.readTextFile(file));
        assertNull(TextUtils.readTextFile(new File(tmp.getRoot(), "missing.json")));
        assertEquals("", TextUtils.readText(new File(tmp.getRoot(), "missing.html")));
    }
}
