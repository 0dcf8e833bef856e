package com.obnomex.landeszeitung.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obnomex.landeszeitung.model.DocSet;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueComparatorsTest {

    private static final PdfGroup LAND = new PdfGroup();

    private static Date day(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d);
        return c.getTime();
    }

    private static DocSet set(final int id, final Date release) {
        PdfDocument doc = new PdfDocument() {
            {
                documentId = id;
                releaseDateFull = release;
                group = LAND;
            }
        };
        return new DocSet(new PdfDocumentArchived(doc));
    }

    private static List<Integer> ids(List<DocSet> sets) {
        List<Integer> ids = new ArrayList<>();
        for (DocSet s : sets) {
            ids.add(s.getArchivedDocument().getDocumentId());
        }
        return ids;
    }

    @Test
    public void mainIssuesNewestFirstThenHigherIdThenUndated() {
        List<DocSet> sets = new ArrayList<>(Arrays.asList(
                set(1, day(2021, 3, 10)),
                set(7, null),
                set(3, day(2021, 3, 12)),
                set(2, day(2021, 3, 12)),
                set(5, day(2021, 3, 11))));
        Collections.sort(sets, IssueComparators.MAIN_ISSUES_ORDER);
        assertEquals(Arrays.asList(3, 2, 5, 1, 7), ids(sets));
    }
}
