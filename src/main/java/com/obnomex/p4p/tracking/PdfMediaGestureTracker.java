/*
 * Sends a rich_media analytics event when viewable or video media in the PDF reader starts or
 * stops. trackRichMedia returns false and sends nothing for other media kinds, or when media type
 * or source is missing. It reaches the reader activity through a weak reference, so tracking never
 * keeps a closed reader alive. Subclasses supply the article text and position.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfVideo;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfViewable;
import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public abstract class PdfMediaGestureTracker {

    protected WeakReference<PdfReaderActivity> activityRef;

    public PdfMediaGestureTracker(PdfReaderActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public boolean trackRichMedia(PdfMediaItem item,boolean start) {
        if(!(item instanceof PdfViewable || item instanceof PdfVideo)) return false;

        String actionStr = item.getMediaType();

        if(actionStr==null) return false;

        String resourceHref =item.getMediaSource();
        if(resourceHref==null || resourceHref.length()==0) return false;
        int pageNr = item.getPage();
        int rmId = -1;

        JSONObject jsonObject = item.getJson();

        if(jsonObject!=null) {
            // rmId stays -1 when the item has no JSON or the key is missing.
            rmId = item.getJson().optInt("rmId",-1);
        }

        int articlePosition = getArticlePosition(item);

        String articleText = null;

        if(activityRef.get()!=null) {

            // The first article item in the same document that yields non-empty text wins.
            // Articles that yield empty text let the scan continue.
            List<PdfMediaItem> articles = activityRef.get().getMediaItems(item.getDocumentIndex());
            if(articles!=null) {
                for(PdfMediaItem m : articles) {

                    if (m instanceof PdfArticleJson) {
                        articleText = getArticleText((PdfArticleJson) m);
                    }
                    if(articleText!=null && articleText.length()>0) break;
                }
            }
        }
        // If the activity is gone or no article matched, the text is sent as an empty string.
        if(articleText==null) articleText = "";
        articleText = articleText.toUpperCase();

        // start true is sent as 0 and false as 1; the timestamp is in seconds.
        P4PLifeTracker.getInstance().trackEvent("rich_media",
                actionStr,
                articlePosition,
                articleText,
                pageNr,
                System.currentTimeMillis()/1000L,
                start?0:1,
                0,
                resourceHref,
                rmId);
        return true;



    }

    public abstract String getArticleText(PdfArticleJson m);
    public abstract int getArticlePosition(PdfMediaItem item);

}
