/*
 * Marker type with no methods, returned by a provider when a search starts.
 */
package com.obnomex.pdf.engine.search;

public interface PdfTextSearchTask {
}
