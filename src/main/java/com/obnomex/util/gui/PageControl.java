/*
 * Fills a container with one clickable item per page, with each view created by the delegate. The
 * delegate is cast to PdfArticleViewActivity, so it must be that activity. The item for the
 * current page is kept disabled as a marker. A click turns the item's child index into a page
 * number, taking reversed into account, and calls setCurrentPage with rejected set to true, which
 * passes the page on to the activity.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

import com.obnomex.pdf.PdfArticleViewActivity;

/**
 * This class implements a simple control header for the pdf article viewer
 * -> it appends one page control item for each existing page to a specified ViewGroup and handles clicks on those items
 */
public class PageControl implements View.OnClickListener {

    /**
     * Declares no methods; each use casts the delegate to PdfArticleViewActivity instead.
     */
    public interface PageControlDelegate {

    }



    private ViewGroup container;

    private PageControlDelegate delegate;

    private int currentPage;

    private int pageCount;

    /**
     * When true, child i stands for page pageCount - 1 - i, so with 5 pages child 0 is page 4.
     */
    private boolean reversed = false;

    public PageControl(ViewGroup container, PageControlDelegate delegate, int pageCount) {
        this.container = container;
        this.delegate = delegate;
        this.reversed = false;
        this.currentPage = 0;
        this.pageCount = pageCount;

        container.removeAllViews();
        int actual = reversed ? (this.pageCount - 1 - currentPage) : currentPage;
        for (int i = 0; i < pageCount; i++) {
            View pageCtrlItem = ((PdfArticleViewActivity) delegate).createPageCtrlItemView(i);
            // A null view adds no child, so every later child sits at a lower index than the page
            // number it was created for.
            if (pageCtrlItem != null) {
                pageCtrlItem.setOnClickListener(this);
                container.addView(pageCtrlItem);


                if (i == actual) {
                    pageCtrlItem.setEnabled(false);
                } else {
                    pageCtrlItem.setEnabled(true);
                }
            }

        }

    }


    /**
     * Enables every child except the one for page. Passing true for rejected also forwards the
     * page to the activity, which is the path that clicks take.
     */
    public synchronized void setCurrentPage(int page, boolean rejected) {

        currentPage = page;
        int actual = reversed ? (pageCount - 1 - page) : page;

        for (int i = 0; i < this.container.getChildCount(); i++) {
            if (i == actual) {
                this.container.getChildAt(i).setEnabled(false);
            } else {
                this.container.getChildAt(i).setEnabled(true);
            }
        }

        if (rejected) {
            ((PdfArticleViewActivity) delegate).setCurrentPage(currentPage);
        }
    }

    public void setVisibility(int visibility) {
        this.container.setVisibility(visibility);
    }

    @Override
    public void onClick(View view) {
        // Locates the clicked view by identity; a view outside the container changes nothing.
        for (int i = 0; i < this.container.getChildCount(); i++) {
            if (this.container.getChildAt(i) == view) {
                if (reversed) {
                    setCurrentPage(pageCount - 1 - i, true);
                } else {
                    setCurrentPage(i, true);
                }
                return;
            }
        }
    }

}
