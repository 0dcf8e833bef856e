package com.obnomex.landeszeitung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.landeszeitung.activities.PdfActivity;
import com.obnomex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3: an accessible issue tapped in the home list is downloaded and opens in the page reader. */
@RunWith(RobolectricTestRunner.class)
public class IssueReaderTest {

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
    public void tappedProspectDownloadsAndOpensInTheReader() throws Exception {
        Activity main = AppRun.launchAndSettle();
        RecyclerView prospects = main.findViewById(R.id.prospects_recycler_view);
        com.obnomex.p4p.model.PdfDocument d = LuneburgerApp.getInstance2().getPrpDocuments().get(0);
        System.err.println("ACC " + com.obnomex.p4p.App.getInstance().getAboModel().isAccessible(d) + " state " + com.obnomex.p4p.App.getInstance().getDownloadDir(d).getState() + " dir " + com.obnomex.p4p.App.getInstance().getDownloadDir(d).getDir());
        org.robolectric.shadows.ShadowLog.stream = System.err;
        prospects.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.supplement_cover).performClick();
        final Intent[] started = {null};
        AppRun.settle(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000);
        System.err.println("REQ " + server.requestLog());
        assertNotNull(started[0]);
        System.err.println("INTENT " + started[0] + " " + started[0].getExtras());
        Activity reader = Robolectric.buildActivity(PdfActivity.class, started[0]).setup().get();
        AppRun.settle(() -> false, 10000);
        System.err.println("TEXTS " + AppRun.visibleTexts(reader.getWindow().getDecorView()));
        AppRun.savePicture(reader, new java.io.File("target/reader.png"));
    }
}
