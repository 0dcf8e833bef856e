package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.activities.LZPdfIndexActivity;
import com.obnomex.landeszeitung.activities.PdfAVActivity;
import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.landeszeitung.xmlfeatures.MerkzettelService;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** J3: issues tapped in the home list are downloaded and open in the page reader and its page index. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueReaderTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
        server.grantPurchase(null, "lz.abo.monat", 101, -1, 30);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void tappedIssuesDownloadAndOpenInTheReader() throws Exception {
        Activity main = AppRun.launchAndSettle();

        // a prospect, open to all by the app's own rule: one page
        ActivityController<PdfActivity> prospect = tapAndOpen(main, R.id.prospects_recycler_view, R.id.supplement_cover);
        assertEquals(1, pager(prospect.get()).getAdapter().getCount());
        prospect.pause().stop().destroy();

        // the newest LAND issue, under the subscription granted above: two pages, drawn as tiles
        ActivityController<PdfActivity> issue = tapAndOpen(main, R.id.issues_recycler_view, R.id.issue_cover);
        assertEquals(2, pager(issue.get()).getAdapter().getCount());
        assertTrue(server.requestLog().toString(), server.requestLog().stream().anyMatch(r -> r.contains("/10701/10701.zip")));
        assertTrue(server.requestLog().stream().anyMatch(r -> r.contains("/10501/10501.zip")));

        // a tap on the page's head shows the overlay: its thumbnail strip and page index show both pages
        tap(pageView(issue.get()), 100, 5);
        ViewGroup strip = issue.get().findViewById(R.id.pdfOverlayThumbsListView);
        assertTrue(AppRun.settle(() -> strip.getChildCount() == 2
                && ((ImageView) strip.getChildAt(1).findViewById(R.id.pdfOThumbSinglePageImage)).getDrawable() != null, 20000));
        // while the strip shows, a tap toggles it (the first marks it shown, the second hides it)
        issue.get().findViewById(R.id.pdfThumbsToggleBtn).performClick();
        issue.get().findViewById(R.id.pdfThumbsToggleBtn).performClick();
        issue.get().findViewById(R.id.pdfOverlayThumbGridBtn).performClick();
        Intent index = shadowOf(issue.get()).getNextStartedActivity();
        assertEquals(LZPdfIndexActivity.class.getName(), index.getComponent().getClassName());
        Activity indexActivity = Robolectric.buildActivity(LZPdfIndexActivity.class, index).setup().get();
        GridView grid = indexActivity.findViewById(R.id.pdfIndexGrid);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(AppRun.settle(() -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.pdfIndexCoverImageView)).getDrawable() != null, 20000));
    }

    /** J4: an article box tapped on a page opens the issue's articles in the article view. */
    @Test
    public void tappedArticleOpensTheArticleView() throws Exception {
        Activity main = AppRun.launchAndSettle();
        ActivityController<PdfActivity> issue = tapAndOpen(main, R.id.issues_recycler_view, R.id.issue_cover);
        // the article service the view binds to, as the system hands it over
        Intent service = new Intent(RuntimeEnvironment.getApplication(), MerkzettelService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                service.getComponent(), Robolectric.buildService(MerkzettelService.class).create().get().onBind(service));

        org.robolectric.shadows.ShadowLog.stream = System.err;
        System.err.println("MEDIA " + issue.get().getMediaItems(0) + " overlay " + issue.get().isOverlayShown() + " pv " + pageView(issue.get()).getWidth() + "x" + pageView(issue.get()).getHeight());
        if (issue.get().getMediaItems(0) != null) for (Object o : issue.get().getMediaItems(0)) { com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem m = (com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem) o; System.err.println(" item " + m.getBounds() + " " + m.getIndex()); }
        tap(pageView(issue.get()), 160, 130);
        System.err.println("AFTER overlay " + issue.get().isOverlayShown());
        for (Object o : issue.get().getMediaItems(0)) { com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem m = (com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem) o; System.err.println(" item " + m.getBounds() + " " + m.getIndex()); }
        Intent started = shadowOf(issue.get()).getNextStartedActivity();
        assertNotNull(started);
        PdfAVActivity av = Robolectric.buildActivity(PdfAVActivity.class, started).setup().get();
        AppRun.settle(() -> false, 3000);
        System.err.println("AV " + AppRun.visibleTexts(av.getWindow().getDecorView()) + " n=" + av.getArticles().size());
        WebView web = findWeb(av.getWindow().getDecorView());
        System.err.println("WEB " + (web == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data));
    }

    static WebView findWeb(View v) {
        if (v instanceof WebView && v.isShown()) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { WebView w = findWeb(((ViewGroup) v).getChildAt(i)); if (w != null) return w; }
        return null;
    }

    private static ActivityController<PdfActivity> tapAndOpen(Activity main, int list, int cover) throws Exception {
        RecyclerView recycler = main.findViewById(list);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(cover).performClick();
        Intent[] started = {null};
        assertTrue(AppRun.settle(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000));
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class, started[0]).setup();
        assertTrue(AppRun.settle(() -> pager(reader.get()).getAdapter() != null, 20000));
        return reader;
    }

    /** The page view the reader shows. */
    static PdfView pageView(Activity reader) {
        List<View> found = new ArrayList<>();
        collect(pager(reader), found);
        return (PdfView) found.get(0);
    }

    private static void collect(View v, List<View> found) {
        if (v instanceof PdfView && v.isShown()) {
            found.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    /** A finger's tap at (x, y) of the view, then the time a single tap needs to be confirmed. */
    static void tap(View v, float x, float y) throws InterruptedException {
        // the screen shows the window first (the page lays out its media boxes as it is drawn)
        View root = v.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.settle(() -> false, 1000);
    }

    private static ViewPager pager(Activity reader) {
        return reader.findViewById(R.id.pdfViewPager);
    }
}
