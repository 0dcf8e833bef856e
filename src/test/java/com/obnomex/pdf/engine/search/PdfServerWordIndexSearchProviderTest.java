package com.obnomex.pdf.engine.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PdfTextRect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Text search in an issue (job J5) over the word index shipped with it: case-insensitive, across
 * word boundaries, every occurrence, page coordinates flipped to the top-left origin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfServerWordIndexSearchProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File file, String text) throws Exception {
        // The word index sits in a subdirectory, which has to exist before the write.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    static String word(String t, int x1, int y1, int x2, int y2) {
        // The coordinates are written as JSON strings; the provider reads them as numbers.
        return "{\"t\":\"" + t + "\",\"x1\":\"" + x1 + "\",\"y1\":\"" + y1 + "\",\"x2\":\"" + x2 + "\",\"y2\":\"" + y2 + "\"}";
    }

    @Test
    public void findsPhrasesAcrossWordsWithTheirRects() throws Exception {
        File dir = tmp.newFolder("4711");
        write(new File(dir, "PagesMap.json"),
                "{\"1\":{\"PageNumber\":1,\"RealPageNumber\":1,\"DoublePage\":false,\"Box\":\"{0, 0, 600, 800}\"}}");
        // The y values count upward from the page's bottom edge, so y1 is the word's top and y2
        // its bottom, on a page 800 high.
        write(new File(dir, "wordindex/1.json"), "{\"pageWidth\":600,\"pageHeight\":800,\"words\":["
                + word("Die", 10, 790, 40, 770) + ","
                + word("Landeszeitung", 50, 790, 200, 770) + ","
                + word("berichtet", 210, 790, 300, 770) + ","
                + word("Anna", 10, 700, 60, 680) + "]}");
        PPDCore core = new PPDCore(dir);
        assertTrue(core.open());
        PdfServerWordIndexSearchProvider provider = new PdfServerWordIndexSearchProvider(dir, core);

        // The query matches the end of "Landeszeitung" and the start of "berichtet", regardless of
        // case.
        List<PdfTextSearchResult> results = provider.searchPage(0, "ZEITUNG Ber");
        assertEquals(1, results.size());
        PdfTextSearchResult hit = results.get(0);
        assertSame(core.getPage(0), hit.getPage());
        // The hit's text starts at the match and here runs to the page's last word, each word
        // followed by a space, with later words in their own case.
        assertEquals("zeitung berichtet Anna ", hit.getText());

        PdfTextRect[] rects = rectsOf(hit);
        // One rect for each whole word the match touches.
        assertEquals(2, rects.length);
        assertEquals("Landeszeitung", rects[0].text);
        assertEquals("berichtet", rects[1].text);
        assertEquals(50f, rects[0].left, 0f);
        assertEquals(10f, rects[0].top, 0f);     // 800 - 790
        assertEquals(30f, rects[0].bottom, 0f);  // 800 - 770

        // every occurrence counts: "an" in "Landeszeitung" and in "Anna"
        assertEquals(2, provider.searchPage(0, "an").size());
        // A query longer than any text on the page finds nothing.
        assertEquals(0, provider.searchPage(0, "zeitungen").size());
        // pages outside the document give nothing
        assertEquals(0, provider.searchPage(3, "die").size());
    }

    private static PdfTextRect[] rectsOf(PdfTextSearchResult result) throws Exception {
        // The result keeps its rects in a private field, which is read by reflection.
        java.lang.reflect.Field f = PdfTextSearchResult.class.getDeclaredField("rects");
        f.setAccessible(true);
        return (PdfTextRect[]) f.get(result);
    }
}
