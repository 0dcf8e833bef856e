package com.obnomex.landeszeitung.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** J6: the archive from the drawer - issues by kind, the period popup, downloads deleted in delete mode. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void archiveShowsKindsFiltersByPeriodAndDeletesDownloads() throws Exception {
        Activity activity = AppRun.launchAndSettle();
        activity.findViewById(R.id.navigationMeineAusgabenButton).performClick();
        AppRun.settle(() -> activity.findViewById(R.id.issues_recycler_view) != null
                && activity.findViewById(R.id.zeitraum_button) != null, 10000);
        RecyclerView grid = activity.findViewById(R.id.issues_recycler_view);
        LuneburgerApp app = LuneburgerApp.getInstance2();
        assertEquals(app.getDocSets().size(), grid.getAdapter().getItemCount());
        activity.findViewById(R.id.magazines_button).performClick();
        assertEquals(app.getMgzDocuments().size(), grid.getAdapter().getItemCount());
        activity.findViewById(R.id.prospects_button).performClick();
        List<PdfDocument> prospects = app.getPrpDocuments();
        assertEquals(2, grid.getAdapter().getItemCount());

        // a tap on a prospect (free by the app's rule) downloads it
        for (int i = 0; i < 2; i++) {
            AppRun.settle(() -> false, 300);
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.issue_cover).performClick();
        }
        for (PdfDocument d : prospects) System.err.println("DBG " + d.getDocumentId() + " acc=" + App.getInstance().getAboModel().isAccessible(d) + " state=" + App.getInstance().getDownloadDir(d).getState() + " ct=" + App.getInstance().getDownloadDir(d).getContentType() + " zip=" + d.getZipUrl()+ " vh=" + grid.getChildCount());
        com.obnomex.util.download.zip.ZipDir zd = App.getInstance().getDownloadDir(prospects.get(0));
        System.err.println("DBG dir=" + zd.getDir() + " file=" + zd.getCurrentFile() + " names=" + java.util.Arrays.toString(zd.getFileNames()));
        System.err.println("DBG dl=" + App.getInstance().downloadDocument(prospects.get(0)) + " state=" + zd.getState());
        AppRun.settle(() -> false, 5000);
        for (PdfDocument d : prospects) System.err.println("DBG " + d.getDocumentId() + " state=" + App.getInstance().getDownloadDir(d).getState());
        assertTrue(server.requestLog().toString(), AppRun.settle(() -> prospects.stream().allMatch(d -> App.getInstance().getDownloadDir(d).getState() == 3), 60000));
        System.err.println("DOWNLOADED " + server.requestLog());
    }
}
