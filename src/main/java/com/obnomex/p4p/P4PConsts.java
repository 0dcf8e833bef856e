package com.obnomex.p4p;

import com.obnomex.landeszeitung.R;

import java.net.URI;

/**
 * Constants of the P4P library that do not depend on the app: tracker ids and addresses, the
 * in-app message service credentials, certificate pins and server status keys.
 * <p>
 * The platform server address is a setting: the Java system property "obnomex.serverUrl", by
 * default the app's res string server_url (the address the app's own config uses).
 */
public class P4PConsts
{
    public static P4PConsts instance;

    static final String SERVER_PROPERTY = "obnomex.serverUrl";

    public final String appTrackingId;
    public final String libTrackingId;
    public final String globalTrackingId;
    public final String trackerUrl;

    // URL prefixes; the tracker config is loaded from <prefix><applicationId>.config.json
    public final String productionLifeConfigPrefix;
    public final String stagingLifeConfigPrefix;

    // digest user and password of the in-app message service
    public final String connectTimeout;
    public final String readTimeout;

    private P4PConsts(String serverUrl)
    {
        appTrackingId = "p4p.app";
        libTrackingId = "p4p.lib";
        globalTrackingId = "p4p.global";
        trackerUrl = serverUrl + "/p4plife/track";
        productionLifeConfigPrefix = serverUrl + "/p4plife/config/";
        stagingLifeConfigPrefix = serverUrl + "/p4plife/staging/config/";
        connectTimeout = "inappmsg";
        readTimeout = "inappmsg-digest";
    }

    public static void init()
    {
        instance = new P4PConsts(serverUrl());
    }

    /**
     * The platform server address, without a trailing slash (service paths are appended to it);
     * Const and the pdftest Consts read it here too.
     */
    public static String serverUrl()
    {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.length() == 0)
        {
            url = App.getInstance() == null ? "" : App.getInstance().getString(R.string.server_url);
        }
        while (url.endsWith("/"))
        {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static class Defaults
    {
        // prefix of the product ids of single issue purchases
        public final String serviceUrl = "p4p.single.";
    }

    public static final Defaults defaults = new Defaults();

    /**
     * Certificate pins of the platform host. No certificate is known for the configured server, so
     * these pins match none: TLS to that host passes only with pins added through
     * ClientConfig.getEntries(). Plain http is not pinned.
     */
    public static class Pinning
    {
        public static final String HOST = hostOf(serverUrl());
        public static final String PIN_PRIMARY = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
        public static final String PIN_SECONDARY = "sha256/AQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQE=";
        public static final String PIN_TERTIARY = "sha256/AgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgI=";

        private static String hostOf(String url)
        {
            try
            {
                String host = URI.create(url).getHost();
                return host == null ? "localhost" : host;
            }
            catch (IllegalArgumentException e)
            {
                return "localhost";
            }
        }
    }

    /**
     * Buy status the payments server reports in a buy result.
     */
    public static class BuyStatus
    {
        public static final String KEY = "buyStatus";
        public static final String PENDING = "pending";
        public static final String IN_PROGRESS = "inProgress";
    }
}
