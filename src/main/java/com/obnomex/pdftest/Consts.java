package com.obnomex.pdftest;

import com.obnomex.p4p.P4PConsts;

/**
 * Per-build constants of the pdftest program, read by PdfTestApp.createConfig into its
 * ClientConfig. The server address is a setting, not a fixed address: the Java system property
 * "obnomex.serverUrl" when set, otherwise the string resource server_url.
 */
public class Consts {

    public static Consts instance = null;

    /**
     * Sent as the user agent; the server's app config lists the app under this id.
     */
    public String appId;
    public String appName;
    public String serverUrl;
    /**
     * Second download host, tried after serverUrl.
     */
    public String backupServerUrl;
    /**
     * The app version; the manifest's versionName must start with it.
     */
    public String apiVersion;
    /**
     * publisherId and shopId are the digest credentials for the server.
     */
    public String publisherId;
    public String shopId;
    /**
     * publicationId, storeType and trackingId seed the storage keys.
     */
    public String publicationId;
    public String storeType;
    public String trackingId;
    /**
     * Null keeps the default user agent (appId).
     */
    public String userAgentOverride;
    /**
     * Seconds a loaded app config stays fresh.
     */
    public int pollingDelay;

    /**
     * Builds the instance once; the App instance must already be set, since the server address
     * falls back to its resources.
     */
    public static void init() {
        // Later calls keep the first instance, so values read at the first call stay fixed for the
        // process.
        if (instance != null) return;
        Consts c = new Consts();
        c.appId = "P4PDemoAndroid";
        c.appName = "PDF Test";
        // Resolved once here; a later change to the system property is not seen.
        c.serverUrl = P4PConsts.serverUrl();
        // Same host as serverUrl, so the fallback download retries the primary host.
        c.backupServerUrl = c.serverUrl;
        c.apiVersion = "1.0";
        c.publisherId = "p4pdemo";
        c.shopId = "p4pdemo-shop";
        c.publicationId = "P4PDemo";
        c.storeType = "GooglePlay";
        c.trackingId = "P4PDemoAndroid-tracking";
        c.userAgentOverride = null;
        // 300 seconds, five minutes.
        c.pollingDelay = 300;
        // Assigned only after every field is filled in.
        instance = c;
    }
}
