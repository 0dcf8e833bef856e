/*
 * Decides whether a document is accessible and which product ids are allowed for it.
 */
package com.obnomex.p4p.model;

public interface DocAccessFilter {
    boolean isAccessible(PdfDocument text);

    String[] getAllowedProductIds(PdfDocument text);

}
