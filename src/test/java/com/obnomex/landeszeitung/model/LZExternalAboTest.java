package com.obnomex.landeszeitung.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LZExternalAboTest {

    /**
     * The instance initializer sets releaseDateFull on an anonymous subclass; clear() zeroes the
     * time of day, and Calendar months count from 0, hence m - 1.
     */
    private static PdfDocument issue(final int y, final int m, final int d) {
        return new PdfDocument() {
            {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(y, m - 1, d);
                releaseDateFull = c.getTime();
            }
        };
    }

    /** An abo with the login server's user attributes, as the stored abo is read back. */
    private static LZExternalAbo abo(String status, String type, String endDate) throws Exception {
        // Per the tests below, status "1" opens issues and "2" opens none; the type picks the
        // weekdays.
        String attributes = "{\"data\":{\"user_attributes\":{\"item\":["
                + "{\"name\":\"status\",\"value\":\"" + status + "\"},"
                + "{\"name\":\"eabotyp\",\"value\":\"" + type + "\"},"
                + "{\"name\":\"enddatum\",\"value\":\"" + endDate + "\"}]}}}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Five strings in exactly the order and number readExtra reads them.
        for (String s : new String[]{attributes, attributes, "user", "secret", ""}) {
            out.writeUTF(s);
        }
        // The local clock is used, so no server is asked for the time.
        LZExternalAbo abo = new LZExternalAbo("user", "secret") {
            @Override
            protected Date getServerTime() {
                return new Date();
            }
        };
        abo.readExtra(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The attributes are parsed only by this private method, called by reflection after
        // reading.
        Method parse = LZExternalAbo.class.getDeclaredMethod("parseUserAttributes");
        parse.setAccessible(true);
        parse.invoke(abo);
        return abo;
    }

    // March 2021: 12th Friday, 13th Saturday, 15th Monday, 16th Tuesday

    @Test
    public void saturdayAboOpensOnlySaturdayIssues() throws Exception {
        // The 13th is a Saturday; the Monday and Tuesday issues stay closed.
        LZExternalAbo abo = abo("1", "3", "2099-12-31");
        assertTrue(abo.isAccessible(issue(2021, 3, 13)));
        assertFalse(abo.isAccessible(issue(2021, 3, 15)));
        assertFalse(abo.isAccessible(issue(2021, 3, 16)));
    }

    @Test
    public void weekendAboOpensMondayFridayAndSaturday() throws Exception {
        // Opens Friday the 12th, Saturday the 13th and Monday the 15th, but not Tuesday the 16th.
        LZExternalAbo abo = abo("1", "5", "2099-12-31");
        assertTrue(abo.isAccessible(issue(2021, 3, 12)));
        assertTrue(abo.isAccessible(issue(2021, 3, 13)));
        assertTrue(abo.isAccessible(issue(2021, 3, 15)));
        assertFalse(abo.isAccessible(issue(2021, 3, 16)));
    }

    @Test
    public void fullAboEndsAtItsEndDateAndInvalidStatusOpensNothing() throws Exception {
        // The end date falls on the 14th: the issue of the 13th opens, that of the 15th does not.
        LZExternalAbo abo = abo("1", "1", "2021-03-14");
        assertTrue(abo.isAccessible(issue(2021, 3, 13)));
        assertFalse(abo.isAccessible(issue(2021, 3, 15)));

        assertFalse(abo("2", "1", "2099-12-31").isAccessible(issue(2021, 3, 13)));
    }

    /**
     * Sets the private fields to hours before now; 3600000 ms make an hour, and the long literal
     * keeps the product a long.
     */
    private static void seen(ExternalAbo abo, int hoursAgo, int checkedHoursAgo) throws Exception {
        long now = System.currentTimeMillis();
        Field seen = ExternalAbo.class.getDeclaredField("lastSeen");
        Field check = ExternalAbo.class.getDeclaredField("lastCheck");
        seen.setAccessible(true);
        check.setAccessible(true);
        seen.set(abo, new Date(now - hoursAgo * 3600000L));
        check.set(abo, new Date(now - checkedHoursAgo * 3600000L));
    }

    @Test
    public void theModelOpensIssuesByALoginOnlyWithinItsGracePeriod() throws Exception {
        LZExternalAbo abo = abo("1", "1", "2099-12-31");
        AboModel model = new AboModel("unused", new byte[16]);
        model.addExternalAbo(abo);
        // Seen 30 hours ago is still within the grace period; 10 days ago is past it.
        seen(abo, 30, 6 * 24);
        assertTrue(model.isAccessible(issue(2021, 3, 13)));
        seen(abo, 10 * 24, 8 * 24);
        assertFalse(model.isAccessible(issue(2021, 3, 13)));
        // Past the grace period, no product id is offered for the issue either.
        assertEquals(0, model.getAllowedProductIds(issue(2021, 3, 13)).length);
    }
}
