package com.obnomex.landeszeitung;

import com.obnomex.p4p.P4PConsts;

/**
 * Per-build constants of the Landeszeitung app, read by LuneburgerApp when it creates the client
 * config and sets up the store library.
 * <p>
 * The server address is a setting, not part of the code: the string resource server_url, which
 * the Java system property "obnomex.serverUrl" overrides (trailing slashes are dropped).
 */
public class Const {

    /**
     * Null until initialize() runs; each call replaces it.
     */
    public static Const CURRENT;

    /** Base URL of the platform server; the config is loaded from here. */
    public final String serverUrl;
    /** Digest user and password of the platform server. */
    public final String clientId;
    public final String clientSecret;
    /** App name used in the fallback user agent. */
    public final String platformName;
    /** Seeds of the storage key derivation (key3, key1, key2 of the client config). */
    public final String storeName;
    public final String publisherCode;
    public final String productCode;
    /** Version prefix; the installed versionName must start with it. */
    public final String apiVersion;
    /** Seconds a loaded app config stays fresh. */
    public final int pollingDelay;
    /** The user agent the app sends, which is also the app id the server config lists. */
    public final String userAgent;
    /** App id to force instead of the one the server assigns; null keeps the assigned one. */
    public final String forcedAppId;
    /** Licence key of the Play store; this build has none. */
    public final String playStoreKey;

    private Const(String serverUrl) {
        this.serverUrl = serverUrl;
        clientId = "lz-android";
        clientSecret = "lz-android-digest";
        platformName = "Landeszeitung";
        storeName = "lz-store";
        publisherCode = "lz-publisher";
        productCode = "lz-product";
        // A versionName such as "1.0.3" starts with this prefix.
        apiVersion = "1.0";
        // 300 s, i.e. a loaded config is reused for 5 minutes.
        pollingDelay = 300;
        userAgent = "LZ-Android";
        forcedAppId = null;
        playStoreKey = "";
    }

    /**
     * Reads the server address (P4PConsts.serverUrl(); App.getInstance() is set before the client
     * config is created).
     */
    public static void initialize() {
        // Reads the server URL at call time. Code holding the previous instance keeps its old URL.
        CURRENT = new Const(P4PConsts.serverUrl());
    }
}
