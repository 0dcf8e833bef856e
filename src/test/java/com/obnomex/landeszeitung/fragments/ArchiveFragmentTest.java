package com.obnomex.landeszeitung.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** J6: the archive from the drawer - issues by kind, downloads deleted in delete mode, the period popup. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {

    /**
     * As a class rule, one server runs around all tests of this class.
     */
    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void archiveShowsKindsDeletesDownloadsAndFiltersByPeriod() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launchAndSettle();
        activity.findViewById(R.id.navigationMeineAusgabenButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.issues_recycler_view) != null, 10000);
        RecyclerView grid = activity.findViewById(R.id.issues_recycler_view);
        LuneburgerApp app = LuneburgerApp.getInstance2();
        // The archive opens on the first kind, whose grid has one cell per doc set.
        assertEquals(app.getDocSets().size(), grid.getAdapter().getItemCount());
        activity.findViewById(R.id.magazines_button).performClick();
        assertEquals(app.getMgzDocuments().size(), grid.getAdapter().getItemCount());
        activity.findViewById(R.id.prospects_button).performClick();
        List<PdfDocument> prospects = app.getPrpDocuments();
        // The test data holds exactly two prospects; the taps and delete marks below use positions
        // 0 and 1.
        assertEquals(2, grid.getAdapter().getItemCount());

        // a tap on a prospect (free by the app's rule) downloads it
        cover(grid, 0).performClick();
        cover(grid, 1).performClick();
        // The taps only start the downloads, so this waits up to 60 s for every prospect to reach
        // state 3.
        assertTrue(AppRun.settle(() -> prospects.stream().allMatch(d -> App.getInstance().getDownloadDir(d).getState() == 3), 60000));

        // delete mode: mark both, confirm, the downloads are gone
        activity.findViewById(R.id.delete_mode_button).performClick();
        cover(grid, 0).performClick();
        cover(grid, 1).performClick();
        activity.findViewById(R.id.delete_confirm_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.settle(() -> prospects.stream().allMatch(d -> App.getInstance().getDownloadDir(d).getState() == 0), 20000));
        for (PdfDocument d : prospects) {
            // Deleting also drops the documents from the archive model, not just their files.
            assertNull(App.getInstance().getArchiveModel().getDocumentById(d.getDocumentId()));
        }

        // period popup on the magazines: all, the year, its months; a month keeps only that month's
        // magazines (the data holds one of another month)
        activity.findViewById(R.id.magazines_button).performClick();
        // Read after switching kinds, so the list matches the grid now shown.
        List<PdfDocument> magazines = app.getMgzDocuments();
        activity.findViewById(R.id.zeitraum_button).performClick();
        AppRun.settle(() -> activity.getSupportFragmentManager().findFragmentByTag("zeitraum") != null, 5000);
        // The popup is found by its fragment tag "zeitraum".
        ZeitraumFragment<?> popup = (ZeitraumFragment<?>) activity.getSupportFragmentManager().findFragmentByTag("zeitraum");
        // Child 2 is the first month after "all" and the year; the test takes it to be the newest
        // magazine's month.
        PdfDocument newest = Collections.max(magazines, Comparator.comparing(PdfDocument::getReleaseDate));
        String month = ((TextView) popup.container.getChildAt(2)).getText().toString();
        popup.container.getChildAt(2).performClick();
        // The condition never holds, so this just gives the filter 500 ms.
        AppRun.settle(() -> false, 500);
        long inMonth = magazines.stream().filter(d -> d.getYear() == newest.getYear() && d.getMonth() == newest.getMonth()).count();
        // Guards the data: if every magazine were in that month, the filter check would prove
        // nothing.
        assertTrue(inMonth < magazines.size());
        assertEquals(inMonth, grid.getAdapter().getItemCount());
        assertEquals(month, ((TextView) activity.findViewById(R.id.zeitraum_button)).getText().toString());
    }

    /**
     * Waits up to 5 s for the cell to be bound; past that, the lookup below returns null and
     * throws.
     */
    private static android.view.View cover(RecyclerView grid, int position) throws InterruptedException {
        AppRun.settle(() -> grid.findViewHolderForAdapterPosition(position) != null, 5000);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.issue_cover);
    }
}
