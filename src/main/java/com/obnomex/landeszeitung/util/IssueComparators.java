package com.obnomex.landeszeitung.util;

import com.obnomex.landeszeitung.model.DocSet;
import com.obnomex.p4p.model.PdfDocument;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders of issue lists.
 */
public class IssueComparators {

    /**
     * The main issues (DocSets) on the home screen by their main document: newest release first
     * (issues without a date last); on the same date the higher document id first.
     */
    public static final Comparator<DocSet> MAIN_ISSUES_ORDER = new Comparator<DocSet>() {
        @Override
        public int compare(DocSet firstSet, DocSet secondSet) {
            PdfDocument first = firstSet.getArchivedDocument();
            PdfDocument second = secondSet.getArchivedDocument();
            Date d1 = first.getReleaseDate();
            Date d2 = second.getReleaseDate();
            if (d1 != null && d2 != null) {
                // Arguments reversed, so the later release date sorts first.
                int c = d2.compareTo(d1);
                if (c != 0) {
                    return c;
                }
            } else if (d1 != null) {
                return -1;
            } else if (d2 != null) {
                return 1;
            }
            // Reached when the dates are equal or both missing: higher id first. Integer.compare
            // cannot overflow as subtraction could.
            return Integer.compare(second.getDocumentId(), first.getDocumentId());
        }
    };
}
