/*
 * Turns a bookmark JSON object into a CloudBookmark, reading the cb-prefixed keys and the nested
 * cloud key-value and cloud file objects.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;

import java.util.Date;

import org.json.JSONObject;

public class CloudBookmarksManagerFactory {

    public CloudBookmark parseBookmark(JSONObject data) {
        try {
            CloudBookmark bm = new CloudBookmark();
            bm.type = data.getString("cbType");
            bm.pdfId = data.getInt("cbPdfId");
            String articleId = data.optString("cbArticleId", null);
            bm.pdfGroupId = data.getInt("cbPdfGroupId");
            bm.rawPageNo = data.getInt("cbRawPageNo");
            boolean requirePdf = data.getBoolean("cbRequirePdf");
            bm.timestamp = data.getLong("cbTimestamp");
            // cbReleaseDate is read as milliseconds since the epoch.
            bm.releaseDate = new Date(data.getLong("cbReleaseDate"));
            bm.platform = data.getString("cbPlatform");
            CloudKV cloudKV = CloudKV.fromJson(data.optJSONObject("cbCloudKV"));
            bm.cloudFile = CloudFile.fromJson(data.optJSONObject("cbCloudFile"));

            if (App.getInstance().getAppState() != null) {
                App.getInstance().getAppState().getPdfPlaces().getDocumentById(bm.pdfId);
            }
            return bm;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }
}
