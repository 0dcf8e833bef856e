package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.landeszeitung.AppRun;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AboModel;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;

/** J23: at its start the PDF test program asks for the trial of the group offering one; it is refused. */
@RunWith(PdfTestRunner.class)
public class PdfTestProbeAboTest {

    @ClassRule
    public static final AppRun.Server server = new AppRun.Server();

    @Test
    public void trialRefused() throws Exception {
        AppRun.launchAndSettle();
        AboModel abos = App.getInstance().getAboModel();
        // the trial is kept as a purchase for the server to confirm; the server refuses it
        assertTrue(AppRun.settle(() -> abos.getItems().size() == 1 && abos.getItems().get(0).isProcessed(), 20000));
        AboModel.Item trial = abos.getItems().get(0);
        assertEquals("probeAbo.lz", trial.getProductId());
        assertEquals(101, trial.getGroupId());
        int probe = server.get().requestLog().indexOf("POST /p4p/payments/probeabo -> 200");
        assertTrue(probe >= 0 && probe < server.get().requestLog().indexOf("POST /p4p/payments/buy -> 200"));
        assertFalse(abos.isPurchased("probeAbo.lz"));
        assertFalse(abos.hasActiveAbo(App.getInstance().getAppState().getPdfPlaces().getGroupById(101), new Date()));
    }
}
