/*
 * Marker interface that declares no methods.
 */
package com.obnomex.pdf.engine;

public interface PdfViewDelegate {
}
