package com.obnomex.p4p.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Platform;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AboModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] key = new byte[16];

    @Before
    public void texts() {
        ClientConfig.aboDescriptionTexts = new AboProduct.AboDescriptionTexts(
                "Einzelausgabe", "%d Tag", "%d Tage", "%d Tage", "%d Monat", "%d Monate", "%d Jahr");
    }

    private static Date day(int y, int m, int d) {
        // clear() zeroes the time fields, so days built this way compare equal to the model's
        // dates.
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months count from 0.
        c.set(y, m - 1, d);
        return c.getTime();
    }

    private static PdfGroup group(int id) {
        PdfGroup g = new PdfGroup();
        g.id = id;
        return g;
    }

    private static PdfDocument doc(PdfGroup g, int id, Date release) {
        PdfDocument d = new PdfDocument(g);
        d.groupId = g.id;
        d.documentId = id;
        d.releaseDateFull = release;
        return d;
    }

    @Test
    public void aboOpensOnlyIssuesOfItsGroupInsideItsPeriod() {
        String path = new File(tmp.getRoot(), "am").getAbsolutePath();
        PdfGroup land = group(7);
        PdfGroup other = group(8);
        AboModel model = new AboModel(path, key);
        model.addAbo(land, new AboProduct(land, "abo.monat", 30), day(2020, 1, 1), day(2020, 1, 31), "origin", null, null);
        assertTrue(model.save());

        // A second model on the same path and key reads back what the first one saved.
        AboModel loaded = new AboModel(path, key);
        assertTrue(loaded.load());
        // The start day is inclusive.
        assertTrue(loaded.isAccessible(doc(land, 1, day(2020, 1, 1))));
        assertTrue(loaded.isAccessible(doc(land, 2, day(2020, 1, 15))));
        // The end day is exclusive: an issue released on the abo's last date is not covered.
        assertFalse(loaded.isAccessible(doc(land, 3, day(2020, 1, 31))));
        assertFalse(loaded.isAccessible(doc(land, 4, day(2019, 12, 31))));
        assertFalse(loaded.isAccessible(doc(land, 5, day(2020, 2, 5))));
        // A matching date does not help an issue of another group.
        assertFalse(loaded.isAccessible(doc(other, 6, day(2020, 1, 15))));
    }

    @Test
    public void aPurchaseThePlatformRefusesOpensNothing() {
        PdfGroup land = group(7);
        AboModel model = new AboModel(new File(tmp.getRoot(), "am2").getAbsolutePath(), key);
        AboModel.Item item = model.addAboPurchase(land, new AboProduct(land, "abo.monat", 30),
                day(2020, 3, 1), day(2020, 4, 1), "store-order", null, null, "9.99", null);
        // A purchase stays pending until the platform's answer is applied.
        assertTrue(model.getPendingItems().contains(item));

        Platform.PaymentsBuyResult refused = new Platform.PaymentsBuyResult();
        refused.success = false;
        // A refusal drops the item from the pending list and grants no access.
        item.applyResult(refused);

        assertFalse(model.isAccessible(doc(land, 9, day(2020, 3, 10))));
        assertFalse(model.getPendingItems().contains(item));
    }

    @Test
    public void buyDatesStartAtAnEarlierIssueAndRunOnePeriodOrTheGroupsTrialDays() throws Exception {
        PdfGroup land = group(7);
        land.properties = PdfGroupProperties.fromJson(new JSONObject("{\"probeaboDays\": 5}"));
        Date bought = day(2020, 1, 31);
        // The issue (Jan 30) is earlier than the purchase (Jan 31), so the period starts at the
        // issue and ends Feb 29, 30 days later in the leap year 2020.
        AboModel.BuyDates month = AboModel.getBuyDates(new AboProduct(land, "abo.monat", 30), bought, doc(land, 1, day(2020, 1, 30)));
        assertEquals(day(2020, 1, 30), month.from);
        assertEquals(day(2020, 2, 29), month.to);

        // The issue (Feb 3) is later than the purchase, so the trial starts on the purchase day
        // and runs the group's 5 trial days to Feb 5, not the product's 14.
        AboModel.BuyDates trial = AboModel.getBuyDates(new AboProduct(land, "probeAbo.lz", 14), bought, doc(land, 2, day(2020, 2, 3)));
        assertEquals(bought, trial.from);
        assertEquals(day(2020, 2, 5), trial.to);
    }

    @Test
    public void onlyAConfirmedRunningPurchaseCountsAsPurchased() {
        PdfGroup land = group(7);
        AboModel model = new AboModel(new File(tmp.getRoot(), "am3").getAbsolutePath(), key);
        AboProduct year = new AboProduct(land, "lz.abo.jahr", 365);
        model.addAbo(land, year, day(2020, 1, 1), day(2021, 1, 1), "ended", null, null);
        AboModel.Item item = model.addAboPurchase(land, year, new Date(), day(2099, 1, 1), "store-order", null, null, "99", null);
        // Neither the abo that ended in 2021 nor the unconfirmed purchase counts.
        assertFalse(model.isPurchased("lz.abo.jahr"));

        Platform.PaymentsBuyResult answer = new Platform.PaymentsBuyResult();
        // A fresh result has success false, so the purchase still does not count.
        item.applyResult(answer);
        assertFalse(model.isPurchased("lz.abo.jahr"));
        answer.success = true;
        item.applyResult(answer);
        // Product ids match regardless of case.
        assertTrue(model.isPurchased("LZ.Abo.Jahr"));
    }
}
