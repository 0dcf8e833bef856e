/*
 * Holds the app's configuration: values fixed in the constructor (URLs, version strings, timeout,
 * cache periods and three key strings), fields filled in later, and app-wide static flags and
 * lists. It builds a user agent, preferring the one kept in the instance parameters and otherwise
 * assembling one from app, device and locale details. It derives 16-byte secrets from the key
 * strings through mixBytes. DataMigration20160914 reaches these through the static instance field,
 * and its getters return null while that field is null.
 */
package com.obnomex.p4p;

import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.model.AboProduct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ClientConfig
{
    /**
     * Overwritten on every buildUserAgent call whose instance-params lookup succeeds. Clearing it
     * therefore only forces the fallback string to be rebuilt.
     */
    private String cachedUserAgent = null;
    public final long shortCacheMillis;
    public final long longCacheMillis;
    public final String baseUrl;
    public final String appVersion;
    public final String appName;
    public final String defaultUserAgent;
    public final String primaryUrl;
    public final String secondaryUrl;

    public final String companiesUrl;

    public final String serviceUrl;

    public final SimpleDateFormat dateTimeFormat;

    static
    {
        new SimpleDateFormat("dd-MM-yyyy");
    }

    public final static SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy");
    public final static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static String filePattern = ".*yyyy_MM_dd.*";


    public static int defaultMode = 1;

    public static int inAppDialogLayout = R.layout.in_app_message_dialog;

    public static int inAppMessageLayout = R.layout.in_app_message_dialog;

    public static int retryCount = 0;
    public static int errorCount = 0;

    private static List<String> entries = new ArrayList<>();

    public static AboProduct.AboDescriptionTexts aboDescriptionTexts;

    public int maxRetries;
    public String authToken;

    public static boolean testMode = false;
    public static boolean offlineMode = false;


    public String appId;

    public static ClientConfig instance = null;

    /**
     * Null or empty means getUserAgent returns defaultUserAgent.
     */
    private String userAgentOverride = null;

    public boolean pendingRefresh = false;
    public String baseUrlOverride;

    // Set from the app config (MainJSON) once the company is known; templates take place id,
    // document id and then an id or a file name.
    public int companyId;
    public String coverUrlFormat;
    public String coverBigUrlFormat;
    public String fileUrlFormat;

    public int pollingDelay;

    // On: start-up fetches the app id (AppInitAsyncTask); the platform calls need it.
    public static boolean debugMode = true;
    public static boolean feedbackShowsAppId = true;

    private static List<String> trackingIds = new ArrayList<>();


    public ClientConfig(String defaultUserAgent, String appVersion, String appName, String key3, String publisherPartnerUid, String publisherPartnerSecret, String baseUrl, int timeoutSeconds, String primaryUrl, String secondaryUrl, String key1, String key2, String restoredAboPrefix, String companiesUrl)
    {
        this.appVersion = appVersion;
        this.appName = appName;
        this.defaultUserAgent = defaultUserAgent;
        this.keyThree = key3;

        this.keyOne = key1;
        this.keyTwo = key2;

        this.partnerId = publisherPartnerUid;
        this.partnerSecret = publisherPartnerSecret;

        // The product is computed as an int before widening to long, so timeoutSeconds must stay
        // below 2,147,484. For example, 30 gives 30000.
        this.timeoutMillis = timeoutSeconds * 1000;

        this.serviceUrl = P4PConsts.defaults.serviceUrl;

        this.restoredAboPrefix = restoredAboPrefix == null ? "Restored-Abo-" : restoredAboPrefix;
        this.baseUrl = baseUrl;

        // The path, given or default, is appended to baseUrl with no separator added.
        this.companiesUrl = this.baseUrl + (companiesUrl == null ? "/pdf/companies_v2.json" : companiesUrl);

        // Null URLs become empty strings, so primaryUrl and secondaryUrl are never null.
        if (primaryUrl == null)
        {
            primaryUrl = "";
        }
        if (secondaryUrl == null)
        {
            secondaryUrl = "";
        }
        this.primaryUrl = primaryUrl;
        this.secondaryUrl = secondaryUrl;

        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 12 h is 43,200,000 ms and 7 days is 604,800,000 ms; both fit in an int before widening.
        shortCacheMillis = 12 * 60 * 60 * 1000;
        longCacheMillis = 7 * 24 * 60 * 60 * 1000;
    }

    public final String keyThree;
    public final String keyOne;
    public final String keyTwo;
    public final long timeoutMillis;
    public final String partnerId;
    public final String partnerSecret;

    public final String restoredAboPrefix;


    public String buildUserAgent()
    {
        // Any failure here, such as App or its params not being ready, is swallowed and leaves
        // cachedUserAgent as it was.
        try
        {
            P4PInstanceParams prm = App.getInstance().getInstanceParams();
            if (prm.userAgent == null)
            {
                TrackingManager.getInstance().isTrackingOn();
                prm.userAgent = prm.buildUserAgent();
            }
            cachedUserAgent = prm.userAgent;
        }

        catch (Throwable th)
        {

        }

        // Holds a value when the params path worked or an earlier fallback was cached; only
        // otherwise is the string assembled below.
        if (cachedUserAgent != null)
        {
            return cachedUserAgent;
        }

        // Fallback format: "<appName> <appVersion> (Android
        // <release>;<size>-<density>;<locale>;<maker> / <model>) - <udid>", for example "...
        // (Android <release>;normal-xhdpi;de_DE;Maker / Model) - unknown udid".
        StringBuilder ua = new StringBuilder(appName);
        ua.append(' ');
        ua.append(appVersion);
        ua.append(' ');
        ua.append("(");

        ua.append("Android").append(' ').append(Build.VERSION.RELEASE)
                .append(';');


        String layout = "";
        int screenLayout = (App.getInstance().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK);
        DisplayMetrics metrics = App.getInstance().getResources().getDisplayMetrics();

        // A size outside the four cases, such as undefined, leaves layout empty, which gives for
        // example "-hdpi".
        switch (screenLayout)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                layout = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                layout = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                layout = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                layout = "xlarge";
                break;
        }
        ua.append(layout).append('-');

        // Densities are bucketed by upper bound: up to 120 dpi is ldpi, up to 160 mdpi, up to 240
        // hdpi, anything higher xhdpi. For example, 480 dpi maps to xhdpi.
        int dpi = metrics.densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW)
        {
            layout = "ldpi";
        }
        else if (dpi <= DisplayMetrics.DENSITY_MEDIUM)
        {
            layout = "mdpi";
        }
        else if (dpi <= DisplayMetrics.DENSITY_HIGH)
        {
            layout = "hdpi";
        }
        else
        {
            layout = "xhdpi";
        }
        ua.append(layout).append(';')
                .append(App.getInstance().getResources().getConfiguration().locale.toString()).append(';')
                .append(getDeviceInfo()).append(") - ");


        String id;
        if (Settings.getInstance() != null)
        {
            id = Settings.getInstance().getHashedAndroidId();
        }
        else
        {
            id = null;
        }
        String udid;
        // A missing Settings instance and an empty hashed id both give the literal "unknown udid".
        if (id == null || id.length() <= 0)
        {
            udid = "unknown udid";
        }
        else
        {
            udid = id;
        }
        ua.append(udid);
        // Caches the fallback so later calls return it while the params path keeps failing.
        return cachedUserAgent = ua.toString();
    }

    /**
     * Returns the shared static list itself, so callers' additions are visible app-wide.
     */
    public static List<String> getEntries()
    {
        return entries;
    }

    /**
     * Extra tracker ids of this app; the library's own ids are added by the caller.
     */
    public static List<String> getTrackingIds()
    {
        // The static list itself is returned, not a copy.
        return trackingIds;
    }

    public String getSiteName()
    {
        return appName;
    }


    /**
     * Folds two strings into len bytes and repeats this for len * 5 steps, so each output byte is
     * touched five times. Bytes of a are read forward from index a.length % 7, and bytes of b
     * backward from its last byte, both wrapping. The output index modulo 3 picks the step: XOR
     * with a's byte, XOR with b's byte, or add their difference. Both strings must be non-empty,
     * or the first read throws. The result depends only on the inputs and on the default charset
     * used by getBytes.
     */
    private static byte[] mixBytes(String a, String b, int len)
    {
        byte[] baOne = a.getBytes();
        byte[] baTwo = b.getBytes();

        int oneLen = baOne.length;
        int twoLen = baTwo.length;


        int aPos = oneLen % 7;
        int bPos = twoLen - 1;

        // With len 16 the walk starts at output byte 5 and runs 80 steps, wrapping from 15 back to
        // 0.
        int mPos = len / 3;
        int xcycles = len * 5;
        byte[] outBuf = new byte[len];
        for (int i = 0; i < xcycles; i++)
        {
            switch (mPos % 3)
            {
                case 0:
                    outBuf[mPos] ^= baOne[aPos];
                    break;
                case 1:
                    outBuf[mPos] ^= baTwo[bPos];
                    break;
                case 2:
                    // Compound assignment narrows the result back to byte, so it wraps; for
                    // example, 100 + 50 stores -106.
                    outBuf[mPos] += baOne[aPos] - baTwo[bPos];
                    break;
            }
            bPos--;
            if (bPos < 0)
            {
                bPos = twoLen - 1;
            }
            aPos++;
            if (aPos >= oneLen)
            {
                aPos = 0;
            }
            mPos++;
            if (mPos >= len)
            {
                mPos = 0;
            }
        }
        return outBuf;
    }

    /**
     * The same key string and input always give the same 16 bytes. The three derive methods differ
     * only in which key string is mixed with the input.
     */
    public byte[] deriveFirstKey(String input)
    {
        String one = keyOne;
        return mixBytes(one, input, 16);
    }

    public byte[] deriveSecondKey(String input)
    {
        String two = keyTwo;
        return mixBytes(two, input, 16);
    }

    public byte[] deriveThirdKey(String input)
    {
        String three = keyThree;
        return mixBytes(three, input, 16);
    }

    public void clearCachedUserAgent()
    {
        cachedUserAgent = null;
    }

    public String getDeviceInfo()
    {
        return Build.MANUFACTURER + " / " + Build.MODEL;
    }

    /**
     * Returns appVersion as passed to the constructor, which may be null.
     */
    public String getAppVersion()
    {
        String version = "0.0.0";
        try
        {
            version = appVersion;
        }
        catch (Throwable th)
        {
            Log.e("getAppVersion", "Error", th);
        }
        return version;
    }

    /**
     * Independent of buildUserAgent: returns only the override or the constructor's
     * defaultUserAgent.
     */
    public String getUserAgent()
    {
        if (userAgentOverride != null && userAgentOverride.length() != 0)
        {
            return userAgentOverride;
        }
        return defaultUserAgent;
    }

    /**
     * Passing null or an empty string restores defaultUserAgent.
     */
    public void setUserAgentOverride(String userAgentOverride)
    {
        this.userAgentOverride = userAgentOverride;
    }

    public final static boolean featureEnabled = true;




}
