package com.obnomex.landeszeitung;

import static com.obnomex.landeszeitung.IssueReaderTest.tap;
import static com.obnomex.landeszeitung.IssueReaderTest.tapAndOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** J5: the reader's tools on an issue opened from home: text search, page bookmarks, share (page, cut-out), links, crossword. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @BeforeClass
    public static void standIns() throws Exception {
        // Both purchases are granted before any activity is launched, so the app finds them when
        // it first starts.
        server.get().grantPurchase(null, "lz.abo.monat", 101, -1, 30);
        server.get().grantPurchase(null, "lz.einzelausgabe", 101, 10502, 1);
    }

    @Test
    public void readerToolsWorkOnAnOpenIssue() throws Exception {
        Activity main = AppRun.launchAndSettle();
        ActivityController<PdfActivity> reader = tapAndOpen(main, R.id.issues_recycler_view, 0, R.id.issue_cover);
        PdfActivity r = reader.get();

        // text search over the issue's word index: "der" is three times on page 1, once on page 2
        tools(r);
        r.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
        ((EditText) r.findViewById(R.id.pdfSearchEditText)).setText("der");
        ListView hits = r.findViewById(R.id.pdfSearchListView);
        // The wait also requires at least four rows to be laid out, because the click below needs
        // child 3 to exist.
        assertTrue(AppRun.settle(() -> hits.getAdapter().getCount() == 5 && hits.getChildCount() >= 4, 20000));
        // Row 3 is expected to lead to the second page, pager index 1.
        hits.performItemClick(hits.getChildAt(3), 3, 3);
        assertTrue(AppRun.settle(() -> pager(r).getCurrentItem() == 1, 5000));

        // page bookmarks by the reader's bookmark action, on page 2 and on page 1
        tools(r);
        r.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        pager(r).setCurrentItem(0, false);
        // The condition never holds, so this waits the full second for the page change to take
        // effect before the next bookmark.
        AppRun.settle(() -> false, 1000);
        tools(r);
        r.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        assertTrue(PdfReaderActivity.getInstance().getBookmarks().hasPage(0));
        assertTrue(PdfReaderActivity.getInstance().getBookmarks().hasPage(1));
        // Bookmark files are written after the action returns, so this waits until every
        // bookmark's file is non-empty.
        assertTrue(AppRun.settle(() -> PdfReaderActivity.getInstance().getBookmarks().getBookmarks().stream()
                .allMatch(b -> b.getFile().length() > 0), 20000));

        // share the shown page by mail: a rendered JPEG handed on through the FileProvider
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage permissions are granted first so the share does not stop at a permission
        // request.
        r.findViewById(R.id.pdfOverlayShareBtn).performClick();
        r.findViewById(R.id.pdfSharePageByEmailBtn).performClick();
        // A one-element array lets the lambda keep the intent it found, since a captured local
        // must be effectively final.
        Intent[] chooser = {null};
        assertTrue(AppRun.settle(() -> (chooser[0] = shadowOf(r).getNextStartedActivity()) != null, 20000));
        // The started activity is a chooser, and the mail intent travels inside its EXTRA_INTENT.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> pages = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", pages.get(0).getScheme());
        // read() returns -1 only at the end of the stream, so a result of 0 or more means the
        // shared URI has at least one byte.
        assertTrue(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(pages.get(0)).read() >= 0);
        // and a cut-out of the page (the rectangle cut mode offers) through ShareUtil
        tools(r);
        r.findViewById(R.id.pdfOverlayCutOptionBtn).performClick();
        r.findViewById(R.id.pdfRectCutBtn).performClick();
        // The page is drawn before the share so the cut has a laid-out page to work on.
        drawn(pageView(r));
        r.findViewById(R.id.pdfCutFinalCopyShareBtn).performClick();
        assertTrue(AppRun.settle(() -> (chooser[0] = shadowOf(r).getNextStartedActivity()) != null, 20000));
        Uri cut = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(cut).read() >= 0);

        // links of media.json: page 1 opens its web address, page 2 jumps to page 1
        tapMedia(r, 0, "url");
        assertEquals("https://www.example.org/radweg", shadowOf(r).getNextStartedActivity().getDataString());
        pager(r).setCurrentItem(1, false);
        AppRun.settle(() -> false, 1000);
        tapMedia(r, 1, "pdf_page");
        assertTrue(AppRun.settle(() -> pager(r).getCurrentItem() == 0, 5000));

        // the crossword on page 2: tap its first cell, type a word, start the next one, close the reader with
        // back (that cell still selected), reopen the issue
        pager(r).setCurrentItem(1, false);
        Crossword cw = crossword();
        drawn(pageView(r));
        // The offset of 5 px puts the tap inside the cell instead of on its edge.
        tapPage(pageView(r), cw.getCells()[0][0].getLeftPx() + 5, cw.getCells()[0][0].getTopPx() + 5);
        EditText cell = editText(pageView(r));
        for (String letter : new String[]{"o", "d", "e"}) {
            cell.append(letter);
        }
        tapPage(pageView(r), cw.getCells()[1][0].getLeftPx() + 5, cw.getCells()[1][0].getTopPx() + 5);
        editText(pageView(r)).append("m");
        // Gives the last letter time to be handled before back closes the reader.
        AppRun.settle(() -> false, 500);
        close(reader);
        // the next issue (10502, no crossword in its folder) shows none of it
        ActivityController<PdfActivity> other = tapAndOpen(main, R.id.issues_recycler_view, 1, R.id.issue_cover);
        pager(other.get()).setCurrentItem(1, false);
        drawn(pageView(other.get()));
        // This waits the whole 3 s and passes only if page 1 never gets interactive objects in
        // this issue.
        assertFalse(AppRun.settle(() -> InteractiveObjectsManager.getInstance().getPage(1) != null, 3000));
        close(other);
        pager(tapAndOpen(main, R.id.issues_recycler_view, 0, R.id.issue_cover).get()).setCurrentItem(1, false);
        Crossword again = crossword();
        // The letters are typed in lower case and are expected back in upper case, kept across
        // closing and reopening the issue.
        assertEquals("ODE M", again.getCells()[0][0].getContent() + again.getCells()[0][1].getContent()
                + again.getCells()[0][2].getContent() + " " + again.getCells()[1][0].getContent());
    }

    /** Back until the reader closes (the overlay first, if it shows). */
    private static void close(ActivityController<PdfActivity> reader) {
        // More than one back may be needed, because a back while the overlay shows may only hide
        // it.
        while (!reader.get().isFinishing()) {
            reader.get().onBackPressed();
        }
        // Drives the closed reader through to destroy so the next open starts a new activity.
        reader.pause().stop().destroy();
    }

    /** The overlay's tool bar shown, the thumbnail strip (which takes the taps while it shows) hidden. */
    public static void tools(Activity r) throws InterruptedException {
        if (!r.findViewById(R.id.pdfOverlayBookmarkBtn).isShown()) {
            tap(pageView(r), 100, 5);
        }
        // There are at most two toggles, so a toggle that never hides the strip cannot loop
        // forever.
        for (int i = 0; i < 2 && r.findViewById(R.id.pdfOverlayThumbsListView).getVisibility() == View.VISIBLE; i++) {
            r.findViewById(R.id.pdfThumbsToggleBtn).performClick();
        }
    }

    private static void tapMedia(Activity r, int page, String type) throws Exception {
        drawn(pageView(r));
        for (PdfMedia.PdfMediaItem item : ((PdfReaderActivity) r).getPdfMedia().getItems(page)) {
            if (item.getMediaType().equals(type)) {
                tapPage(pageView(r), item.getBounds().centerX(), item.getBounds().centerY());
            }
        }
    }

    /**
     * A tap at page coordinates of the page view as the screen shows it (drawn, which places the page and
     * its media), the overlay hidden first (a tap while it shows hides it).
     */
    private static void tapPage(PdfView v, float x, float y) throws Exception {
        drawn(v);
        if (PdfReaderActivity.getInstance().isOverlayShown()) {
            tap(v, 1, 1);
        }
        // The private field is read by reflection, so renaming pageRect fails here at run time
        // with NoSuchFieldException.
        Field f = PdfView.class.getDeclaredField("pageRect");
        f.setAccessible(true);
        RectF pageRect = (RectF) f.get(v);
        // Page coordinates are shifted by where the page sits inside the view.
        tap(v, pageRect.left + x, pageRect.top + y);
    }

    /** The letter field the crossword places over its selected cell. */
    private static EditText editText(PdfView v) {
        for (int i = 0; i < v.getChildCount(); i++) {
            if (v.getChildAt(i) instanceof EditText) {
                return (EditText) v.getChildAt(i);
            }
        }
        // This returns null when no cell is selected.
        return null;
    }

    private static PdfView drawn(PdfView v) {
        // The bitmap takes the view's size; a view that is not laid out (width or height 0) makes
        // createBitmap throw.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }

    private static Crossword crossword() throws InterruptedException {
        AppRun.settle(() -> InteractiveObjectsManager.getInstance().getPage(1) != null, 10000);
        // The extra second lets the page's objects finish loading after the page appears.
        AppRun.settle(() -> false, 1000);
        // This expects the crossword to be the first object on page 1 and throws
        // ClassCastException otherwise.
        return (Crossword) InteractiveObjectsManager.getInstance().getPage(1).objects.get(0);
    }

    /** The page view the pager shows now. */
    private static PdfView pageView(Activity reader) {
        ViewPager pager = pager(reader);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge equals the pager's scroll offset; while
            // the pager is mid-scroll, no child may match and this returns null.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i).findViewById(R.id.pdfView);
            }
        }
        return null;
    }

    private static ViewPager pager(Activity reader) {
        return reader.findViewById(R.id.pdfViewPager);
    }
}
