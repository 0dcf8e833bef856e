/*
 * Per-page word index filled by the search provider: lowercased text, display text and one rect
 * per word.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;

public class PdfRawPageWordIndex {

    public StringBuilder normalizedText = new StringBuilder();
    public StringBuilder displayText = new StringBuilder();
    public PdfTextRect[] rects = null;
}
