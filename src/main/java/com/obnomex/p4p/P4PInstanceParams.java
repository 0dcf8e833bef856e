/*
 * Gathers the device, locale, app and account values that identify this installation to the server
 * and attaches them to requests, either as URL query parameters or as map entries. Values come
 * from the default Locale, Build, the app's resources and Settings; device info, version code and
 * user agent are computed lazily and cached in fields. As a TrackingEntity it rebuilds the cached
 * user agent whenever tracking is paused or resumed, and P4PHttp reads that field when building
 * requests.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obnomex.analytics.TrackingManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class P4PInstanceParams implements TrackingManager.TrackingEntity {

    //caching
    volatile protected String deviceInfo;
    /**
     * Set by RequestBuilder.build() on first use and rebuilt on tracking changes; volatile so a
     * value written on one thread is seen by request threads.
     */
    volatile protected String userAgent = null;

    /**
     * Read on every call, so a locale change shows up in the next request.
     */
    public String getCountry(){
        return Locale.getDefault().getCountry();
    }

    public String getLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Format is manufacturer;model;WIDTHxHEIGHT;dpi with sizes in dp and width the shorter side,
     * e.g. a 1080x1920 px screen at density 3.0 and 480 dpi gives 360x640;480.
     */
    public String getDeviceInfo() {
        if (deviceInfo == null) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            int width = 0;
            int height = 0;
            int dpi = 0;
            try {
                WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // getRealMetrics overwrites the first reading with the full display size,
                // including system bars.
                display.getRealMetrics(metrics);
                float density = App.getInstance().getResources().getDisplayMetrics().density;
                height = Math.round(metrics.heightPixels / density);
                width = Math.round(metrics.widthPixels / density);
                // Swaps so width is the shorter side, giving the same value in portrait and
                // landscape.
                if (width > height) {
                    int h = width;
                    width = height; height = h;
                }
                dpi = metrics.densityDpi;

            } catch (Throwable t) {
            }
            // Any failure above leaves the sizes at 0, e.g. ";0x0;0" after the model, and that
            // string is cached too; once set, the value never changes even if the display does.
            deviceInfo = manufacturer + ";" + model + ";" + width + "x" + height + ";" + dpi;
        }
        return deviceInfo;
    }


    /**
     * Six semicolon-terminated fields, all lowercased:
     * os;release;package;appVersion;language;country; .
     */
    protected String buildUserAgent() {

        return String.format("%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;",
                getOsName(), Build.VERSION.RELEASE,
                App.getInstance().getPackageName(), ClientConfig.instance.appVersion,
                getLanguage(), getCountry()).toLowerCase();
    }

    /**
     * Each parameter is added only when the URL does not already carry it, so values in the
     * caller's URL win; p4p_api=1 is always appended, even when present.
     */
    public Uri appendParams(Uri origUri) {
        Uri.Builder b = origUri.buildUpon();
        try {
            String udid = URLEncoder.encode(getUdid(), "utf-8");
            String appId = getAppId() == null ? null : URLEncoder.encode(getAppId(), "utf-8");
            String ssoId = getSsoId() == null ? null : URLEncoder.encode(getSsoId(), "utf-8");
            String application_id = URLEncoder.encode(ClientConfig.instance.getUserAgent(), "utf-8");
            String os_type = URLEncoder.encode(getOsName(), "utf-8");
            String language = URLEncoder.encode(getLanguage(), "utf-8");
            String country = URLEncoder.encode(getCountry(), "utf-8");
            String os_version = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
            String device_version = URLEncoder.encode(getDeviceInfo(), "utf-8");
            String app_version = URLEncoder.encode(ClientConfig.instance.appVersion, "utf-8");
            String carrier = URLEncoder.encode(getCarrierCode(), "utf-8");
            String legacy = Settings.getInstance().getDeviceIdHash();
            // old_udid is sent only when a device id hash is stored.
            if(legacy != null) legacy = URLEncoder.encode(legacy, "utf-8");

            b.appendQueryParameter("p4p_api", "1");

            if (origUri.getQueryParameter("udid") == null) b.appendQueryParameter("udid", udid);
            if (legacy != null && origUri.getQueryParameter("old_udid") == null) b.appendQueryParameter("old_udid", legacy);

            // Both spellings of the app id and of the SSO id are sent, and only when that id is
            // set.
            if (appId != null) {
                if (origUri.getQueryParameter("appid") == null) b.appendQueryParameter("appid", appId);
                if (origUri.getQueryParameter("appId") == null) b.appendQueryParameter("appId", appId);
            }
            if (ssoId != null) {
                if (origUri.getQueryParameter("p4pssoId") == null) b.appendQueryParameter("p4pssoId", ssoId);
                if (origUri.getQueryParameter("ssoId") == null) b.appendQueryParameter("ssoId", ssoId);
            }
            if (origUri.getQueryParameter("application_id") == null) b.appendQueryParameter("application_id", application_id);
            if (origUri.getQueryParameter("applicationId") == null) b.appendQueryParameter("applicationId", application_id);
            if (origUri.getQueryParameter("sys") == null) b.appendQueryParameter("sys", os_type);
            if (origUri.getQueryParameter("os_type") == null) b.appendQueryParameter("os_type", os_type);
            if (origUri.getQueryParameter("language") == null) b.appendQueryParameter("language", language);
            if (origUri.getQueryParameter("os") == null) b.appendQueryParameter("os", os_version);
            if (origUri.getQueryParameter("os_version") == null) b.appendQueryParameter("os_version", os_version);
            if (origUri.getQueryParameter("device_version") == null) b.appendQueryParameter("device_version", device_version);
            if (origUri.getQueryParameter("country") == null) b.appendQueryParameter("country", country);
            if (origUri.getQueryParameter("app_version") == null) b.appendQueryParameter("app_version", app_version);
            if (origUri.getQueryParameter("app") == null) b.appendQueryParameter("app", app_version);
            if (origUri.getQueryParameter("carrier") == null) b.appendQueryParameter("carrier", carrier);

        } catch (Throwable t) {

        }
        // All values are encoded before the first append, so a failure in any lookup, e.g. a null
        // udid making URLEncoder throw, returns the URI unchanged.
        return b.build();
    }

    /**
     * Same values as appendParams, but keys already in the map are overwritten and the map is
     * changed in place and returned; a failure in any lookup leaves it untouched, since every put
     * follows the encoding.
     */
    public Map<String, String> putParams(Map<String, String> map) {
        try {
            String udid = URLEncoder.encode(getUdid(), "utf-8");
            String appId = getAppId() == null ? null : URLEncoder.encode(getAppId(), "utf-8");
            String ssoId = getSsoId() == null ? null : URLEncoder.encode(getSsoId(), "utf-8");
            String application_id = URLEncoder.encode(ClientConfig.instance.getUserAgent(), "utf-8");
            String os_type = URLEncoder.encode(getOsName(), "utf-8");
            String language = URLEncoder.encode(getLanguage(), "utf-8");
            String country = URLEncoder.encode(getCountry(), "utf-8");
            String os_version = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
            String device_version = URLEncoder.encode(getDeviceInfo(), "utf-8");
            String app_version = URLEncoder.encode(ClientConfig.instance.appVersion, "utf-8");
            String carrier = URLEncoder.encode(getCarrierCode(), "utf-8");

            map.put("p4p_api", "1");

            map.put("udid", udid);

            if (appId != null) {
                map.put("appid", appId);
                map.put("appId", appId);
            }
            if (ssoId != null) {
                map.put("p4pssoId", ssoId);
                map.put("ssoId", ssoId);
            }
            map.put("application_id", application_id);
            map.put("applicationId", application_id);
            map.put("sys", os_type);
            map.put("os_type", os_type);
            map.put("language", language);
            map.put("os", os_version);
            map.put("os_version", os_version);
            map.put("device_version", device_version);
            map.put("country", country);
            map.put("app_version", app_version);
            map.put("app", app_version);
            map.put("carrier", carrier);
        } catch (Throwable t) {

        }
        return map;
    }

    @Override
    public void onTrackingResumed() {
        // Both tracking callbacks rebuild the user agent so it picks up the current locale and
        // config.
        userAgent = buildUserAgent();
    }

    @Override
    public void onTrackingPaused() {
        userAgent = buildUserAgent();
    }

    /**
     * Package-private, so instances are created only from within this package.
     */
    P4PInstanceParams() {
    }

    public String getUdid() {
        return Settings.getInstance().getHashedAndroidId();
    }

    public String getSsoId() {
        return Settings.getInstance().getSsoId();
    }

    public String getAppId() {
        return Settings.getInstance().getAppId();
    }

    /**
     * -1 means not yet read; a failed lookup leaves -1, so the next call tries again.
     */
    protected int versionCode = -1;
    public int getVersionCode(){
        if(versionCode < 0){
            try {
                PackageManager manager = App.getInstance().getPackageManager();
                PackageInfo info = manager.getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_META_DATA);
                versionCode = info.versionCode;
            } catch (Throwable t) {}
        }
        return versionCode;
    }

    public String getCarrierCode() {
        Configuration config = App.getInstance().getResources().getConfiguration();
        // MCC and MNC joined without padding, e.g. 262 and 1 give "2621"; with no mobile
        // configuration both are 0, giving "00".
        String carrierCode = Integer.toString(config.mcc) + Integer.toString(config.mnc);
        return carrierCode;
    }


    public String getOsName() {
        return "android";
    }

    /**
     * The SSO account as a number, 0 without a numeric SSO id.
     */
    public int getAccountId() {
        String ssoId = getSsoId();
        try {
            // Non-numeric ids and ids outside the int range also yield 0.
            return ssoId == null ? 0 : Integer.parseInt(ssoId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // customer data a login stores in the settings (keys 210-214); null when none is stored
    public String getCustomerName() {
        return Settings.getInstance().getString(210, null);
    }

    public String getCustomerEmail() {
        return Settings.getInstance().getString(211, null);
    }

    public String getCustomerCode() {
        return Settings.getInstance().getString(212, null);
    }

    public String getNewEmail() {
        return Settings.getInstance().getString(213, null);
    }

    /**
     * "1" once the user accepted the licence terms, else "0".
     */
    public String getEula() {
        return Settings.getInstance().getString(214, "0");
    }

}
