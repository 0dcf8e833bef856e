package com.obnomex.pdf.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A page-by-page issue (job J27/J3): PagesMap.json gives the pages, their numbers, spreads and
 * sizes; a page's thumbnail moves into the cache once its PDF is there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PPDPagesMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    static File issueDir(TemporaryFolder tmp) throws Exception {
        File dir = tmp.newFolder("4711");
        write(new File(dir, "PagesMap.json"),
                "{\"1\":{\"PageNumber\":1,\"RealPageNumber\":1,\"DoublePage\":false,\"Box\":\"{0, 0, 595, 842}\"},"
              + "\"2\":{\"PageNumber\":2,\"RealPageNumber\":2,\"DoublePage\":true,\"Box\":\"{0, 0, 1190, 842}\"}}");
        return dir;
    }

    @Test
    public void readsPagesNumbersSpreadsAndBoxes() throws Exception {
        File dir = issueDir(tmp);
        PPDPagesMap map = new PPDPagesMap(dir);

        assertEquals(2, map.getPageCount());
        // Pages are indexed from 0, while PagesMap.json numbers them from 1.
        assertArrayEquals(new int[]{1}, map.getPage(0).realPages);
        // A double page covers two real page numbers: page 2 and the one after it.
        assertArrayEquals(new int[]{2, 3}, map.getPage(1).realPages);
        assertEquals(1190, map.getPage(1).box.width());
        assertEquals(842, map.getPage(1).box.height());
        // findPage looks up a real page number and answers with the page's index.
        assertEquals(1, map.findPage(2).index);
        // Opening the map creates the cache directory.
        assertTrue(new File(dir, "cache").isDirectory());

        // the thumbnail of page 2 moves to cache/1.thumb once 4711.2.pdf exists
        write(new File(dir, "Page_2.png"), "png");
        // Without the page's PDF, named <issue dir>.<page number>.pdf, the thumbnail stays where
        // it is.
        assertFalse(map.getPage(1).saveThumbnail());
        write(new File(dir, "4711.2.pdf"), "%PDF-1.4");
        assertTrue(map.getPage(1).saveThumbnail());
        // The cached thumbnail is named by page index (1), the source file by page number (2).
        assertTrue(new File(dir, "cache/1.thumb").exists());
        assertFalse(new File(dir, "Page_2.png").exists());
        // Only page 2, whose PDF is present, is flagged.
        assertArrayEquals(new boolean[]{false, true}, map.getPageFlags());
    }

    @Test
    public void coreSizesPagesFromBoxesAndFindsEnabledPageFiles() throws Exception {
        File dir = issueDir(tmp);
        // The PDF of page 2 exists before opening; page 1 has none.
        write(new File(dir, "4711.2.pdf"), "%PDF-1.4");
        PPDCore core = new PPDCore(dir);

        assertTrue(core.open());
        assertEquals(2, core.getPageCount());
        // a single tall page and a spread
        assertTrue(core.getPage(0).isLandscape());
        assertFalse(core.getPage(1).isLandscape());
        assertEquals(2, core.getPageNumber(1));

        core.setEnabledPages(new boolean[]{false, true});
        // A disabled page has no page file, whatever lies on disk.
        assertNull(core.getPageFile(0));
        assertEquals(new File(dir, "4711.2.pdf"), core.getPageFile(1));
        assertTrue(core.isPageEnabled(1));
        assertFalse(core.isPageEnabled(0));
    }
}
