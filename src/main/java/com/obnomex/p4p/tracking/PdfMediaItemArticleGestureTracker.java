/*
 * Supplies the article position and the text label that the gesture tracker base class uses for
 * PDF media items. The position prefers the owning activity's positive issue id, then the
 * article's own positive document id, and otherwise -1. The label walks a fixed chain of content
 * fields and takes the first non-empty one.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

public class PdfMediaItemArticleGestureTracker extends PdfMediaGestureTracker {
    public PdfMediaItemArticleGestureTracker(PdfReaderActivity owner) {
        super(owner);
    }

    @Override
    public int getArticlePosition(PdfMedia.PdfMediaItem articleItem) {
        // A positive issue id takes precedence over the item, so every item in that issue reports
        // the same value; for example, issue id 42 returns 42 whatever article is passed.
        if(activityRef.get() != null && activityRef.get().getIssueId() > 0) {
            return activityRef.get().getIssueId();
        }

        // Only article items carry a document id; other media items fall through to -1.
        if(articleItem instanceof PdfMedia.PdfArticleJson) {
            int val = ((PdfMedia.PdfArticleJson)articleItem).getDocumentId();
            if(val > 0) {
                return val;
            }
        }

        return -1;
    }

    @Override
    public String getArticleText(PdfMedia.PdfArticleJson articleItem) {
        String s;
        if((s = articleItem.getContentValue("resortTracking")) != null && s.length() > 0) {
            return s;
        } else if((s = articleItem.getResort()) != null && s.length() > 0) {
            return s;
        } else if((s = articleItem.getContentValue("resort")) != null && s.length() > 0) {
            return s;
        } else if((s = articleItem.getContentValue("subheadline")) != null && s.length() > 0) {
            return s;
        } else if((s = articleItem.getContentValue("ressort")) != null && s.length() > 0) {
            return s;
        } else if((s = articleItem.getRubrik()) != null && s.length() > 0) {
            return s;
        } else if((s = articleItem.getBuch()) != null && s.length() > 0) {
            return s;
        } else {
            // Each earlier step needs a value that is both non-null and non-empty; this last
            // lookup is returned as is, so the result may be null or empty.
            return articleItem.getContentValue("category");
        }
    }
}
