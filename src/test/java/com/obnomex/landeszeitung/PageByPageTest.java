package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J27: an issue of a group the config marks page-by-page comes as a page map first, then page by page. */
@RunWith(RobolectricTestRunner.class)
public class PageByPageTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
        server.grantPurchase(null, "lz.einzelausgabe", 101, 10503, 1);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void pagesArriveOneByOneInTheReader() throws Exception {
        Activity main = AppRun.launchAndSettle();
        PdfActivity reader = ReaderToolsTest.open(main, 2).get();
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.pdfViewPager)).getAdapter().getCount());
        assertTrue(server.requestLog().toString(), server.requestLog().stream().anyMatch(r -> r.contains("/10503/10503.zip")));
        // each page comes by its own part and becomes readable in the open reader
        PdfRawPage[] pages = PdfReaderActivity.getInstance().getRawPages();
        assertTrue(AppRun.settle(() -> Arrays.stream(pages).allMatch(p -> p.getLib() != null), 60000));
        assertTrue(server.requestLog().stream().anyMatch(r -> r.contains("/10503/10503.1.zip")));
        assertTrue(server.requestLog().stream().anyMatch(r -> r.contains("/10503/10503.2.zip")));
    }
}
