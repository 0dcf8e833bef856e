/*
 * Starts a search that reports to a listener, cancels it, and reports activity.
 */
package com.obnomex.pdf.engine.search;

public interface PdfTextSearchProvider {
    PdfTextSearchTask startSearch(String searchQuery, PdfTextSearchListener listener);
    void cancel();
    boolean isSearchActive();
}
