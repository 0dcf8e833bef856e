package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

/** J27: an issue of a group the config marks page-by-page comes as a page map first, then page by page. */
@RunWith(RobolectricTestRunner.class)
public class PageByPageTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void standIns() throws Exception {
        // A purchase of exactly issue 10503, the one opened at list position 2 below.
        server.get().grantPurchase(null, "lz.einzelausgabe", 101, 10503, 1);
    }

    @Test
    public void pagesArriveOneByOneInTheReader() throws Exception {
        Activity main = AppRun.launchAndSettle();
        PdfActivity reader = IssueReaderTest.tapAndOpen(main, R.id.issues_recycler_view, 2, R.id.issue_cover).get();
        assertEquals(2, ((ViewPager) reader.findViewById(R.id.pdfViewPager)).getAdapter().getCount());
        // The log is the failure message, so a miss shows what was requested.
        assertTrue(server.get().requestLog().toString(), server.get().requestLog().stream().anyMatch(r -> r.contains("/10503/10503.zip")));
        // each page comes by its own part and becomes readable in the open reader
        PdfRawPage[] pages = PdfReaderActivity.getInstance().getRawPages();
        // Right after the page map opens, no page has its content yet.
        assertTrue(Arrays.stream(pages).noneMatch(p -> p.getLib() != null));
        // The host doesn't run started services. One instance is created by hand and fed each
        // command.
        ServiceController<PdfPPDService> service = Robolectric.buildService(PdfPPDService.class).create();
        int[] id = {0};
        assertTrue(AppRun.settle(() -> {
            // the host hands each started service intent on to the one running service
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                // Other started services are taken off the queue here and dropped. Each command
                // gets the next start id, counting from 1.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(PdfPPDService.class.getName())) {
                    service.withIntent(i).startCommand(0, ++id[0]);
                }
            }
            // Done only when every page has its content.
            return Arrays.stream(pages).allMatch(p -> p.getLib() != null);
        }, 60000));
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.contains("/10503/10503.1.zip")));
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.contains("/10503/10503.2.zip")));
    }
}
