/*
 * Reads one bundle entry from a JSON object, keeping its latest single issue, document id and
 * place id, each -1 when the key is absent.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

public class PdfBundleItem {

    protected PdfGroup group;
    protected int pdfPlaceId;
    protected int pdfDocumentId;
    protected PdfDocument document;
    protected int latestSingleIssue;

    public PdfBundleItem(JSONObject o) {
        this.latestSingleIssue = o.optInt("latestSingleIssue", -1);
        this.pdfDocumentId = o.optInt("pdfDocumentId", -1);
        this.pdfPlaceId = o.optInt("pdfPlaceId", -1);
        o.optInt("subscriptionPeriod", -1);
        o.optDouble("webPrice", -1);
        o.optString("productId", null);
    }
}
