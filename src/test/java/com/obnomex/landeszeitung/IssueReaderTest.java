package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.activities.LZPdfIndexActivity;
import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;


/** J3: issues tapped in the home list are downloaded and open in the page reader and its page index. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueReaderTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void standIns() throws Exception {
        server.get().grantPurchase(null, "lz.abo.monat", 101, -1, 30);
    }

    @Test
    public void tappedIssuesDownloadAndOpenInTheReader() throws Exception {
        Activity main = AppRun.launchAndSettle();

        // a prospect, open to all by the app's own rule, split into parts: one page from its first part
        ActivityController<PdfActivity> prospect = tapAndOpen(main, R.id.prospects_recycler_view, 1, R.id.supplement_cover);
        assertEquals(1, pager(prospect.get()).getAdapter().getCount());
        assertTrue(server.get().requestLog().toString(), server.get().requestLog().stream().anyMatch(r -> r.contains("/10702/10702.1.zip -> 200")));
        assertTrue(server.get().requestLog().stream().noneMatch(r -> r.contains(".1.1.zip")));
        prospect.pause().stop().destroy();

        // the newest LAND issue's download fails with the server gone: the app stays up and opens nothing
        server.get().stop();
        RecyclerView issues = main.findViewById(R.id.issues_recycler_view);
        issues.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.issue_cover).performClick();
        ZipDir dir = App.getInstance().getDownloadDir(App.getInstance().getAppState().getPdfPlaces().getDocumentById(10501));
        assertTrue(AppRun.settle(() -> dir.getSubtitle() != null, 30000));
        AppRun.settle(() -> false, 1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        server.restart();

        // tapped again, under the subscription granted above, it downloads and opens: two pages
        ActivityController<PdfActivity> issue = tapAndOpen(main, R.id.issues_recycler_view, 0, R.id.issue_cover);
        assertEquals(2, pager(issue.get()).getAdapter().getCount());
        assertFalse(issue.get().isFinishing());
        assertTrue(server.get().requestLog().stream().anyMatch(r -> r.contains("/10501/10501.zip")));

        // a tap on the page's head shows the overlay: its thumbnail strip and page index show both pages
        tap(pageView(issue.get()), 100, 5);
        ViewGroup strip = issue.get().findViewById(R.id.pdfOverlayThumbsListView);
        assertTrue(AppRun.settle(() -> strip.getChildCount() == 2
                && ((ImageView) strip.getChildAt(1).findViewById(R.id.pdfOThumbSinglePageImage)).getDrawable() != null, 20000));
        // each thumbnail names the section that starts on its page (its first article's category)
        assertEquals("Lokales", ((TextView) strip.getChildAt(0).findViewById(R.id.pdfOThumbRessortTextView)).getText().toString());
        assertEquals("Sport", ((TextView) strip.getChildAt(1).findViewById(R.id.pdfOThumbRessortTextView)).getText().toString());
        // while the strip shows, a tap toggles it (the first marks it shown, the second hides it)
        issue.get().findViewById(R.id.pdfThumbsToggleBtn).performClick();
        issue.get().findViewById(R.id.pdfThumbsToggleBtn).performClick();
        assertEquals(View.INVISIBLE, strip.getVisibility());
        issue.get().findViewById(R.id.pdfOverlayThumbGridBtn).performClick();
        Intent index = shadowOf(issue.get()).getNextStartedActivity();
        assertEquals(LZPdfIndexActivity.class.getName(), index.getComponent().getClassName());
        Activity indexActivity = Robolectric.buildActivity(LZPdfIndexActivity.class, index).setup().get();
        GridView grid = indexActivity.findViewById(R.id.pdfIndexGrid);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(AppRun.settle(() -> grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.pdfIndexCoverImageView)).getDrawable() != null, 20000));
    }

    /** Taps the cover of a list's issue, then opens the reader the app starts for it once the issue shows. */
    public static ActivityController<PdfActivity> tapAndOpen(Activity main, int list, int position, int cover) throws Exception {
        RecyclerView recycler = main.findViewById(list);
        recycler.scrollToPosition(position);
        AppRun.settle(() -> recycler.findViewHolderForAdapterPosition(position) != null, 5000);
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(cover).performClick();
        Intent[] started = {null};
        assertTrue(AppRun.settle(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000));
        ActivityController<PdfActivity> reader = Robolectric.buildActivity(PdfActivity.class, started[0]).setup();
        assertTrue(AppRun.settle(() -> pager(reader.get()).getAdapter() != null, 20000));
        return reader;
    }

    /** The page view the reader shows. */
    static PdfView pageView(Activity reader) {
        return (PdfView) find(pager(reader), PdfView.class);
    }

    /** The first shown view of the type below the view. */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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
