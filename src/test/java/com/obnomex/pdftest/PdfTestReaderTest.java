package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The PDF test program's reader: P2 (a PDF handed in by a VIEW intent) and J26 (an HTML5 media page). */
@RunWith(PdfTestRunner.class)
public class PdfTestReaderTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    /** P2: FileOpenerActivity takes the VIEW intent of a local PDF and opens it in the reader; a non-PDF closes the reader. */
    @Test
    public void viewIntentOpensLocalPdf() throws Exception {
        // A minimal PDF: a catalog, a pages node with Count 2 and two page objects, so the reader
        // must report exactly 2 pages.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "issue.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes());
        ActivityController<PdfReaderActivity> reader = openFromViewIntent(pdf);
        ViewPager pages = reader.get().findViewById(R.id.pdfViewPager);
        // The adapter can still be null at first, so both the adapter and its count are checked.
        assertTrue(AppRun.settle(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2, 10000));
        reader.pause().stop().destroy();

        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.pdf");
        // The intent still claims application/pdf, but the content has no PDF header; the reader
        // must then finish itself.
        Files.write(text.toPath(), "not a PDF".getBytes());
        PdfReaderActivity closed = openFromViewIntent(text).get();
        assertTrue(AppRun.settle(closed::isFinishing, 10000));
    }

    /**
     * Checks the whole hand-off: the manifest sends the VIEW intent to FileOpenerActivity, it
     * shows the file's path, and its open button starts PdfReaderActivity. Returns that reader,
     * set up with the started intent.
     */
    private static ActivityController<PdfReaderActivity> openFromViewIntent(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        // A null answer (no matching intent filter in the test program's manifest) fails with a
        // NullPointerException on the next line.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(FileOpenerActivity.class.getName(), target.activityInfo.name);
        FileOpenerActivity opener = Robolectric.buildActivity(FileOpenerActivity.class, view).setup().get();
        assertEquals(file.getAbsolutePath(), ((TextView) opener.findViewById(R.id.filePathTextView)).getText().toString());
        opener.findViewById(R.id.openButton).performClick();
        Intent started = shadowOf(opener).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PdfReaderActivity.class, started).setup();
    }

    /** J26: a reader page with an HTML5 media item opens PdfHTML5Activity showing the item's page. */
    @Test
    public void html5MediaItemOpensItsPage() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        GridView grid = activity.findViewById(R.id.archGridView);
        int position = 0;
        // Precondition: document 10601 is among the children the grid has laid out, else
        // getChildAt gives null and the loop throws.
        while (((PdfTestArchivFragment.ItemViewHolder) grid.getChildAt(position).getTag()).document.getDocumentId() != 10601) {
            position++;
        }
        PdfDocument doc = ((PdfTestArchivFragment.ItemViewHolder) grid.getChildAt(position).getTag()).document;
        // The first click starts the download; only after the download dir reports state 3 does
        // the second click open the reader.
        grid.performItemClick(grid.getChildAt(position), position, position);
        assertTrue(AppRun.settle(() -> App.getInstance().getDownloadDir(doc).getState() == 3, 30000));
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Robolectric only records started activities, so the reader is built from the recorded
        // intent by hand.
        PdfReaderActivity reader = Robolectric.buildActivity(PdfReaderActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        // The settle result is not asserted; if nothing was started, the next lines fail instead.
        AppRun.settle(() -> shadowOf(reader).peekNextStartedActivity() != null, 10000);
        Intent html5 = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfHTML5Activity.class.getName(), html5.getComponent().getClassName());
        PdfHTML5Activity page = Robolectric.buildActivity(PdfHTML5Activity.class, html5).setup().get();
        WebView web = page.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/html5-1_zip/index.html"));
        // The page must exist as an unpacked local file, not only end in the expected path.
        assertTrue(new File(Uri.parse(url).getPath()).exists());
    }
}
