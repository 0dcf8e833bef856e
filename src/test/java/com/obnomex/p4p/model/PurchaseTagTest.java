package com.obnomex.p4p.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Settings;
import com.obnomex.paylib.SkuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = PurchaseTagTest.TestApp.class)
public class PurchaseTagTest {

    /**
     * Just enough of an App for the tag: the instance, the config and the settings.
     */
    public static class TestApp extends App {
        @Override
        public void onCreate() {
            try {
                // This onCreate does not call super.onCreate(), so App's static instance is set
                // here by reflection.
                Field f = App.class.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, this);
            } catch (Exception e) {
                // A missing field stops the test app at startup instead of leaving the instance
                // unset.
                throw new IllegalStateException(e);
            }
            ClientConfig.instance = createConfig();
            ClientConfig.aboDescriptionTexts = new AboProduct.AboDescriptionTexts(
                    "Einzelausgabe", "%d Tag", "%d Tage", "%d Tage", "%d Monat", "%d Monate", "%d Jahr");
            Settings.openForPublisher(this, "NULL_ACCOUNT_UID");
        }

        @Override
        protected ClientConfig createConfig() {
            return new ClientConfig("ua", "1.0", "App", "seed-three", "id", "secret", "http://localhost",
                    300, "", "", "seed-one", "seed-two", null, null);
        }

        @Override
        protected String getMainProcessName() {
            return getPackageName();
        }
    }

    /**
     * The statics this test set would otherwise leak into later tests of the same run.
     */
    @After
    public void resetStatics() throws Exception {
        // App, Settings and ClientConfig keep their instances in statics that outlive a single
        // test.
        for (Class<?> c : new Class<?>[]{App.class, Settings.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ClientConfig.instance = null;
    }

    @Test
    public void anEncodedTagParsesBackToTheSamePurchase() {
        PdfGroup g = new PdfGroup();
        g.id = 5;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2020, Calendar.JANUARY, 15);
        Date release = c.getTime();
        PdfDocument doc = new PdfDocument(g);
        doc.groupId = 5;
        doc.documentId = 77;
        doc.parentId = -1;
        doc.releaseDateFull = release;
        AboProduct product = new AboProduct(g, "issue.2020_01_15", 1);
        SkuItem sku = new SkuItem("issue.2020_01_15", SkuItem.SkuItemType.ENTITLED, false);
        // The title holds '&' and the price text a comma; both must come back unchanged from the
        // parsed tag.
        sku.setDetails("2,99 €", "Ausgabe & Beilage", 2.99);

        PurchaseTag tag = new PurchaseTag(product, doc, sku);
        // The origin, order id and store sku are passed in beside the tag text, and the origin
        // given here is the one read back.
        PurchaseTag parsed = PurchaseTag.parseTag("origin-1", "order-1", "gp.sku", tag.toString());
        assertNotNull(parsed);
        assertTrue(parsed.isSameAs(tag));
        assertEquals(tag.getProductType(), parsed.getProductType());
        // The tag carries the issue's release day as its date.
        assertEquals(release, parsed.getDate());
        assertEquals("issue.2020_01_15", parsed.getProductTitle());
        assertEquals("Ausgabe & Beilage", parsed.getStoredSkuTitle());
        assertEquals(2.99, parsed.getPrice(), 0.0001);
        assertEquals("origin-1", parsed.getOrigin());
    }
}
