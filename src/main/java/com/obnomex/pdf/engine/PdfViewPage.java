/*
 * Groups one or two raw PDF pages into one displayed unit and maps that unit to logical page
 * indexes and 1-based page numbers. With one raw page, a landscape page stands for one logical
 * page and a portrait page for two. Two raw pages must both be non-portrait, and they are laid
 * side by side, left then right. The measure methods size the unit from the raw pages' scale
 * results and must run before layout reads pageWidth, pageHeight or the page rects. draw and
 * getMediaItemsAt both place the right page to the right of the left page's width.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PdfViewPage {

    /**
     * Zero-based logical indexes covered by this unit: one entry for a single landscape page, two
     * otherwise.
     */
    private int[] logicalPageIndexes;
    private int[] logicalPageNumbers;
    /**
     * Raw page indexes, with a second entry only when a right raw page exists; getMediaItemsAt
     * relies on this length.
     */
    private int[] rawPageIndexes;

    /**
     * A null rightRawPage marks a single-raw-page unit, and every method branches on it.
     */
    protected PdfRawPage leftRawPage = null;
    protected PdfRawPage rightRawPage = null;

    /**
     * Filled by measureWidth or measureHeight; both stay 0 until one of them runs.
     */
    protected int pageWidth, pageHeight;
    protected Rect pageRect = new Rect();
    protected RectF pageRectF = new RectF();

    protected float zoom = 1f;
    protected Rect bounds = new Rect();
    protected RectF boundsF = new RectF();

    public PdfViewPage(PdfRawPage page, int logicalPageIdx) {

        leftRawPage = page;

        // A landscape raw page counts as one logical page, so index 4 gives indexes {4} and
        // numbers {5}.
        if (page.isLandscape()) {
            logicalPageIndexes = new int[] { logicalPageIdx };
            logicalPageNumbers = new int[] { logicalPageIdx + 1 };
            rawPageIndexes = new int[] { leftRawPage.pageIndex };
        }
        else {
            // A non-landscape single page counts as two logical pages, so index 4 gives indexes
            // {4, 5} and numbers {5, 6}.
            logicalPageIndexes = new int[] { logicalPageIdx, logicalPageIdx + 1 };
            logicalPageNumbers = new int[] { logicalPageIdx + 1, logicalPageIdx + 2 };
            // There is still only one raw page, so the raw index list keeps a single entry even
            // when two logical pages are covered.
            rawPageIndexes = new int[] { leftRawPage.pageIndex };
        }

        // The raw page gets these same array instances, so it shares them with this view page.
        leftRawPage.pageNumbers = logicalPageNumbers;
        leftRawPage.sourcePages = logicalPageIndexes;
    }

    public PdfViewPage(PdfRawPage pageLeft, PdfRawPage pageRight, int logicalPageIdx) {

        // Both halves must be non-portrait; the exception carries no message.
        if (pageLeft.isPortrait() || pageRight.isPortrait()) {
            throw new IllegalArgumentException();
        }

        leftRawPage = pageLeft;
        rightRawPage = pageRight;
        logicalPageIndexes = new int[] { logicalPageIdx, logicalPageIdx + 1 };
        logicalPageNumbers = new int[] { logicalPageIdx + 1, logicalPageIdx + 2 };
        rawPageIndexes = new int[] { pageLeft.pageIndex, pageRight.pageIndex };

        // Each raw page gets only its own number and index here, unlike the single-page case where
        // it holds both.
        pageLeft.pageNumbers = new int[] { logicalPageNumbers[0] };
        pageRight.pageNumbers = new int[] { logicalPageNumbers[1] };

        pageLeft.sourcePages = new int[] { logicalPageIndexes[0] };
        pageRight.sourcePages = new int[] { logicalPageIndexes[1] };
    }

    public void draw(Canvas canvas, PdfView view, boolean skipImage, boolean skipText) {

        // Single-page path: draw in place with no translation, then return early.
        if (rightRawPage == null) {

            leftRawPage.draw(canvas, view, skipImage, skipImage, skipText);

            PdfRawPage raw = leftRawPage;

            // draw interactive objects
            InteractiveObjectsManager.InteractivePage interactivePage = InteractiveObjectsManager.getInstance().getPage(raw.pageIndex);
            if (interactivePage != null) {
                // The interactive layer for this raw index gets the page's drawn size before it
                // draws over the page.
                interactivePage.shiftObjects(raw.drawBounds.width(), raw.drawBounds.height());
                interactivePage.draw(canvas);
            }

            return;
        }

        // Saving first lets the restore at the end undo the translation, so later drawing on this
        // canvas is not shifted.
        canvas.save();
        leftRawPage.draw(canvas, view, skipImage, skipImage, skipText);
        // draw interactive objects
        InteractiveObjectsManager.InteractivePage interactivePage = InteractiveObjectsManager.getInstance().getPage(leftRawPage.pageIndex);
        if (interactivePage != null) {
            interactivePage.shiftObjects(leftRawPage.drawBounds.width(), leftRawPage.drawBounds.height());
            interactivePage.draw(canvas);
        }

        // Shift by the left page's drawn width so the right page and its interactive objects land
        // beside it.
        canvas.translate(leftRawPage.drawBounds.width(), 0f);
        rightRawPage.draw(canvas, view, skipImage, skipImage, skipText);
        // draw interactive objects
        interactivePage = InteractiveObjectsManager.getInstance().getPage(rightRawPage.pageIndex);
        if (interactivePage != null) {
            interactivePage.shiftObjects(rightRawPage.drawBounds.width(), rightRawPage.drawBounds.height());
            interactivePage.draw(canvas);
        }

        canvas.restore();
    }


    public int[] getLogicalPageIndexes() {
        return this.logicalPageIndexes;
    }

    public int[] getLogicalPageNumbers() {
        return this.logicalPageNumbers;
    }

    public PdfRawPage getLeftRawPage() {
        return this.leftRawPage;
    }

    public PdfRawPage getRightRawPage() {
        return this.rightRawPage;
    }

    /***
     * get the logical page index following this page
     */
    public int getLogicalEnd() {
        // For indexes {4, 5} this returns 6; for {4} it returns 5.
        int lastIdx = this.logicalPageIndexes[this.logicalPageIndexes.length - 1];
        return lastIdx + 1;
    }

    public int[] getRawPageIndexes() {
        return rawPageIndexes;
    }

    /**
     * returns true if this page is before 'otherPage'.
     *
     * @param otherPage Page to compare
     * @return True if this page is before the other page, false otherwise
     */
    public boolean isBefore(PdfViewPage otherPage) {
        // Returns true only when this unit's last index is strictly below the other's first index,
        // so equal or overlapping ranges give false.
        int lastIdx = logicalPageIndexes[logicalPageIndexes.length - 1];
        int firstIdxOther = otherPage.logicalPageIndexes[0];
        return lastIdx < firstIdxOther;
    }

    public int measureWidth(int height) {

        // Height is taken as given, and the width follows from it.
        pageHeight = height;

        if (rightRawPage == null) {

            // The single-page width comes from the raw page's own scaling, and the rects copy its
            // bounds.
            pageWidth = leftRawPage.scaleToHeight(height);
            pageRect.set(leftRawPage.pageBounds);
            pageRectF.set(leftRawPage.pageRect);
        }
        else {

            // Both pages are scaled to the same height, and the unit width is their sum, for
            // example 400 + 420 = 820.
            int w0 = leftRawPage.scaleToHeight(height);
            int w1 = rightRawPage.scaleToHeight(height);

            pageWidth = w0 + w1;
            pageRect.set(0, 0, pageWidth, pageHeight);
            pageRectF.set(0f, 0f, leftRawPage.pageRect.width() + rightRawPage.pageRect.width(), Math.max(leftRawPage.pageRect.height(), rightRawPage.pageRect.height()));
        }

        float pw = pageRectF.width();
        float ph = pageRectF.height();

        return pageWidth;
    }

    public int measureHeight(int width, boolean nativeMeasure) {

        // A portrait page with nativeMeasure doubles the width, so 500 becomes 1000 before
        // scaling.
        if (leftRawPage.isPortrait() && nativeMeasure) {
            width = width << 1;
        }

        if (rightRawPage == null) {

            pageWidth = width;
            pageHeight = leftRawPage.scaleToWidth(width);

            pageRectF.set(leftRawPage.pageRect);
            pageRect.set(leftRawPage.pageBounds);
        }
        else {

            // Each half gets half the width, for example 1000 becomes 500 per page, and the taller
            // result sets the unit height.
            int halfWidth = width >> 1;
            int h0 = leftRawPage.scaleToWidth(halfWidth);
            int h1 = rightRawPage.scaleToWidth(halfWidth);

            pageWidth = width;
            pageHeight = Math.max(h0, h1);

            pageRect.set(0, 0, pageWidth, pageHeight);
            pageRectF.set(0f, 0f, leftRawPage.pageRect.width() + rightRawPage.pageRect.width(), Math.max(leftRawPage.pageRect.height(), rightRawPage.pageRect.height()));
        }

        float pw = pageRectF.width();
        float ph = pageRectF.height();

        return pageHeight;
    }

    /**
     * Divides zoom by the left raw page's pageWidth, doubling first for portrait pages. With zoom
     * 1200 and pageWidth 600, this gives 4 for portrait and 2 otherwise.
     */
    public float normalizeZoom(float zoom) {

        float newW = zoom;

        if (leftRawPage.isPortrait()) {

            float w0 = leftRawPage.pageWidth;

            newW = zoom * 2 / w0;
        }
        else {

            float w0 = leftRawPage.pageWidth;
            newW = zoom / w0;
        }

        return newW;
    }

    /**
     * Always false here; toString reports this value.
     */
    public boolean isCustomPage() {
        return false;
    }

    public List<PdfMedia.PdfMediaItem> getMediaItemsAt(PdfViewDelegate delegate, float x, float y) {

        int[] pageIndexes = this.getRawPageIndexes();
        List<PdfMedia.PdfMediaItem> results = new ArrayList<PdfMedia.PdfMediaItem>();

        // Casts the delegate to PdfViewPageFragment, so any other delegate type throws
        // ClassCastException here. The left page's items are tested with the unshifted point.
        List<PdfMedia.PdfMediaItem> allItemsLeft = ((PdfViewPageFragment) delegate).getMediaItems(pageIndexes[0]);
        if (allItemsLeft != null) {
            for (int i = 0; i < allItemsLeft.size(); i++) {
                PdfMedia.PdfMediaItem item = allItemsLeft.get(i);

                RectF itemBounds = item.getBounds();

                if (itemBounds.contains(x, y)) {
                    results.add(item);
                }
            }
        }

        List<PdfMedia.PdfMediaItem> allItemsRight = null;
        // A second raw index exists only for two-raw-page units.
        if (pageIndexes.length > 1) {
            allItemsRight = ((PdfViewPageFragment) delegate).getMediaItems(pageIndexes[1]);
        }

        if (allItemsRight != null) {

            // Right-page items are hit-tested after subtracting the left page's draw width from x,
            // matching the translation in draw.
            float offsetX = leftRawPage.drawRect.width();

            for (int i = 0; i < allItemsRight.size(); i++) {
                PdfMedia.PdfMediaItem item = allItemsRight.get(i);

                RectF itemBounds = item.getBounds();

                if (itemBounds.contains(x - offsetX, y)) {
                    results.add(item);
                }
            }
        }

        if (results.isEmpty() == false) {
            // The order comes from PdfMedia.areaComparator, and when nothing is hit the result is
            // an empty list rather than null.
            Collections.sort(results, PdfMedia.areaComparator);
        }

        return results;
    }

    @Override
    public String toString() {
        return "PdfViewPage [mIsCustomPage=" + isCustomPage() + ", mLogicalPageIdx=" + Arrays.toString(logicalPageIndexes) + ", mLogicalPageNo=" + Arrays.toString(logicalPageNumbers) + ", mRawPageIdx=" + Arrays.toString(rawPageIndexes) + "]";
    }
}
