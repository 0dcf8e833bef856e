/*
 * Reports how long an article from a list of PDF media items was open. The base tracker supplies
 * currentArticleId and articleStartTime. recordArticleTime turns the elapsed time, plus the
 * article's identifier, resort name, category, title and document id, into one open_article event.
 * Every lookup resolves the position through getArticleJson, so a position whose item is not an
 * article yields empty strings, a null category and the constructor's document id.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.TextUtils;

import java.util.List;

public class PdfMediaItemArticleTimeTracker extends ArticleTimeTracker {

    protected List<PdfMedia.PdfMediaItem> items;
    /**
     * One document id for all positions; the value -1 makes getDocumentIdAt read the id from each
     * article instead.
     */
    protected int documentId;

    public PdfMediaItemArticleTimeTracker(List<PdfMedia.PdfMediaItem> items, int documentId) {

        super();
        this.items = items;
        this.documentId = documentId;
    }

    private PdfMedia.PdfArticleJson getArticleJson(int index) {
        if (items != null) {
            // The position indexes the list directly, and List.get throws for a position out of
            // range.
            PdfMedia.PdfMediaItem i = items.get(index);
            return i instanceof PdfMedia.PdfArticleJson ? (PdfMedia.PdfArticleJson) i : null;
        } else {
            return null;
        }
    }

    public int getDocumentIdAt(int position) {

        PdfMedia.PdfArticleJson a = getArticleJson(position);

        int result = documentId;
        // Example: with documentId -1 and an article whose own id is also -1, the JSON field
        // document_id is read, and it defaults to -1 again when absent.
        if (documentId == -1 && a != null) {
            result = a.getDocumentId();
            if (result == -1) result = a.getJson().optInt("document_id", -1);
        }

        return result;
    } // getDocumentIdAt

    public String getArticleIdentifier(int position) {

        final PdfMedia.PdfArticleJson a = getArticleJson(position);

        if (a != null) return a.getId();
        return "";
    }

    public String getResortName(int position) {

        PdfMedia.PdfArticleJson articleJson = getArticleJson(position);
        if (articleJson != null) {
            // Unlike the gesture tracker's chain, content values here win as soon as they are
            // non-null, so an empty resortTracking string is chosen over a set resort.
            if (articleJson.getContentValue("resortTracking") != null)
                return articleJson.getContentValue("resortTracking");
            else if (articleJson.getResort() != null && !articleJson.getResort().isEmpty())
                return articleJson.getResort();
            else if (articleJson.getContentValue("resort") != null)
                return articleJson.getContentValue("resort");
            else if (articleJson.getContentValue("subheadline") != null)
                return articleJson.getContentValue("subheadline");
            else if (articleJson.getContentValue("ressort") != null)
                return articleJson.getContentValue("ressort");
            else if (articleJson.getRubrik() != null && !articleJson.getRubrik().isEmpty())
                return articleJson.getRubrik();
            else if (articleJson.getBuch() != null && !articleJson.getBuch().isEmpty())
                return articleJson.getBuch();
            else if (articleJson.getContentValue("category") != null)
                return articleJson.getContentValue("category");
        }

        return "";
    } // getResortName

    public String getTitle(int position) {
        PdfMedia.PdfArticleJson a = getArticleJson(position);

        if (a != null) {
            String result = "";

            // The chosen title goes through TextUtils.cleanText; when no title source is set, the
            // empty string is returned without cleaning.
            if (a.getContentValue("title") != null) result = a.getContentValue("title");
            else if (a.getHauptzeile() != null && !a.getHauptzeile().isEmpty()) result = a.getHauptzeile();
            else if (a.getKurztitel() != null && !a.getKurztitel().isEmpty()) result = a.getKurztitel();
            else return "";

            return TextUtils.cleanText(result);
        }
        return "";
    } // getTitle


    /**
     * The article's category, null when it has none.
     */
    public String getCategory(int position) {
        PdfMedia.PdfArticleJson a = getArticleJson(position);
        if (a == null) return null;
        return a.getContentValue("category");
    } // getCategory

    /**
     * Reports the article that was open and how long (seconds) it was shown.
     */
    @Override
    public void recordArticleTime() {
        // Integer division truncates, so 2.9 s of viewing is reported as 2.
        long seconds = (System.currentTimeMillis() - articleStartTime) / 1000L;
        // The category is upper-cased for the event, and a missing category is sent as an empty
        // string.
        String category = getCategory(currentArticleId);
        P4PLifeTracker.getInstance().trackEvent("open_article",
                getArticleIdentifier(currentArticleId),
                getResortName(currentArticleId),
                category != null ? category.toUpperCase() : "",
                getTitle(currentArticleId),
                seconds,
                getDocumentIdAt(currentArticleId));
    } // recordArticleTime

} // class PdfMediaItemArticleTimeTracker
