/*
 * Holds one search hit: the query, its start index, a snippet, the page and the text rectangles
 * the hit touches. It paints the hit's highlight over those rectangles onto a canvas.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.landeszeitung.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;

public class PdfTextSearchResult {
    private String query;
    private String snippet;
    private int startIndex;
    private PdfRawPage page;
    private PdfTextRect[] rects;

    /**
     * Shared by all results and created lazily on the first draw, with its colour taken from
     * resources.
     */
    private static Paint highlightPaint;

    public void drawHighlight(Canvas on, float currentWidth, float currentHeight, float sx, float sy) {
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setColor(PdfReaderActivity.getInstance().getResources().getColor(R.color.pdf_text_search_result_marked_text));
        }

        // Exclusive end; startIndex 10 with a 4-character query gives 14.
        int endIndex = startIndex + query.length();

        for (int i = 0; i < rects.length; i++) {
            PdfTextRect rect = rects[i];
            Paint p = highlightPaint;

            // rect.pageNumber is compared as the character position where the rect's text starts.
            // With startIndex 10 and endIndex 14, a rect at 8 with 6 characters gives start 2 and
            // end 6 (its full length). A rect at 12 with 5 characters gives start 0 and end 2.
            int start = (rect.pageNumber < startIndex ? (startIndex - rect.pageNumber) : 0);
            int end = (rect.pageNumber + rect.text.length() > endIndex ? endIndex - rect.pageNumber : rect.text.length());

            float pw = rect.pageWidth;
            float ph = rect.pageHeight;

            float fx = (pw / currentWidth);
            float fy = (ph / currentHeight);
            // Fits the page into the current size while keeping its aspect ratio. A 1000x2000 page
            // drawn at 500x500 gives fx 2, fy 4 and f 0.25.
            float f = 1 / Math.max(fy, fx); // scale factor

            float left = rect.left * f + sx;
            float top = rect.top * f + sy;
            float right = left + rect.width() * f;
            float bottom = top + rect.height() * f;

            // Assumes every character in the rect is equally wide.
            float ww = (right - left) / rect.text.length();

            float l = (start > 0 && start < rect.text.length() ? (left + start * ww) : left);
            // The right edge moves left by the trailing characters outside the hit. In the
            // 5-character example with end 2, r is right minus 3 widths.
            float r = (end < rect.text.length() && end > start ? right + (end - rect.text.length()) * ww : right);

            on.drawRect(l, top, r, bottom, p);
        }
    }

    public PdfTextSearchResult(String query, int startIndex, String snippet, PdfRawPage page, PdfTextRect[] rects) {
        this.query = query;
        this.startIndex = startIndex;
        this.snippet = snippet;
        this.page = page;
        this.rects = rects;
    }

    public PdfRawPage getPage() {
        return this.page;
    }

    public String getText() {
        return this.snippet;
    }
}
