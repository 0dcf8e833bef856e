/*
 * Marker type with no methods, passed to a provider when a search starts.
 */
package com.obnomex.pdf.engine.search;

public interface PdfTextSearchListener {
}
