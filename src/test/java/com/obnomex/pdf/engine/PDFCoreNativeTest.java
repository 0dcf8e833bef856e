package com.obnomex.pdf.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Opening an issue PDF in the reader (job J3) through PDFCore and the native engine stand-in
 * (libpdf from stubs/pdf, loaded through -Djava.library.path): page count and page sizes come
 * from the file's page tree, and a tile renders into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PDFCoreNativeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a PDF with a page tree: an inherited A4 page, a spread with its own box, a rotated page */
    static byte[] samplePdf() {
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 595 842] >>",
                "<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 << /Type /Font >> >> >> >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 1190 842] >>",
                "<< /Type /Page /Parent 2 0 R /Rotate 90 >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    static File write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    @Test
    public void reportsPageCountAndSizesAndRendersTiles() throws Exception {
        File dir = tmp.newFolder("4711");
        File pdf = write(new File(dir, "4711.pdf"), samplePdf());

        PDFCore core = new PDFCore(pdf.getAbsolutePath(), 72);
        assertTrue(core.open());
        assertEquals(3, core.getPageCount());
        // sizes in pixels at 72 dpi = points; page 1 inherits the A4 box of its parent
        assertEquals(595, core.getPage(0).sourceWidth);
        assertEquals(842, core.getPage(0).sourceHeight);
        assertEquals(1190, core.getPage(1).sourceWidth);
        assertEquals(842, core.getPage(2).sourceWidth);
        assertEquals(595, core.getPage(2).sourceHeight);
        assertTrue(core.getPage(0).isLandscape());   // a single tall page
        assertFalse(core.getPage(1).isLandscape());  // a spread

        // a 100x50 tile at the left edge of page 0 rendered at 200x280
        Bitmap bmp = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        core.noteRecentPage(0);
        assertTrue(core.renderTile(0, bmp, 100, 50, 0, 0, 200, 280));
        assertEquals(0xFFFFFFFF, bmp.getPixel(50, 25));
        assertTrue(bmp.getPixel(0, 25) != 0xFFFFFFFF);   // the page's left border
        assertEquals(0xFFFFFFFF, bmp.getPixel(99, 25));  // no right border inside this tile

        // the dpi scales the sizes, and a closed engine can be opened again
        core.close(false);
        PDFCore small = new PDFCore(pdf.getAbsolutePath(), 16);
        assertTrue(small.open());
        assertEquals(132, small.getPage(0).sourceWidth);   // 595 * 16 / 72
        assertEquals(187, small.getPage(0).sourceHeight);  // 842 * 16 / 72
        assertTrue(core.open());
        assertEquals(3, core.getPageCount());
    }

    @Test
    public void refusesFilesThatAreNoPdf() throws Exception {
        File dir = tmp.newFolder("bad");
        File notPdf = write(new File(dir, "bad.pdf"), "hello".getBytes(StandardCharsets.US_ASCII));
        assertFalse(new PDFCore(notPdf.getAbsolutePath(), 64).open());
        assertFalse(new PDFCore(new File(dir, "missing.pdf").getAbsolutePath(), 64).open());
    }
}
