package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AboModel;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.Date;

/** J23: at its start the PDF test program asks for the trial of the group offering one; it is refused and opens nothing. */
@RunWith(PdfTestRunner.class)
public class PdfTestProbeAboTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void trialRefused() throws Exception {
        AppRun.launch();
        // while the trial waits for the server's check and after the server refused it, it opens the
        // group on no day of its probe days; the app is held while this is looked at, so the check's
        // thread (App.processItems) cannot answer in between and its pending state is seen
        boolean pendingSeen = false;
        AboModel.Item trial = null;
        // The loop ends once the trial is processed or after 60 s; if it never was, the assert
        // after the loop fails.
        for (long end = System.currentTimeMillis() + 60000; (trial == null || !trial.isProcessed()) && System.currentTimeMillis() < end; ) {
            synchronized (App.getInstance()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                AboModel abos = App.getInstance().getAboModel();
                trial = abos == null || abos.getItems().isEmpty() ? null : abos.getItems().get(0);
                pendingSeen |= trial != null && !trial.isProcessed();
                // Day 0 is now; day 13 lies 1,123,200,000 ms ahead, and the L keeps the product in
                // long arithmetic.
                for (int day = 0; trial != null && day < 14; day++) {
                    assertFalse(abos.hasActiveAbo(App.getInstance().getAppState().getPdfPlaces().getGroupById(101),
                            new Date(System.currentTimeMillis() + day * 86400000L)));
                }
            }
            Thread.sleep(50);
        }
        // pendingSeen proves the refusal was caught both before and after the server's answer, not
        // only afterwards.
        assertTrue(pendingSeen && trial.isProcessed());
        assertEquals(1, App.getInstance().getAboModel().getItems().size());
        assertEquals("probeAbo.lz", trial.getProductId());
        assertEquals(101, trial.getGroupId());
        // The probe request must be logged before the buy request; a missing buy line gives -1,
        // which also fails the check.
        int probe = server.get().requestLog().indexOf("POST /p4p/payments/probeabo -> 200");
        assertTrue(probe >= 0 && probe < server.get().requestLog().indexOf("POST /p4p/payments/buy -> 200"));
        assertFalse(App.getInstance().getAboModel().isPurchased("probeAbo.lz"));
    }
}
